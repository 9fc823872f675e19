/*
 * Launch screen that decides at start-up whether to sign in automatically or send the user to
 * login. It reads the newest UserInfo row; with both phone number and password it starts the
 * access service with a GET sign-in request and a Messenger on its handler, otherwise it runs a
 * short Timer countdown whose ticks go to that handler. Results arrive as broadcasts on receivers
 * registered in onResume and removed in onPause: a finished countdown or failed sign-in opens
 * login, a successful one saves the credentials and opens temperature monitoring. Credentials are
 * shared through IApplication.
 */
package com.lanleza.tender.Controller;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lanleza.tender.Constans.Constants;
import com.lanleza.tender.Controller.Login.LoginActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.Manifest;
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

public class LaunchActivity extends BaseActivity {

    //import nav
    private LinearLayout left;
    private ImageView backiv;
    private RelativeLayout backRel;
    private View top;
    private TextView titletv;
    private RelativeLayout settingRel;
    private ImageView settingiv;
    private LinearLayout right;
    private RelativeLayout scanRel;
    private ImageView scaniv;
    private RelativeLayout userManualRel;
    private ImageView userManualiv;
    private TextView userManualtv;
    private LinearLayout userManualLin;

    //import handler
    private IApplication iApplication;
    /**
     * Main-looper handler: the Timer thread posts countdown messages to it and the sign-in service
     * gets it wrapped in a Messenger, so both results are handled on the UI thread.
     */
    private BSAccessHandler iBSAccessHandler;

    //import countdown BR
    private CountdownBR countdownBR;
    private CountdownFinishedBR countdownFinishedBR;

    //import login by password BR
    private LoginByPasswordBR loginByPasswordBR;

    //import progress dialog
    private CustomProgressDialog m_pDialog;

    //import iSerializable
    private ISerializable iSerializable;

