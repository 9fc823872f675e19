/*
 * Shows a user-agreement HTML page packaged with the app in a WebView, beneath a custom navigation
 * bar whose single working control is back. onCreate sets the layout and then runs gConfiguration,
 * setNav, initAllViews and refreshData in that order. Later steps depend on views and helpers made
 * by earlier ones. The back button removes the activity from the application's list and finishes
 * it with RESULT_CANCELED, so a caller waiting for a result sees a cancel.
 */
package com.lanleza.tender.Controller.Login.Protocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;

public class ProtocalActivity extends BaseActivity implements View.OnClickListener {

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
    private ImageView userManualiv;
    private TextView userManualtv;
    private RelativeLayout scanRel;
    private ImageView scaniv;
    private RelativeLayout settingRel;
    private ImageView settingiv;
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because every later findViewById call resolves against this layout.
        setContentView(R.layout.protocal_layout);

        gConfiguration();

        setNav("用户协议");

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


    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing null clears all of the handler's queued callbacks and messages, so none of them
        // fires after the activity is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {

        iApplication = (IApplication)this.getApplication();
        iApplication.addActivity(this);

        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();

        // Takes the ISerializable extra passed by the launching activity, or null if none was
        // supplied.
        iSerializable = (ISerializable) this.getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);
    }

    private void setNav(String title) {

        top = this.findViewById(R.id.top);
        ViewGroup.LayoutParams layoutParams = top.getLayoutParams();
        // The top view is resized to the status bar's pixel height so that the navigation content
        // sits below the status bar.
        layoutParams.height = getStatusBarHeight(this);
        top.setLayoutParams(layoutParams);

        titletv = this.findViewById(R.id.titletv);
        titletv.setText(title);

        LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );

        left = this.findViewById(R.id.left);
        // The back-button layout is inflated without a parent and added to left. Only after that
        // can backRel and backiv be found through left.
        View view = inflater.inflate(R.layout.mf_nav_left_back_layout, null);
        left.addView(view);

        backRel = left.findViewById(R.id.backRel);
        backRel.setOnClickListener(this);
        backiv = left.findViewById(R.id.backiv);

        right = this.findViewById(R.id.right);

    }

    private void initAllViews() {

        webView = this.findViewById(R.id.webView);

    }

    private void refreshData() {

        loadData();
    }

    private void loadData() {

        // Loads from the APK's assets folder, so the page renders without network access.
        webView.loadUrl("file:///android_asset/Protocal.html");

    }

    @Override
    public void onClick(View view) {

        // The back control is the only view registered with this listener. Other ids reach default
        // and are ignored.
        switch (view.getId()) {

            case R.id.backRel:

                goBack();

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


    public static int getStatusBarHeight(Context context){

        Resources resources = context.getResources();
        // Asks the platform resources for its status bar dimension. An id of 0 (name not found)
        // would make getDimensionPixelSize throw Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private int getScreenWidth(Context context) {

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm from the default display; the method returns its width in pixels.
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;

    }

    private int dip2px(Context context, float dpValue) {

        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncation. For example, 7dp at density
        // 2.625 is 18.375, plus 0.5 gives 18.875, so 18px.
        int pxValue = (int)(dpValue * scale + 0.5f);
        return pxValue;

    }

    private int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The reverse conversion with the same rounding. For example, 50px at density 2.625 is
        // 19.05, plus 0.5 gives 19.55, so 19dp.
        int dipValue = (int)(pxValue / scale + 0.5f);
        return dipValue;
    }

    private void goBack() {

        // Undoes the addActivity call made in gConfiguration before the activity finishes.
        iApplication.removeSingleActivity(this);

        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void gotoNext(Class targetClass, @Nullable ISerializable iSerializable) {

        // The ISerializable may be null; it is stored under the key that gConfiguration in the
        // target activity reads.
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("iSerializable", iSerializable);
        this.startActivity(intent);
    }
}
