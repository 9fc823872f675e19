/*
 * Lets a user choose a password by typing it twice. The password goes to a background service, and
 * on a successful reply it is stored and the temperature monitoring screen opens. Text watchers
 * keep isPassword and isVeriPassword current, and layoutResponse folds them into isResponse and
 * the done button's look. The done button checks that both texts match, shows a progress dialog
 * and calls setPass, which starts the access service with a Messenger for iBSAccessHandler. The
 * reply is read by SetPassBR from a broadcast, and that receiver is registered only between
 * onResume and onPause. On success the activity saves a UserInfo row, then opens the next screen.
 */
package com.lanleza.tender.Controller.Login.SetPass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanleza.tender.Constans.Constants;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.Utils.NetworkUtils.PostType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPassActivity extends BaseActivity implements View.OnClickListener {

    private IApplication iApplication;

    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;

    private ISerializable iSerializable;

    private CustomProgressDialog m_pDialog;

    private View top;
    private LinearLayout left;
    private RelativeLayout backRel;
    private ImageView backiv;
    private TextView titletv;
    private LinearLayout right;
    private RelativeLayout userManualRel;
    private LinearLayout userManualLin;
    private RelativeLayout userManualiv;
    private TextView userManualtv;
    private RelativeLayout scanRel;
    private ImageView scaniv;
    private RelativeLayout SettingRel;
    private ImageView settingiv;
    private TextView slogantv;
    private EditText passwordet;
    private EditText veriPasswordet;
    private Button doneb;
    private RelativeLayout backRel__;
    private TextView topTitletv;

    /**
     * Each flag is true while its field holds at least one character. They are updated only by the
     * text watchers.
     */
    private boolean isPassword;
    private boolean isVeriPassword;

    /**
     * Derived from both flags in layoutResponse, and read by onClick to decide whether the done
     * button acts.
     */
    private boolean isResponse;

    /**
     * A new instance is created on each onResume, so onPause always unregisters the one registered
     * last.
     */
    private SetPassBR setPassBR;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_pass_layout);

        gConfiguration();

        // The title is empty here, and no back button is inflated into left. Going back uses
        // backRel__ from the layout instead.
        setNav("");

        initAllViews();

        refreshData();
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();

        setPassBR = new SetPassBR();
        IntentFilter serviceRegisterIntentFilter = new IntentFilter("service.register.broadcast");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from within the app. It only
        // listens while the activity is resumed, so a reply broadcast sent while paused is not
        // handled here.
        ContextCompat.registerReceiver(this, setPassBR, serviceRegisterIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(setPassBR);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {

        iApplication = (IApplication)this.getApplication();
        iApplication.addActivity(this);

        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();

        iSerializable = (ISerializable) this.getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);

        // Both fields start empty, so the done button begins in its unselected style until the
        // watchers report text.
        isPassword = false;
        isVeriPassword = false;
    }

    private void setNav(String title) {

        top = this.findViewById(R.id.top);
        ViewGroup.LayoutParams layoutParams = top.getLayoutParams();
        layoutParams.height = getStatusBarHeight(this);
        top.setLayoutParams(layoutParams);

        titletv = this.findViewById(R.id.titletv);
        titletv.setText(title);

        left = this.findViewById(R.id.left);

        right = this.findViewById(R.id.right);

    }

    private void initAllViews() {

        topTitletv = this.findViewById(R.id.topTitletv);

        slogantv = this.findViewById(R.id.slogantv);

        passwordet = this.findViewById(R.id.passwordet);
        passwordet.addTextChangedListener(new TextWatcher() {

            private CharSequence wordNum;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Only emptiness matters: one character sets the flag, and clearing the field
                // resets it. layoutResponse then restyles the button on every edit.
                wordNum = charSequence;

                if (wordNum.length() == 0) {

                    isPassword = false;
                }
                else {

                    isPassword = true;

                }

                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        veriPasswordet = this.findViewById(R.id.veriPasswordet);
        veriPasswordet.addTextChangedListener(new TextWatcher() {

            private CharSequence wordNum;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Mirrors the first watcher for the confirmation field, so either field changing
                // re-evaluates the button.
                wordNum = charSequence;

                if (wordNum.length() == 0) {

                    isVeriPassword = false;
                }
                else {

                    isVeriPassword = true;

                }

                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        doneb = this.findViewById(R.id.doneb);
        doneb.setOnClickListener(this);

        backRel__ = this.findViewById(R.id.backRel__);
        backRel__.setOnClickListener(this);

        // Called once after setup so the button shows the unselected style before any typing,
        // because no watcher has fired yet.
        layoutResponse();
    }

    // The done button only responds once both password fields are non-empty
    private void layoutResponse() {

        if (isPassword && isVeriPassword) {

            isResponse = true;
        }
        else {

            isResponse = false;
        }

        if (isResponse) {

            // The button always stays clickable; only its background changes. The real gate is the
            // isResponse check in onClick.
            doneb.setBackgroundResource(R.drawable.button_selected_style);
        }
        else {

            doneb.setBackgroundResource(R.drawable.button_unselected_style);
        }

    }

    private void refreshData() {

        loadData();
    }

    private void loadData() {


    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.backRel__:

                goBack();

                break;

            case R.id.doneb:

                // If either field is empty, the tap is only logged, with no toast and no request.
                if (isResponse) {

                    Log.i("温柔体贴", "响应");

                    // Compares the full texts exactly. For example, "abc" and "abc " differ, so
                    // the toast is shown and no request is sent.
                    if (!passwordet.getText().toString().equals(veriPasswordet.getText().toString())) {

                        showToast("请输入相同的密码");

                        return;
                    }

                    // The dialog stays up until SetPassBR dismisses it on a success, failure,
                    // error or JSON-parse outcome.
                    showHud("设置中...");
                    setPass();
                }
                else {

                    Log.i("温柔体贴", "不响应");
                }

                break;
            default:
                break;
        }

    }

    private void showHud(String msg) {

        m_pDialog.setTips(msg);
        m_pDialog.show();
    }

    private void hideHud() {

        m_pDialog.dismiss();
    }

    private void showToast(String msg) {

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void setPass() {

        ISerializable iSerializable = new ISerializable();

        Map<String, Object> parameters = new HashMap<>();
        // The request carries the token held by the application and the new password typed in the
        // first field.
        parameters.put("x_jwt", iApplication.x_jwt);
        parameters.put("password", passwordet.getText().toString());

        iSerializable.setWhat(Constants.WHAT_REGISTER);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_REGISTER);
        // A request description: the what code, HTTP method, post type, path and parameters are
        // all read by the service that receives this intent.
        iSerializable.setMethod("/app_user/register");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // Setting the package makes the implicit service action resolve only within this app.
        intent.setPackage(this.getPackageName());

        intent.putExtra("iSerializable", iSerializable);
        // The Messenger wraps iBSAccessHandler, giving the service a way to post messages back
        // onto the main looper.
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));

        this.startService(intent);
    }

    private void saveData() {

        // Seconds since the epoch. Dividing milliseconds by 1000 truncates, so two saves within
        // the same second get the same sorted_key.
        long sortedKey = System.currentTimeMillis() / 1000;

        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key", sortedKey);
        contentValues.put("phone_number", iApplication.phoneNumber);
        contentValues.put("password", iApplication.password);

        // The -1 check follows SQLiteDatabase.insert's convention for a failed insert; both
        // outcomes are only logged.
        if (iDBUtils.insert("UserInfo", null, contentValues) == -1) {

            Log.i("温柔体贴", "UserInfo（表）插入失败");
        }
        else {

            Log.i("温柔体贴", "UserInfo（表）插入成功");
        }

    }

    private class SetPassBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {

                return;
            }

            // The reply is expected as a Bundle under "data" with a JSON string under "result". A
            // missing bundle returns silently and leaves the progress dialog showing.
            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {

                return;
            }

            try {

                String result = bundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);

                // "state" is compared three times with separate ifs. A value other than success,
                // failure or error leaves the dialog up with no toast.
                if (jsonObject.getString("state").equals("success")) {
                    hideHud();
                    showToast("设置成功");

                    String x_jwt = jsonObject.getString("x_jwt");
                    // The sentinel "no_x_jwt" means the reply has no new token, so the stored one
                    // is kept.
                    if (!x_jwt.equals("no_x_jwt")) {

                        iApplication.x_jwt = x_jwt;
                    }

                    // Must be set before saveData, which reads iApplication.password rather than
                    // the field.
                    iApplication.password = passwordet.getText().toString();

                    saveData();

                    // Called before gotoNext, and no iSerializable is passed to the next screen.
                    iApplication.removeAllActivities();
                    gotoNext(TemperatureMonitoringActivity.class, null);
                }

                // The failure and error states get the same handling: the dialog is dismissed and
                // the same toast is shown.
                if (jsonObject.getString("state").equals("failure")) {
                    hideHud();
                    showToast("设置失败");
                }

                if (jsonObject.getString("state").equals("error")) {
                    hideHud();
                    showToast("设置失败");
                }
            } catch (JSONException e) {

                // A malformed result, or a missing "state" or "x_jwt" key, ends here. The dialog
                // is still dismissed so the user is not left waiting.
                hideHud();
                showToast("设置失败");
            }

        }
    }

    public static int getStatusBarHeight(Context context){

        Resources resources = context.getResources();
        // The name is resolved in the platform package. If it is not found, the id is 0 and
        // getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private int getScreenWidth(Context context) {

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;

    }

    private int dip2px(Context context, float dpValue) {

        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half up for positive input: 20dp at density 1.75 is 35.0, plus 0.5 gives 35.5,
        // which becomes 35px.
        int pxValue = (int)(dpValue * scale + 0.5f);
        return pxValue;

    }

    private int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // 45px at density 1.75 is 25.71, plus 0.5 gives 26.21, which truncates to 26dp.
        int dipValue = (int)(pxValue / scale + 0.5f);
        return dipValue;
    }

    private void goBack() {

        // Balances the addActivity call in gConfiguration before finishing with RESULT_CANCELED.
        iApplication.removeSingleActivity(this);

        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void gotoNext(Class targetClass, @Nullable ISerializable iSerializable) {

        // From the success path the extra is null, so the target activity finds no ISerializable
        // under this key.
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("iSerializable", iSerializable);
        this.startActivity(intent);
    }
}