    //init
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.launch_layout);

        // Order matters: gConfiguration creates iApplication, iBSAccessHandler and iDBUtils, which
        // refreshData then uses; calling refreshData first would meet null fields.
        gConfiguration();
        setNav("");
        initAllViews();

        refreshData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //alloc broadcast receiver
    @Override
    protected void onResume() {
        super.onResume();

        countdownBR = new CountdownBR();
        IntentFilter filter = new IntentFilter(Constants.COUNTDOWN_BROADCAST_RECEIVER);
        // Receivers are made anew on each resume and paired with the unregister calls in onPause;
        // the bridge permission limits delivery to senders holding it.
        registerReceiver(countdownBR, filter, Manifest.permission.bridge, null);

        countdownFinishedBR = new CountdownFinishedBR();
        IntentFilter filter2 = new IntentFilter(Constants.COUNTDOWN_FINISHED_BROADCAST_RECEIVER);
        registerReceiver(countdownFinishedBR, filter2, Manifest.permission.bridge, null);

        loginByPasswordBR = new LoginByPasswordBR();
        IntentFilter filter3 = new IntentFilter(Constants.SIGN_IN_BROADCAST_RECEIVER);
        registerReceiver(loginByPasswordBR, filter3, Manifest.permission.bridge, null);

        //倒计时在 onPause 中停止，未结束时重新开始
        if (countDownNumber >= 0 && (iApplication.phoneNumber.equals("") || iApplication.password.equals(""))) {
            // Resumes a countdown stopped by onPause when a credential is missing and the count
            // has not passed zero. Right after onCreate the timer from loadData is still set, so
            // this call schedules nothing new.
            startTimer();
        }
    }

    //recycle broadcast receiver
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(countdownBR);
        unregisterReceiver(countdownFinishedBR);
        unregisterReceiver(loginByPasswordBR);

        // Cancels and nulls the timer; a cancelled java.util.Timer cannot be rescheduled, so
        // nulling it lets startTimer build a fresh one on the next resume.
        stopTimer();
    }

    //stop
    @Override
    protected void onStop() {
        super.onStop();
    }

    //dealloc
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown messages so none is handled after the activity is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    /**
     子类方法
     */
    private void gConfiguration(){
        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        iSerializable = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(this);
    }

    private void setNav(String tit) {}

    private void initAllViews(){}

    private void refreshData(){
        loadData();
    }

    private DBUtils iDBUtils;
    private void loadData(){
        //读取表
        String selectStr = "select * from UserInfo order by sorted_key desc";
        Cursor c = iDBUtils.rawQuery(selectStr, null);

        //一行都没有的话，返回值为false
        //用moveToFirst方法设置一下，返回false就说明游标里面是空的
        if (!c.moveToFirst()) {
            Log.i(Constants.TAG, "没有登录过...");
            iApplication.phoneNumber = "";
            iApplication.password = "";

            countDownNumber = 2;
            //倒计时开始
            startTimer();
        }

        //有的话，返回true 表示游标不为空
        if (c.moveToFirst()) {
            Log.i(Constants.TAG, "登录过...");
            //获取参数...
            String phone = c.getString(c.getColumnIndex("phone_number"));
            String password = c.getString(c.getColumnIndex("password"));

            if (!phone.equals("") && !password.equals("")){
                Log.i(Constants.TAG, "信息完整");
                iApplication.phoneNumber = phone;
                iApplication.password = password;
                //登录...
                loginByPassword();
            }else{
                Log.i(Constants.TAG, "信息不全");
                iApplication.phoneNumber = phone;
                iApplication.password = password;

                countDownNumber = 2;
                //倒计时开始
                startTimer();
            }
        }

        //记得关闭
        c.close();
    }

    //登录倒计时
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Steps left in the countdown; decremented on the Timer thread and reaches -1 on the final
     * tick.
     */
    private int countDownNumber;
    /**
     * Makes a new Timer and TimerTask only when the fields are null, so repeated calls while a
     * task is scheduled do not stack schedules.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread; the handler carries the outcome to
                    // the UI thread.
                    countDownNumber--;
                    if (countDownNumber == -1) {
                        //倒计时结束
                        stopTimer();
                        // The task stops its own timer before posting the finish message, so no
                        // tick follows WHAT_COUNTDOWN_FINISHED.
                        Message msg = new Message();
                        msg.what = Constants.WHAT_COUNTDOWN_FINISHED;
                        iBSAccessHandler.sendMessage(msg);
                    }else{
                        Message msg = new Message();
                        msg.what = Constants.WHAT_COUNTDOWN;
                        iBSAccessHandler.sendMessage(msg);
                    }
                }
            };

            if (timer != null && timerTask != null) {
                timer.schedule(timerTask, 1000, 1000);
            }
        }
    }

    /**
     * Synchronized because it is called from the timer thread on the last tick and from the main
     * thread in onPause and CountdownFinishedBR.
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

    //登录
    private void loginByPassword(){
        // Local request object, shadowing the field, describing a GET sign-in with the phone
        // number and password held in IApplication.
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> map = new HashMap<>();

        map.put("phoneNumber", iApplication.phoneNumber);
        map.put("password", iApplication.password);

        iSerializable.setWhat(Constants.WHAT_SIGN_IN);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SIGN_IN);
        iSerializable.setMethod(Constants.SERVICE_SIGN_IN);
        iSerializable.setParameters(map);
        Intent service = new Intent();
        service.setAction("service.accessService");
        // Android rejects implicit service intents without a package from API 21 on; setPackage
        // limits this one to this app.
        service.setPackage(getPackageName());
        service.putExtra("iSerializable", iSerializable);
        // The Messenger lets the service send replies back to iBSAccessHandler.
        service.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(service);
    }

    //插入数据
    private void saveData(){
        // Seconds since the epoch, stored as sorted_key so loadData picks this row as the latest.
        long time = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("sorted_key",time);
        values.put("phone_number",iApplication.phoneNumber);
        values.put("password",iApplication.password);
        long result = iDBUtils.insert("UserInfo",null,values);
        // A result of -1 marks a failed write; it is only logged and the login flow goes on.
        if (result == -1){
            Log.i(Constants.TAG, "UserInfo（表）插入失败");
        }else{
            Log.i(Constants.TAG, "UserInfo（表）插入成功");
        }
    }

    //消息框对话
    private void showHud(String tips){
        m_pDialog.setTips(tips);
        m_pDialog.show();
    }
    private void hideHud(){
        m_pDialog.dismiss();
    }
    private void showToast(String tips){
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    //获取状态栏高度
    public static int getStatusBarHeight(Context context){
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimension by name and returns it in pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    //获取屏幕宽度
    private int getScreenWidth(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5, truncated to 28 px.
        return (int) (dipValue * scale + 0.5f);
    }
    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5,
        // truncated to 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    //返回(回退)
    private void goBack(){
        // Takes this activity off IApplication's list before finishing and reports RESULT_CANCELED
        // to a caller waiting for a result.
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    //跳转
    private void gotoNext(Class<?> th, @Nullable ISerializable iSerializable){
        Intent intent = new Intent(this, th);
        // The extra may be null; both the login and the home screen are opened with null here.
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }

    /**
     广播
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

        }
    }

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

            // Zeroes the count and stops the timer, then clears IApplication's activities, which
            // include this one from gConfiguration, before opening login.
            countDownNumber = 0;
            //倒计时结束
            stopTimer();
            //remove all activity
            iApplication.removeAllActivities();
            //去登录
            gotoNext(LoginActivity.class, null);
        }

    }

    private class LoginByPasswordBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try{
                // The reply is JSON in the bundle's result string. Its state picks the branch:
                // success signs in; failure, error and unparsable JSON all lead to login; any
                // other state leaves the screen as it is.
                String result = bundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                // On success the credentials already in IApplication are saved as the new newest
                // row before the temperature monitoring screen opens.
                if (state.equals("success")){
                    showToast("登录成功");
                    String x_jwt = jsonObject.getString("x_jwt");
                    // no_x_jwt marks a reply without a token; the token IApplication already holds
                    // is then kept.
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    //写库
                    saveData();
                    //remove all activity
                    iApplication.removeAllActivities();
                    //去主页
                    gotoNext(TemperatureMonitoringActivity.class, null);
                }
                if (state.equals("failure")) {
                    //登录失败
                    showToast("登录失败");
                    //remove all activity
                    iApplication.removeAllActivities();
                    //去登录
                    gotoNext(LoginActivity.class, null);
                }
                if (state.equals("error")) {
                    //请求错误
                    showToast("登录失败");
                    //remove all activity
                    iApplication.removeAllActivities();
                    //去登录
                    gotoNext(LoginActivity.class, null);
                }
            }catch (JSONException e){
                showToast("登录失败");
                //remove all activity
                iApplication.removeAllActivities();
                //去登录
                gotoNext(LoginActivity.class, null);
            }
        }
    }

}
