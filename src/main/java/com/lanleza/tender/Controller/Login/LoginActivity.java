/*
 * Runs the login screen, which offers either SMS-code login (loginStatus 0) or phone-and-password
 * login (loginStatus 1), plus an agreement checkbox that must be ticked before either can be sent.
 * Text watchers and clicks set boolean flags, and layoutResponse combines them into
 * isQuickResponse or isPassResponse; that result both restyles the login button and gates the
 * login click. Each request is packed into an ISerializable and passed to a package-local service,
 * started with a Messenger for iBSAccessHandler. Replies come back as broadcasts to receivers that
 * are registered only between onResume and onPause. A successful login stores the credentials in
 * the application object and the UserInfo table, then opens the temperature monitoring screen; a
 * one-second Timer drives the 60-second resend countdown on the get-code button through the same
 * handler.
 */
package com.lanleza.tender.Controller.Login;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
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
import com.lanleza.tender.Controller.Login.Privacy.PrivacyActivity;
import com.lanleza.tender.Controller.Login.Protocal.ProtocalActivity;
import com.lanleza.tender.Controller.Login.SetPass.SetPassActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.Utils.NetworkUtils.GetType;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for both login modes; onCreate wires its views and flags, onResume registers its
 * receivers, and onPause removes them again.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private IApplication iApplication;                          // 应用全局
    private DBUtils iDBUtils;                                   // 数据库工具类
    private ISerializable iSerializable;                      // 从上一页传来的参数
    private CustomProgressDialog m_pDialog;                     // 进度提示
    private BSAccessHandler iBSAccessHandler;                   // 网络请求

    private View top;                                           // 顶部
    private RelativeLayout backRel;                             // 返回页面
    private ImageView backiv;                                   // 箭头
    private LinearLayout userManualLin;
    private RelativeLayout userManualRel;                       // 用户手册
    private RelativeLayout userManualiv;
    private RelativeLayout SettingRel;                          // 应用设置
    private ImageView settingiv;                                // 设置
    private RelativeLayout scanRel;                             // 扫描
    private ImageView scaniv;                                   // 扫
    private TextView titletv;                                   // 导航栏标题
    private LinearLayout left;                                  // 导航栏左视图
    private TextView userManualtv;                              // 左视图文本
    private LinearLayout right;                                 // 导航栏右视图

    private TextView topTitletv;                                // 顶部标题
    private TextView slogantv;
    private LinearLayout quickLoginLin;
    private EditText qPhoneNumberet;                            // 快捷登录-手机号输入框
    private boolean isQuickPhoneNumber;                         // 快捷登录-手机号输入完毕
    private EditText qVerificationtf;                           // 快捷登录-验证码输入框
    private boolean isQuickVerification;                        // 快捷登录-验证码输入完毕
    private TextView qGetVerificationtv;                        // 快捷登录-获取验证码按钮
    private LinearLayout passwordLoginLin;                      //密码登录
    private EditText pUsernameet;                               //密码登录布局-用户名输入框
    private boolean isPassUsername;
    private EditText pPasswordet;                               //密码登录布局-密码输入框
    private boolean isPassPassword;                             // 密码登录-密码输入
    private Button loginb;                                      //登录按钮
    private TextView protocaltv;                                //《用户协议》
    private TextView privacytv;                                 //《隐私政策》
    private Button switchb;                                     //密码登录/手机号登录 切换按钮
    private RelativeLayout selectedRel;                         // 是否选择
    private ImageView selectediv;                               // 选择

    /**
     * 0 shows the SMS-code layout and 1 the password layout; gConfiguration sets 0 and the switchb
     * click flips it, and no other value is ever assigned.
     */
    private int loginStatus = 0;                                // 根据不同的登录状态，切换布局
    /**
     * 0 means the agreement box is unticked and 1 ticked; layoutResponse requires 1 before either
     * login can be sent.
     */
    private int selectType = 0;                                 // 是否已读协议
    /**
     * Recomputed by layoutResponse only while loginStatus is 0, and read by the login click to
     * decide whether the SMS login request goes out.
     */
    private boolean isQuickResponse;                            // 是否可以响应快捷登录
    private boolean isPassResponse;                             // 是否可以响应密码登录
    /**
     * Seconds left before the get-code button works again; set to 60 after a successful send,
     * decremented by the timer task on its own thread, and read by CountdownBR for the label.
     */
    private int countDownNumber;
    /**
     * Created lazily by startTimer and nulled by stopTimer, so a non-null timer means a countdown
     * is running.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * These three receivers and the two login receivers declared further down are built fresh and
     * registered in each onResume, then unregistered in onPause.
     */
    private GetVerificationBR getVerificationBR;
    private CountdownBR countdownBR;
    private CountdownFinishedBR countdownFinishedBR;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: gConfiguration runs first because initAllViews and loadData read
        // iApplication and the flags it resets, and initAllViews must run before refreshData
        // because loadData writes into the edit texts that initAllViews looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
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
        // Every registration uses RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not
        // delivered, and these receivers only get broadcasts while the activity sits between
        // onResume and onPause.
        getVerificationBR = new GetVerificationBR();
        IntentFilter intentFilter = new IntentFilter("service.sms.broadcast");
        ContextCompat.registerReceiver(this, getVerificationBR, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        countdownBR = new CountdownBR();
        IntentFilter intentFilter2 = new IntentFilter("service.countdown.broadcast");
        ContextCompat.registerReceiver(this, countdownBR, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        countdownFinishedBR = new CountdownFinishedBR();
        IntentFilter intentFilter3 = new IntentFilter("service.countdown.finished.broadcast");
        ContextCompat.registerReceiver(this, countdownFinishedBR, intentFilter3, ContextCompat.RECEIVER_NOT_EXPORTED);
        loginByQuickBR = new LoginByQuickBR();
        IntentFilter intentFilter4 = new IntentFilter("service.sms.sign.in.broadcast");
        ContextCompat.registerReceiver(this, loginByQuickBR, intentFilter4, ContextCompat.RECEIVER_NOT_EXPORTED);
        loginByPasswordBR = new LoginByPasswordBR();
        IntentFilter intentFilter5 = new IntentFilter("service.sign.in.broadcast");
        ContextCompat.registerReceiver(this, loginByPasswordBR, intentFilter5, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each receiver registered in onResume must be unregistered here; unregistering one that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(getVerificationBR);
        unregisterReceiver(countdownBR);
        unregisterReceiver(countdownFinishedBR);
        unregisterReceiver(loginByQuickBR);
        unregisterReceiver(loginByPasswordBR);
        // Leaving the screen cancels any running countdown and restores the get-code button, so
        // the user can request a new code on return.
        qGetVerificationtv.setClickable(true);
        qGetVerificationtv.setText("获取验证码");
        countDownNumber = 0;
        stopTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages on the handler, including countdown ticks posted from the timer
        // thread, so none are handled after the activity is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {
        iApplication = (IApplication) getApplication();
        // Registers this activity with the application object, which removeAllActivities and
        // removeSingleActivity are later called on.
        iApplication.addActivity(this);
        // The handler is bound to the main looper, so messages sent to it from the timer thread
        // are handled on the UI thread.
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        iDBUtils.openSQLiteDatabase(this);
        iSerializable = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(this);
        // Resets the mode, checkbox and field flags before initAllViews draws the layout from
        // them.
        loginStatus = 0;
        selectType = 0;
        isQuickPhoneNumber = false;
        isQuickVerification = false;
        isPassUsername = false;
        isPassPassword = false;
    }

    /**
     * 设置导航栏：状态栏高度占位、标题、左右视图
     *
     * @param title： 导航栏标题
     */
    private void setNav(String title) {
        top = findViewById(R.id.top);
        ViewGroup.LayoutParams para = top.getLayoutParams();
        // Sizes the top placeholder to the status bar height so the nav bar content sits below the
        // system status bar.
        para.height = getStatusBarHeight(this);
        top.setLayoutParams(para);
        titletv = findViewById(R.id.titletv);
        titletv.setText(title);
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);
    }

    private void initAllViews() {
        topTitletv = findViewById(R.id.topTitletv);
        slogantv = findViewById(R.id.slogantv);
        quickLoginLin = findViewById(R.id.quickLoginLin);
        qPhoneNumberet = findViewById(R.id.qPhoneNumberet);
        // All four watchers follow one pattern: the flag tracks only whether the field is
        // non-empty, with no format or length check, and layoutResponse re-evaluates the button on
        // every change.
        qPhoneNumberet.addTextChangedListener(new TextWatcher() {
            private CharSequence wordNum;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                this.wordNum = charSequence;
                if (this.wordNum.length() == 0) {
                    isQuickPhoneNumber = false;
                } else {
                    isQuickPhoneNumber = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        qVerificationtf = findViewById(R.id.qVerificationtf);
        qVerificationtf.addTextChangedListener(new TextWatcher() {
            private CharSequence wordNum;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                this.wordNum = charSequence;
                if (this.wordNum.length() == 0) {
                    isQuickVerification = false;
                } else {
                    isQuickVerification = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        qGetVerificationtv = findViewById(R.id.qGetVerificationtv);
        qGetVerificationtv.setOnClickListener(this);
        passwordLoginLin = findViewById(R.id.passwordLoginLin);
        pUsernameet = findViewById(R.id.pUsernameet);
        pUsernameet.addTextChangedListener(new TextWatcher() {
            private CharSequence wordNum;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                this.wordNum = charSequence;
                if (this.wordNum.length() == 0) {
                    isPassUsername = false;
                } else {
                    isPassUsername = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        pPasswordet = findViewById(R.id.pPasswordet);
        pPasswordet.addTextChangedListener(new TextWatcher() {
            private CharSequence wordNum;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                this.wordNum = charSequence;
                if (this.wordNum.length() == 0) {
                    isPassPassword = false;
                } else {
                    isPassPassword = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        loginb = findViewById(R.id.loginb);
        loginb.setOnClickListener(this);
        selectedRel = findViewById(R.id.selectedRel);
        selectedRel.setOnClickListener(this);
        selectediv = findViewById(R.id.selectediv);
        protocaltv = findViewById(R.id.protocaltv);
        protocaltv.setOnClickListener(this);
        privacytv = findViewById(R.id.privacytv);
        privacytv.setOnClickListener(this);
        switchb = findViewById(R.id.switchb);
        switchb.setOnClickListener(this);
        // Applies the starting mode, checkbox icon and button style; loadData later fills the
        // fields, and each setText there fires the watchers, which recompute the button state
        // again.
        layoutBy();
        layoutSelect();
        layoutResponse();
    }

    private void layoutBy() {
        switch (loginStatus) {
            case 0: {//快捷
                topTitletv.setText("手机号登录/注册");
                quickLoginLin.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden layout's space, so switching modes
                // does not shift the button and links below it.
                passwordLoginLin.setVisibility(View.INVISIBLE);
                switchb.setText("密码登录");
                break;
            }
            case 1: {//密码
                topTitletv.setText("密码登录");
                quickLoginLin.setVisibility(View.INVISIBLE);
                passwordLoginLin.setVisibility(View.VISIBLE);
                switchb.setText("手机号登录");
                break;
            }
        }
    }

    /**
     * Shows the circle icon for unticked (0) and the check icon for ticked (1).
     */
    private void layoutSelect() {
        switch (selectType) {
            case 0: {
                selectediv.setImageResource(R.drawable.login_circle);
                break;
            }
            case 1: {
                selectediv.setImageResource(R.drawable.login_gouzi);
                break;
            }
        }
    }

    private void layoutResponse() {
        switch (loginStatus) {
            case 0: {//快捷 点击登录/注册
                // Example: phone filled, code filled and box unticked give false and the
                // unselected style; ticking the box through selectedRel calls this again and turns
                // it true.
                if (isQuickPhoneNumber && isQuickVerification && selectType == 1) {
                    isQuickResponse = true;
                } else {
                    isQuickResponse = false;
                }
                if (isQuickResponse) {
                    loginb.setBackgroundResource(R.drawable.button_selected_style);
                } else {
                    loginb.setBackgroundResource(R.drawable.button_unselected_style);
                }
                break;
            }
            case 1: {//密码 登录
                // Only the current mode's flag is recomputed; the other mode's response flag keeps
                // its last value until switchb changes the mode and calls this method.
                if (isPassUsername && isPassPassword && selectType == 1) {
                    isPassResponse = true;
                } else {
                    isPassResponse = false;
                }
                if (isPassResponse) {
                    loginb.setBackgroundResource(R.drawable.button_selected_style);
                } else {
                    loginb.setBackgroundResource(R.drawable.button_unselected_style);
                }
                break;
            }
        }
    }

    private void refreshData() {
        loadData();
    }

    private void loadData() {
        // Prefills both phone fields with the stored number and the password field with the stored
        // password; equals is called on the stored values, so they must be non-null.
        qPhoneNumberet.setText(iApplication.phoneNumber);
        pUsernameet.setText(iApplication.phoneNumber);
        pPasswordet.setText(iApplication.password);
        // These assignments match what the watchers already set when setText fires them; an empty
        // stored value leaves the flags false.
        if (!iApplication.phoneNumber.equals("")) {
            isQuickPhoneNumber = true;
            isPassUsername = true;
        }
        if (!iApplication.password.equals("")) {
            isPassPassword = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.qGetVerificationtv: {//获取验证码
                // An empty phone field only shows a toast; any other text is sent as it stands.
                if (qPhoneNumberet.getText().toString().equals("")) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                showHud("发送中...");
                getVerification();
                break;
            }
            case R.id.switchb: {//密码/手机号登录切换
                // Toggles between 0 and 1, then layoutResponse recomputes the button style for the
                // mode now shown.
                switch (loginStatus) {
                    case 0: {
                        loginStatus = 1;
                        break;
                    }
                    case 1: {
                        loginStatus = 0;
                        break;
                    }
                }
                layoutBy();
                layoutResponse();
                break;
            }
            case R.id.loginb: {            //登录
                switch (loginStatus) {
                    case 0: {
                        Log.i("温柔体贴", "手机号登录/注册");
                        // The flag already includes the agreement check, so sending here needs no
                        // further validation of the fields.
                        if (isQuickResponse) {
                            Log.i("温柔体贴", "响应");
                            showHud("登录中...");
                            loginByQuick();
                        } else {
                            Log.i("温柔体贴", "不响应");
                            // When the request is not sent, the agreement reminder appears only if
                            // both fields are filled and the box is unticked; with an empty field
                            // the click does nothing.
                            if (isQuickPhoneNumber && isQuickVerification && selectType == 0) {
                                showToast("请勾选用户协议和隐私政策");
                            }
                        }
                        break;
                    }
                    case 1: {
                        Log.i("温柔体贴", "密码登录");
                        if (isPassResponse) {
                            Log.i("温柔体贴", "响应");
                            showHud("登录中...");
                            loginByPassword();
                        } else {
                            Log.i("温柔体贴", "不响应");
                            if (isPassUsername && isPassPassword && selectType == 0) {
                                showToast("请勾选用户协议和隐私政策");
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case R.id.selectedRel: {
                switch (selectType) {
                    case 0: {
                        selectType = 1;
                        break;
                    }
                    case 1: {
                        selectType = 0;
                        break;
                    }
                }
                // Both the icon and the button style depend on selectType, so both are refreshed
                // after the toggle.
                layoutSelect();
                layoutResponse();
                break;
            }
            case R.id.protocaltv: {
                gotoNext(ProtocalActivity.class, null);
                break;
            }
            case R.id.privacytv: {
                gotoNext(PrivacyActivity.class, null);
                break;
            }
        }
    }

    /**
     * Builds a GET request to /app_user/sms carrying the phone number, tagged with WHAT_SMS and
     * GET_TYPE_SMS, and starts the access service with it; the outcome is handled in
     * GetVerificationBR rather than returned.
     */
    private void getVerification() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> map = new HashMap<>();
        map.put("phoneNumber", qPhoneNumberet.getText().toString());
        iSerializable.setWhat(Constants.WHAT_SMS);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SMS);
        iSerializable.setMethod("/app_user/sms");
        iSerializable.setParameters(map);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // Restricting the action-based service intent to this package is required, since Android
        // rejects implicit service intents from API 21 on.
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        // The Messenger wraps iBSAccessHandler so the started service can send Messages back to
        // this activity's handler.
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger", messenger);
        startService(intent);
    }

    /**
     * Handles the service.sms.broadcast action; the intent's "data" bundle carries the JSON reply
     * as a string under "result".
     */
    private class GetVerificationBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String result = bundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                // The "state" value decides the outcome: success starts the countdown, failure and
                // error only show a toast, and a missing "state" key throws JSONException into the
                // catch below.
                if (jsonObject.getString("state").equals("success")) {
                    hideHud();
                    showToast("发送成功");
                    // A missing x_jwt key also throws into the catch, which then shows the failure
                    // toast after the success toast; the value "no_x_jwt" leaves the stored token
                    // unchanged, and any other value replaces iApplication.x_jwt, which
                    // loginByQuick later sends.
                    String x_jwt = jsonObject.getString("x_jwt");
                    if (x_jwt.equals("no_x_jwt") == false) {
                        iApplication.x_jwt = x_jwt;
                    }
                    // Disables the button and shows 60 straight away, because the timer's first
                    // tick comes one second later.
                    qGetVerificationtv.setClickable(false);
                    qGetVerificationtv.setText("已发送(" + "60" + ")s");
                    countDownNumber = 60;
                    startTimer();
                }
                if (jsonObject.getString("state").equals("failure")) {
                    hideHud();
                    showToast("发送失败");
                }
                if (jsonObject.getString("state").equals("error")) {
                    hideHud();
                    showToast("发送失败");
                }
            } catch (JSONException identifier) {
                hideHud();
                showToast("发送失败");
            }
        }
    }

    /**
     * Starts a countdown only if none is running: with an existing timer and task, repeated calls
     * schedule nothing, so a second send cannot double the tick rate.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. Trace from 60: the first tick after 1 s gives 59
                    // and what 2500, the sixtieth gives 0 and 2500, and the sixty-first gives -1,
                    // stops the timer and sends 2501 instead.
                    countDownNumber--;
                    if (countDownNumber == -1) {
                        stopTimer();
                        Message message = new Message();
                        message.what = 2501;
                        iBSAccessHandler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 2500;
                        iBSAccessHandler.sendMessage(message);
                    }
                }
            };
            if (timer != null && timerTask != null) {
                // First run after 1000 ms, then every 1000 ms.
                timer.schedule(timerTask, 1000, 1000);
            }
        }
    }

    /**
     * Synchronized because it is called from the timer thread inside the task and from the UI
     * thread in onPause and CountdownFinishedBR. Both fields are cancelled and nulled because a
     * cancelled Timer cannot schedule again, so startTimer must build new ones next time.
     */
    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Handles service.countdown.broadcast by redrawing the label from countDownNumber; the count
     * is read from the field, and the broadcast only needs a non-null "data" bundle.
     */
    private class CountdownBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            qGetVerificationtv.setText("已发送(" + String.valueOf(countDownNumber) + ")s");
        }
    }

    /**
     * Handles service.countdown.finished.broadcast by re-enabling the get-code button, restoring
     * its label and clearing the count; if the task has already stopped itself, stopTimer finds
     * both fields null and does nothing.
     */
    private class CountdownFinishedBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            qGetVerificationtv.setClickable(true);
            qGetVerificationtv.setText("获取验证码");
            countDownNumber = 0;
            stopTimer();
        }
    }

    /**
     * Sends the SMS login to /app_user/sms_sign_in with the typed code and the token saved from
     * the get-code reply, not the phone number; LoginByQuickBR handles the outcome.
     */
    private void loginByQuick() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> map = new HashMap<>();
        map.put("x_jwt", iApplication.x_jwt);
        map.put("verification", qVerificationtf.getText().toString());
        iSerializable.setWhat(Constants.WHAT_SMS_SIGN_IN);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SMS_SIGN_IN);
        iSerializable.setMethod("/app_user/sms_sign_in");
        iSerializable.setParameters(map);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger", messenger);
        startService(intent);
    }

    private LoginByQuickBR loginByQuickBR;

    /**
     * Handles service.sms.sign.in.broadcast with the same state and token rules as
     * GetVerificationBR.
     */
    private class LoginByQuickBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String result = bundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("state").equals("success")) {
                    hideHud();
                    String x_jwt = jsonObject.getString("x_jwt");
                    if (x_jwt.equals("no_x_jwt") == false) {
                        iApplication.x_jwt = x_jwt;
                    }
                    // "data" is turned into text and parsed with Boolean.parseBoolean, so true or
                    // "true" in any letter case means an already registered user, and any other
                    // value, such as false or null, leads to SetPassActivity.
                    if (Boolean.parseBoolean(jsonObject.get("data").toString())) {
                        Log.i("温柔体贴", "已注册");
                        showToast("登录成功");
                        iApplication.phoneNumber = qPhoneNumberet.getText().toString();
                        // SMS login stores an empty password, so the saved UserInfo row and the
                        // next prefill carry no password.
                        iApplication.password = "";
                        saveData();
                        iApplication.removeAllActivities();
                        gotoNext(TemperatureMonitoringActivity.class, null);
                    } else {
                        Log.i("温柔体贴", "未注册");
                        // Unregistered users keep the entered number in iApplication for
                        // SetPassActivity; nothing is written to the database on this path.
                        iApplication.phoneNumber = qPhoneNumberet.getText().toString();
                        Log.i("温柔体贴", "手机号 " + iApplication.phoneNumber);
                        gotoNext(SetPassActivity.class, null);
                    }
                }
                if (jsonObject.getString("state").equals("failure")) {
                    hideHud();
                    showToast("登录失败");
                }
                if (jsonObject.getString("state").equals("error")) {
                    hideHud();
                    showToast("登录失败");
                }
            } catch (JSONException identifier) {
                hideHud();
                showToast("登录失败");
            }
        }
    }

    /**
     * Sends the phone number and password as parameters of a GET to /app_user/sign_in;
     * LoginByPasswordBR handles the outcome.
     */
    private void loginByPassword() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> map = new HashMap<>();
        map.put("phoneNumber", pUsernameet.getText().toString());
        map.put("password", pPasswordet.getText().toString());
        iSerializable.setWhat(Constants.WHAT_SIGN_IN);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SIGN_IN);
        iSerializable.setMethod("/app_user/sign_in");
        iSerializable.setParameters(map);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger", messenger);
        startService(intent);
    }

    private LoginByPasswordBR loginByPasswordBR;

    /**
     * Handles service.sign.in.broadcast; on success both credentials are taken from the fields,
     * not from the reply.
     */
    private class LoginByPasswordBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String result = bundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("state").equals("success")) {
                    hideHud();
                    showToast("登录成功");
                    String x_jwt = jsonObject.getString("x_jwt");
                    if (x_jwt.equals("no_x_jwt") == false) {
                        iApplication.x_jwt = x_jwt;
                    }
                    // Stored in iApplication before saveData, which reads them from there.
                    iApplication.phoneNumber = pUsernameet.getText().toString();
                    iApplication.password = pPasswordet.getText().toString();
                    saveData();
                    iApplication.removeAllActivities();
                    gotoNext(TemperatureMonitoringActivity.class, null);
                }
                if (jsonObject.getString("state").equals("failure")) {
                    hideHud();
                    showToast("登录失败");
                }
                if (jsonObject.getString("state").equals("error")) {
                    hideHud();
                    showToast("登录失败");
                }
            } catch (JSONException identifier) {
                hideHud();
                showToast("登录失败");
            }
        }
    }

    /**
     * Adds a UserInfo row on every successful login with no update of earlier rows, so repeated
     * logins add several rows.
     */
    private void saveData() {
        // Seconds since the epoch, e.g. 1,700,000,123,456 ms becomes 1,700,000,123 after integer
        // division.
        long timeStamp = System.currentTimeMillis() / 1000;
        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key", timeStamp);
        contentValues.put("phone_number", iApplication.phoneNumber);
        contentValues.put("password", iApplication.password);
        long insert = iDBUtils.insert("UserInfo", null, contentValues);
        // The code treats -1 as a failed insert; it is only logged, and the login continues either
        // way.
        if (insert == -1) {
            Log.i("温柔体贴", "UserInfo（表）插入失败");
        } else {
            Log.i("温柔体贴", "UserInfo（表）插入成功");
        }
    }

    /**
     * Reuses the single dialog created in gConfiguration, replacing its tip text each time.
     */
    private void showHud(String title) {
        m_pDialog.setTips(title);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String tips) {
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name in the android package and
     * returns it in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Returns the default display's width in pixels.
     */
    private int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width;
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating: at density 2.0, 10.3 dp gives 20.6 + 0.5
     * = 21.1, so 21 px.
     */
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * The inverse of dip2px: at density 3.0, 50 px gives 16.67 + 0.5 = 17.17, so 17 dp.
     */
    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Removes this activity from the application's list, reports RESULT_CANCELED to the caller,
     * then finishes.
     */
    private void goBack() {
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The extra is set even when iSerializable is null, as in every call here, so
     * getSerializableExtra on the target's intent then returns null.
     */
    private void gotoNext(Class activity, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }
}
