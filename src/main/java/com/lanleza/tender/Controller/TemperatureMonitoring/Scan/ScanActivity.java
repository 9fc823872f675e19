/*
 * Shows a code-scanning screen and hands the outcome back to the activity that started it.
 * onCreate first sets up the shared application, handler, database helper, incoming serializable
 * and progress dialog. It then sizes and fills the navigation bar and embeds a CaptureFragment
 * whose analyze callback reports the result. A decode success or failure sets RESULT_OK with
 * result_type and result_string extras and finishes. The back button instead sets result code 0
 * and finishes.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Scan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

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

    private RelativeLayout scanRel;
    private ImageView scaniv;
    private RelativeLayout settingRel;
    private ImageView settingiv;
    private RelativeLayout userManualRel;
    private ImageView userManualiv;
    private TextView userManualtv;

    private LinearLayout userManualLin;

    /**
     * Callers must check result_type, not the result code, to tell the cases apart. Success stores
     * 1 with the decoded text, and failure stores 2 with an empty string.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            resultIntent.putExtras(bundle);
            // Both callbacks return RESULT_OK, so a failed decode is not reported through the
            // result code.
            ScanActivity.this.setResult(RESULT_OK, resultIntent);
            finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            resultIntent.putExtras(bundle);
            ScanActivity.this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_layout);

        gConfiguration();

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
        // Clears every pending callback and message on the handler so none runs after the activity
        // is gone. This depends on gConfiguration having created the handler in onCreate.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Must run before setNav and initAllViews, since later steps use the application object,
     * handler and dialog it creates.
     */
    private void gConfiguration() {
        iApplication = (IApplication) this.getApplication();
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // Null when the starting intent carried no "iSerializable" extra.
        iSerializable = (ISerializable) this.getIntent().getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(this);
    }

    private void setNav(String title) {
        top = this.findViewById(R.id.top);
        ViewGroup.LayoutParams params = top.getLayoutParams();
        // Sets the top spacer to the system status bar height so the title bar sits below the
        // status bar.
        params.height = getStatusBarHeight(this);
        top.setLayoutParams(params);

        titletv = this.findViewById(R.id.titletv);
        titletv.setText(title);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        left = this.findViewById(R.id.left);
        View leftView = inflater.inflate(R.layout.mf_nav_left_back_layout, null);
        left.addView(leftView);
        backRel = left.findViewById(R.id.backRel);
        backRel.setOnClickListener(this);
        backiv = left.findViewById(R.id.backiv);
        right = this.findViewById(R.id.right);
    }

    private void initAllViews() {
        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // Swaps the fragment into fl_my_container with the callback already attached, so decode
        // results reach analyzeCallback. The commit is applied asynchronously, not immediately.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
    }

    private void loadData() {

    }

    private void refreshData() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backRel:
                goBack();
                break;
        }
    }

    private void showHud(String tips) {
        m_pDialog.setTips(tips);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform dimension named status_bar_height. If the lookup returns id 0,
        // getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void goBack() {
        iApplication.removeSingleActivity(ScanActivity.this);
        // Result code 0 equals RESULT_CANCELED, which separates a back press from both scan
        // outcomes.
        ScanActivity.this.setResult(0);
        finish();
    }

    private void gotoNext(Class<?> cls, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, cls);
        // Uses the same extra key that gConfiguration reads, so the next screen can pick up the
        // object the same way.
        intent.putExtra("iSerializable", iSerializable);
        this.startActivity(intent);
    }
}
