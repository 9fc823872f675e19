/*
 * Opens the shared database at start-up and watches every activity start and stop to track whether
 * the app is in the background. When an activity starts while isTrigger is set, it shows the high
 * temperature popup with backTemp on that activity. That popup's remind-later button opens a
 * picker popup whose choice is stored per phoneNumber in the RemindLater table. If the alarm was
 * raised in the background, confirming also stops mediaPlayer and writes the current epoch second
 * to RemindLaterPre.
 */
package com.lanleza.tender.IApplication;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.HighTempPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.RemindLaterPopupDialog;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Activities passed to addActivity, each kept once, so removeAllActivities can finish them
     * together.
     */
    private List<AppCompatActivity> aList = new ArrayList<>();

    /**
     * No player is assigned in this class; here it is only stopped and released when a
     * remind-later choice is confirmed during a background alarm.
     */
    public MediaPlayer mediaPlayer;

    public String x_jwt = "";

    /**
     * phoneNumber keys every RemindLater and RemindLaterPre query and write below.
     */
    public String phoneNumber = "";
    public String password = "";

    /**
     * remindLater is the value written to the database; tempRemindLater is the picker's pending
     * value, copied over only on confirm.
     */
    private String remindLater;
    private String tempRemindLater;
    public boolean isScanBackByMonitor = false;

    public boolean isScanBackByFirstStep = false;

    public boolean isScanBackBySearchDevice = false;

    public boolean isChange = false;
    public boolean isRingTone = false;

    public boolean isBackground = false;
    /**
     * isTrigger and backTemp carry an alarm raised in the background; the next activity start
     * shows it and clears isTrigger.
     */
    public boolean isTrigger = false;
    public double backTemp = 0;

    /**
     * Started minus stopped activities; zero after a stop means no activity is visible.
     */
    private int mActivityCount = 0;

    private double highTemp = 0;

    private DBUtils iDBUtils;

    /**
     * Picker choices from 15 seconds to 60 minutes; index 0 is the fallback when nothing was
     * picked.
     */
    private String[] remindLaterList = new String[]{"15秒", "5分钟", "10分钟", "15分钟", "20分钟", "30分钟", "60分钟"};

    private HighTempPopupDialog highTempPopupDialog;

    private RemindLaterPopupDialog remindLaterPopupDialog;

    @Override
    public void onCreate() {
        super.onCreate();

        // Makes the lifecycle callbacks below run for every activity of the app, which drives
        // isBackground and the deferred alarm popup.
        this.registerActivityLifecycleCallbacks(this);

        iDBUtils = DBUtils.getSharedInstance();

        // Opened once with the application context and closed in onTerminate, so database use is
        // not tied to any one activity.
        iDBUtils.openSQLiteDatabase(this.getApplicationContext());

        // 初始化二维码扫描
        ZXingLibrary.initDisplayOpinion(this);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        iDBUtils.closeSQLiteDatabase();
    }

    public void addActivity(AppCompatActivity mActivity) {
        if (!aList.contains(mActivity)) {
            aList.add(mActivity);
        }
    }

    public void removeSingleActivity(AppCompatActivity mActivity) {
        if (aList.contains(mActivity)) {
            aList.remove(mActivity);
            // An activity that is not in the list is left running; a tracked one is removed and
            // finished.
            mActivity.finish();
        }
    }

    public void removeAllActivities() {
        for (AppCompatActivity mActivity : aList) {
            mActivity.finish();
        }
        // The list is cleared only after the loop, so it is not changed while being iterated.
        aList.clear();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The count is raised before the test, so a return from the background moves 0 to 1 and
        // takes the foreground branch.
        mActivityCount++;
        if (mActivityCount == 0) {
            Log.i("温柔体贴", "onActivityStarted@@@后台");
            isBackground = true;
        } else {
            Log.i("温柔体贴", "onActivityStarted@@@前台");
            isBackground = false;

            if (isTrigger) {
                Log.i("温柔体贴", "@@@后台触发了高温报警");
                isTrigger = false;
                // isTrigger is cleared so the same background alarm shows once; isRingTone marks
                // that the next remind-later confirm must stop the sound.
                isRingTone = true;
                showHighTempPopup(backTemp, activity);
            } else {
                Log.i("温柔体贴", "@@@后台没有触发高温警报");
            }

        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        mActivityCount--;
        if (mActivityCount == 0) {
            Log.i("温柔体贴", "onActivityStopped@@@后台");
            isBackground = true;
        } else {
            Log.i("温柔体贴", "onActivityStopped@@@前台");
            isBackground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // A popup made on a destroyed screen can't be shown again: the next alarm makes a new one.
        if (highTempPopupDialog != null && highTempPopupDialog.getOwnerActivity() == activity) {
            highTempPopupDialog = null;
        }
        if (remindLaterPopupDialog != null && remindLaterPopupDialog.getOwnerActivity() == activity) {
            remindLaterPopupDialog = null;
        }
    }

    ///************高温报警弹窗**************///

    private void showHighTempPopup(double temp, Activity activity) {
        // The dialog is made on the activity passed in and reused until that activity is destroyed.
        if (highTempPopupDialog == null) {
            highTempPopupDialog = HighTempPopupDialog.createPopupDialog(activity);
            highTempPopupDialog.setOwnerActivity(activity);
        }

        // Temperature and handlers are set on every call, so a reused dialog shows the newest
        // backTemp.
        highTempPopupDialog.setTemp(temp);
        highTempPopupDialog.setClickAction();

        highTempPopupDialog.setOnPopUpDialogButtonClickListener(new HighTempPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void remindLaterButtonClick() {
                highTempPopupDialog.dismiss();
                showRemindLaterPopup(activity);
            }
        });
        highTempPopupDialog.show();
    }


    ///************稍后提醒弹窗**************///

    /**
     * 初始化并显示稍后提醒弹窗
     */
    private void showRemindLaterPopup(Activity activity) {
        if (remindLaterPopupDialog == null) {
            remindLaterPopupDialog = RemindLaterPopupDialog.createPopupDialog(activity);
            remindLaterPopupDialog.setOwnerActivity(activity);
        }

        // Both values are reset so an earlier popup's choice isn't reused; queryRemindLater then
        // restores the stored value for phoneNumber if a row exists.
        tempRemindLater = "";
        remindLater = tempRemindLater;

        queryRemindLater();
        remindLaterPopupDialog.setRemindLater(remindLaterList, remindLater);
        remindLaterPopupDialog.setClickAction();

        remindLaterPopupDialog.setOnPopUpDialogButtonClickListener(new RemindLaterPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void onValueChanged(int oldVal, int newVal) {
                // Picker values are taken as 1-based: newVal 1 selects remindLaterList[0] (15
                // seconds), and newVal 7 selects the last entry.
                tempRemindLater = remindLaterList[newVal - 1];
            }

            @Override
            public void configButtonClick() {
                remindLaterPopupDialog.dismiss();

                // If the picker was never moved and nothing was stored, the pending value is still
                // empty, so the first choice is saved instead.
                if (tempRemindLater.equals("")) {
                    tempRemindLater = remindLaterList[0];
                }

                remindLater = tempRemindLater;
                loadRemindLater();
                showToast("设置成功");

                if (isRingTone) {
                    Log.i("温柔体贴", "报警铃声");
                    isRingTone = false;
                    // A player that exists but is not playing is left as it is and keeps its
                    // reference.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        Log.i("温柔体贴", "mediaPlayer 不为空且正在播放");
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    Date data = new Date();
                    // Seconds since the epoch; updateRemindLaterPre writes only this value.
                    long timestamp = System.currentTimeMillis() / 1000;
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String time = simpleDateFormat.format(data);
                    updateRemindLaterPre(data, timestamp, time, 0);

                }
            }
        });
        remindLaterPopupDialog.show();
    }

    private void queryRemindLater() {
        // 查询当前用户的稍后提醒设置
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLater where phone_number = ?", new String[]{phoneNumber});
        // Only the first matching row is read; with none, the values reset by the caller stay.
        if (cursor.moveToFirst()) {
            tempRemindLater = cursor.getString(cursor.getColumnIndex("remind_later"));
            remindLater = tempRemindLater;
        }
        cursor.close();
    }

    private void loadRemindLater() { //保存或更新稍后提醒设置
        Date data = new Date();
        long timestamp = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(data);

        // 查询数据库中是否已有该用户的记录
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLater where phone_number = ?", new String[]{phoneNumber});
        // Inserts when the cursor found no row for phoneNumber and updates when it found one.
        if (!cursor.moveToFirst()) {
            saveRemindLater(data, timestamp, time, 0);// 不存在则新增
        }
        if (cursor.moveToFirst()) {
            updateRemindLater(data, timestamp, time, 0);// 已存在则更新
        }
        cursor.close();
    }

    /**
     * 保存稍后提醒设置到表RemindLater
     */
    private void saveRemindLater(Date date, long timestamp, String currTime, double exception) {
        // 1.保存数据到数据库
        ContentValues cv = new ContentValues();
        cv.put("phone_number", phoneNumber);
        // The row holds only the phone number and the chosen delay text, such as 15秒.
        cv.put("remind_later", remindLater);

        iDBUtils.insert("RemindLater", null, cv);
    }

    /**
     * 更新表RemindLater中的稍后提醒设置
     */
    private void updateRemindLater(Date date, long timestamp, String currTime, double exception) {
        // 1.更新数据到数据库
        ContentValues cv = new ContentValues();
        cv.put("remind_later", remindLater);

        String sql = "phone_number = ?";
        String[] types = {phoneNumber};
        // Changes every row whose phone_number matches.
        iDBUtils.update("RemindLater", cv, sql, types);

    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }


    /**
     * 更新在稍后提醒点击时获取的时间点
     */
    private void updateRemindLaterPre(Date date, long timestamp, String currTime, double exception) {
        // 1.更新数据到数据库
        ContentValues cv = new ContentValues();
        cv.put("pre", timestamp);

        String sql = "phone_number = ?";
        String[] types = {phoneNumber};
        // update returns the number of rows changed, and only exactly one is logged as success, so
        // a missing row or duplicate rows for the number log as failure.
        int resultFlag = iDBUtils.update("RemindLaterPre", cv, sql, types);
        if (resultFlag == 1) {
            Log.i("温柔体贴", "RemindLaterPre（表）更新成功");
        } else {
            Log.i("温柔体贴", "RemindLaterPre（表）更新失败");
        }
    }

}
