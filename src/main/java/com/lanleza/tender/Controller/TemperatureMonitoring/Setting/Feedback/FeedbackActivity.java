/*
 * Collects free-text feedback, limits it to 150 characters and sends it to the server through a
 * background service, then closes when the result arrives. onCreate sets up shared objects, the
 * navigation bar and the input views in that order, because later steps use fields set by earlier
 * ones. A text watcher keeps the isSuggestion and isResponse flags and the submit button's look in
 * step with whether the box is empty. Submitting starts the access service with a request object
 * and a Messenger. The reply comes back as a local broadcast that FeedbackBR handles, and it only
 * reaches this screen while the screen is resumed.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting.Feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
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

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{

    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable;
    private CustomProgressDialog m_pDialog;
    private FeedbackBR feedbackBR;

    private boolean isSuggestion;
    private boolean isResponse;
    /**
     * Added to the current text length to form the counter shown under the box; it stays 0, so the
     * counter shows just the text length.
     */
    private int num = 0;
    /**
     * Character cap enforced in afterTextChanged and shown as the denominator of the counter, e.g.
     * "12/150".
     */
    private int mMaxNum = 150;

    private View top;
    private TextView titletv;
    private LinearLayout left;
    private LinearLayout right;

    private RelativeLayout backRel;
    private ImageView backiv;

    private EditText suggestionet;
    private TextView numLimittv;
    private Button submitb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        gConfiguration();
        setNav("意见反馈");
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
        // A fresh receiver is created on every resume so that onPause always unregisters the same
        // instance it registered here.
        feedbackBR = new FeedbackBR();
        IntentFilter filter = new IntentFilter("service.feedback.broadcast");
        // Registered as not exported, so only broadcasts from inside this app with this action
        // reach the receiver.
        ContextCompat.registerReceiver(this, feedbackBR, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so submit results that arrive while paused are
        // not delivered to this screen.
        unregisterReceiver(feedbackBR);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any messages still queued for the handler so none are handled after the activity
        // is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration(){
        iApplication = (IApplication)getApplication();
        // Adds this activity to the application's list; goBack and a successful submit remove it
        // again.
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        Intent intent = getIntent();
        // Reads the same "iSerializable" key that gotoNext writes when it opens another screen.
        iSerializable = (ISerializable) intent.getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(this);
        isSuggestion = false;
    }

    private void setNav(String title_string)
    {
        top = this.findViewById(R.id.top);
        ViewGroup.LayoutParams lp = top.getLayoutParams();
        // Sizes the top spacer to the system status bar height, so the title bar sits below the
        // status bar.
        lp.height = getStatusBarHeight(this);
        top.setLayoutParams(lp);
        titletv = this.findViewById(R.id.titletv);
        titletv.setText(title_string);
        LayoutInflater myInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        left = this.findViewById(R.id.left);
        // The back-button layout is added at runtime to the left container; backRel is then looked
        // up inside it and routed to onClick.
        View leftView = myInflater.inflate(R.layout.mf_nav_left_back_layout,null);
        left.addView(leftView);
        backRel = left.findViewById(R.id.backRel);
        backRel.setOnClickListener(this);
        backiv = left.findViewById(R.id.backiv);
        right = this.findViewById(R.id.right);
    }

    private void initAllViews()
    {
        suggestionet = this.findViewById(R.id.suggestionet);
        suggestionet.addTextChangedListener(new TextWatcher() {

            private CharSequence wordNum;
            private int selectionStart ;
            private int selectionEnd ;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Kept for afterTextChanged, which runs next and uses this length to test the cap.
                wordNum = s;
                if (wordNum.length() == 0){
                    isSuggestion = false;
                }else {
                    isSuggestion = true;
                }
                // Refreshes the submit button on every edit, so it turns active on the first
                // character and inactive when the box is cleared.
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With num at 0 this is just the current length, e.g. 12 typed characters show
                // "12/150".
                int restLength = num + s.length();
                numLimittv.setText(restLength + "/" + mMaxNum);
                selectionStart = suggestionet.getSelectionStart();
                selectionEnd = suggestionet.getSelectionEnd();
                // Drop the character just typed once the limit is exceeded
                if (wordNum.length() > mMaxNum) {
                    // Removes the character just before the cursor. For example, typing a 151st
                    // character at the end deletes the range 150 to 151, leaving 150 characters.
                    // Calling setText then runs this watcher again, but the text is now under the
                    // cap.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    suggestionet.setText(s);
                    suggestionet.setSelection(tempSelection);
                }
            }
        });

        // Assigned after the watcher is attached. This works because the watcher reads it only
        // when text changes, which happens later.
        numLimittv = this.findViewById(R.id.numLimittv);

        submitb = this.findViewById(R.id.submitb);
        submitb.setOnClickListener(this);
        // Must run after submitb is assigned because it sets that button's background; it starts
        // out inactive since isSuggestion is false.
        layoutResponse();
    }

    private void layoutResponse()
    {
        if (isSuggestion){
            // isResponse always mirrors isSuggestion; onClick checks it to decide whether a tap on
            // submit does anything.
            isResponse = true;
        }else {
            isResponse = false;
        }
        if (isResponse){
            submitb.setBackgroundResource(R.drawable.button_selected_style);
        }else {
            submitb.setBackgroundResource(R.drawable.button_unselected_style);
        }
    }

    private void refreshData()
    {
        loadData();
    }

    private void loadData()
    {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backRel:
                goBack();
                break;
            case R.id.submitb:
                // A tap on the inactive button is only logged. The empty-text check below is a
                // second guard for the active case.
                if (isResponse){
                    Log.i("温柔体贴","响应");
                    if (suggestionet.getText().toString().equals("")){
                        showToast("写下你的宝贵意见...");
                        return;
                    }
                    // The progress dialog stays up until FeedbackBR hides it on success, failure,
                    // error or a JSON parse error.
                    showHud("提交中...");
                    submit();
                }else {
                    Log.i("温柔体贴","不响应");
                }
                break;
        }
    }

    private void submit()
    {
        ISerializable res = new ISerializable();
        Map<String, Object> parameters = new HashMap<String,Object>();

        // Sends the token currently held by the application; a successful reply may replace it.
        parameters.put("x_jwt", iApplication.x_jwt);
        parameters.put("feedback", suggestionet.getText().toString());

        res.setWhat(Constants.WHAT_FEEDBACK);
        res.setHttpType(Constants.HTTP_POST);
        res.setPostType(PostType.POST_TYPE_FEEDBACK);
        res.setMethod("/app_user/feedback");
        res.setParameters(parameters);

        Intent req = new Intent();
        // The action plus this app's package makes the service intent point only at a service in
        // this app.
        req.setAction("service.accessService");
        req.setPackage(getPackageName());
        req.putExtra("iSerializable", res);
        // Wraps the activity's handler so the service has a channel back to it. onDestroy clears
        // that handler's queue.
        Messenger messenger = new Messenger(iBSAccessHandler);
        req.putExtra("messenger", messenger);
        startService(req);
    }

    private void showHud(String text)
    {
        m_pDialog.setTips(text);
        m_pDialog.show();
    }

    private void hideHud()
    {
        m_pDialog.dismiss();
    }

    private void showToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    //get status bar height
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status bar dimension by name and converts it to pixels for the
        // current display.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    //get screen width
    private int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10dp at density 2.0 gives
        // (int)20.5 = 20.
        return (int) (dpValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding, e.g. 30px at density 3.0 gives (int)10.5 = 10.
        return (int) (pxValue / scale + 0.5f);
    }

    private void goBack()
    {
        // Removes the activity from the application's list before finishing, the same steps a
        // successful submit takes.
        iApplication.removeSingleActivity(this);
        setResult(0);
        finish();
    }

    private void gotoNext(Class nextActivity, @Nullable ISerializable iSerializable)
    {
        Intent nextIt = new Intent(FeedbackActivity.this, nextActivity);
        nextIt.putExtra("iSerializable", iSerializable);
        startActivity(nextIt);
    }

    private class FeedbackBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // The service's reply is a Bundle stored under "data", and the JSON text is inside it
            // under "result".
            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null)
            {
                return;
            }else {
                try
                {
                    String result = bundle.getString("result");
                    JSONObject json = new JSONObject(result);
                    // Each state is checked on its own. "success" hides the dialog, updates the
                    // token and closes the screen, while "failure" and "error" only hide the
                    // dialog and show a failure toast.
                    if (json.getString("state").equals("success"))
                    {
                        hideHud();
                        showToast("提交成功");
                        String x_jwt = json.getString("x_jwt");
                        // The literal "no_x_jwt" means the server sent no new token, so the
                        // current one is kept.
                        if(!x_jwt.equals("no_x_jwt")){
                            iApplication.x_jwt = x_jwt;
                        }
                        iApplication.removeSingleActivity(FeedbackActivity.this);
                        FeedbackActivity.this.setResult(0);
                        finish();
                    }
                    if (json.getString("state").equals("failure"))
                    {
                        hideHud();
                        showToast("提交失败");
                    }
                    if (json.getString("state").equals("error"))
                    {
                        hideHud();
                        showToast("提交失败");
                    }
                }catch (JSONException ex){
                    // A reply that cannot be parsed is handled like a failure, so the dialog does
                    // not stay on screen.
                    ex.printStackTrace();
                    hideHud();
                    showToast("提交失败");
                }
            }
        }
    }

}
