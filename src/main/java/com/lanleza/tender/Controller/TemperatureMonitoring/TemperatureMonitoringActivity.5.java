package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.HighTempPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.RemindLaterPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.TempWarningPopupDialog;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener{
	private IApplication iApplication;
	private DBUtils iDBUtils;
    
	// 温度预警弹窗对话框
	private TempWarningPopupDialog tempWarningPopupDialog;
	
	// 生理报警弹窗对话框
	private HighTempPopupDialog highTempPopupDialog;
	
	// 稍后提醒弹窗对话框
	private RemindLaterPopupDialog remindLaterPopupDialog;
	
	// 温度预警列表
	private String[] tempWarningList = {"37.0°C", "37.5°C", "38.0°C", "38.5°C", "39.0°C", "39.5°C", "40.0°C"};
	
	// 温度预警温度
	private String tempWarningTemp;
	
	// 温度预警
	private String warningTemp;
	
	// 稍后提醒列表
	private String[] remindLaterList = {"15秒", "5分钟", "10分钟", "15分钟", "20分钟", "30分钟", "60分钟"};
	
	// 稍后提醒
	private String tempRemindLater;
	
	// 稍后提醒
	private String remindLater;

	/**
     * 显示温度预警弹窗
     */
	private void showTempWarningPopup() {
		// Reset before the query so a missing row leaves both values empty; otherwise a choice
		// from the previous opening would carry over.
		tempWarningTemp = "";
		warningTemp = tempWarningTemp;
		
		// 查询并加载温度预警
		queryTempWarning__();
		
		tempWarningPopupDialog.setTemp(tempWarningList, warningTemp);
		tempWarningPopupDialog.setClickAction();
		
		tempWarningPopupDialog.setOnPopUpDialogButtonClickListener(new TempWarningPopupDialog.OnPopUpDialogButtonClickListener() {
			@Override
			public void onValueChanged(int arg0, int arg1) {
				// arg1 is taken as 1-based into tempWarningList, so arg1 = 1 picks "37.0°C" and
				// arg1 = 7 picks "40.0°C"; a value of 0 or above 7 throws
				// ArrayIndexOutOfBoundsException.
				tempWarningTemp = tempWarningList[arg1 - 1];
			}
			
			@Override
			public void configButtonClick() {
				tempWarningPopupDialog.dismiss();
				// An empty string means no stored row and no wheel change since the popup opened,
				// so confirming saves the default tempWarningList[2], "38.0°C".
				if (tempWarningTemp.equals("")) {
					tempWarningTemp = tempWarningList[2];
				}
				// warningTemp is what saveTempWarning__ and updateTempWarning__ write, so it must
				// be set before loadTempWarning__.
				warningTemp = tempWarningTemp;
				// 加载并保存温度预警
				loadTempWarning__();
				
				showToast("设置成功");
			}
		});
		
		tempWarningPopupDialog.show();
	}

	/**
     * 查询温度预警
     */
	private void queryTempWarning__() {
		String sql = "select * from TempWarning where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber__};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		cursor.moveToFirst();
		
		if (cursor.moveToFirst()) {
			// Only the first matching row is read; the insert-or-update in loadTempWarning__ keeps
			// one row per phone number.
			tempWarningTemp = cursor.getString(cursor.getColumnIndex("warning_temp"));
			warningTemp = tempWarningTemp;
		}
		
		cursor.close();
	}

	/**
     * 加载并保存温度预警
     */
	private void loadTempWarning__() {
		Date date = new Date();
		long seconds = System.currentTimeMillis() / 1000;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

		String sql = "select * from TempWarning where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber__};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		
		// Insert when no row exists for this phone number, otherwise update it, so confirming
		// again does not add rows.
		if (!cursor.moveToFirst()) {
			saveTempWarning__(date, seconds, time, 0);
		}
		
		if (cursor.moveToFirst()) {
			updateTempWarning__(date, seconds, time, 0);
		}
		
		cursor.close();
	}

	/**
     * 第一次点击确定时保存温度预警
     */
	private void saveTempWarning__(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("phone_number", iApplication.phoneNumber__);
		// Stores the label string as shown, for example "38.5°C", not a number.
		values.put("warning_temp", warningTemp);
		
		iDBUtils.insert("TempWarning", null, values);
	}
	
	/**
     * 第二次及以后点击确定时更新温度预警
     */
	private void updateTempWarning__(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("warning_temp", warningTemp);
		
		String[] whereArgs = {iApplication.phoneNumber__};
		iDBUtils.update("TempWarning", values, "phone_number = ?", whereArgs);
	}
	
	/**
     * 显示生理报警弹窗
     */
	private void showHighTempPopup(double temp) {
		highTempPopupDialog.setTemp(temp);
		highTempPopupDialog.setClickAction();
		
		highTempPopupDialog.setOnPopUpDialogButtonClickListener(new HighTempPopupDialog.OnPopUpDialogButtonClickListener() {
			@Override
			public void remindLaterButtonClick() {
				// Closing the alarm popup before opening the remind-later popup keeps only one of
				// them on screen.
				highTempPopupDialog.dismiss();
				showRemindLaterPopup();
			}
		});
		
		highTempPopupDialog.show();
	}
	
	/**
     * 显示稍后提醒弹窗
     */
	private void showRemindLaterPopup() {
		// Reset before the query so a missing row leaves both values empty rather than reusing the
		// last pick.
		tempRemindLater = "";
		remindLater = tempRemindLater;
		
		// 查询并加载稍后提醒
		queryRemindLater__();
		
		remindLaterPopupDialog.setRemindLater(remindLaterList, remindLater);
		remindLaterPopupDialog.setClickAction();
		
		remindLaterPopupDialog.setOnPopUpDialogButtonClickListener(new RemindLaterPopupDialog.OnPopUpDialogButtonClickListener() {
			@Override
			public void onValueChanged(int arg0, int arg1) {
				// Same 1-based mapping as the warning list: arg1 = 1 gives "15秒" and arg1 = 7
				// gives "60分钟".
				tempRemindLater = remindLaterList[arg1 - 1];
			}
			
			@Override
			public void configButtonClick() {
				remindLaterPopupDialog.dismiss();
				// With nothing stored and nothing picked, the default is the first entry, "15秒".
				if (tempRemindLater.equals("")) {
					tempRemindLater = remindLaterList[0];
				}
				// remindLater must hold the choice before loadRemindLater__, which persists it.
				remindLater = tempRemindLater;
				// 加载并保存稍后提醒
				loadRemindLater__();
				
				showToast("设置成功");
				
				if (iApplication.isRingTone) {
					Log.i("温柔体贴", "报警铃声");
					// Clearing the flag first keeps a later confirm from handling the ring tone
					// again.
					iApplication.isRingTone = false;
					
					// Released and nulled only while playing; a paused or stopped player is left
					// as it is.
					if (iApplication.mediaPlayer != null && iApplication.mediaPlayer.isPlaying()) {
						Log.i("温柔体贴", "mediaPlayer 不为空且正在播放");
						iApplication.mediaPlayer.pause();
						iApplication.mediaPlayer.stop();
						iApplication.mediaPlayer.release();
						iApplication.mediaPlayer = null;
					}
					
					Date date = new Date();
					long seconds = System.currentTimeMillis() / 1000;
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
					
					updateRemindLaterPre(date, seconds, time, 0);
				}
			}
		});
		
		remindLaterPopupDialog.show();
	}
	
	/**
     * 查询稍后提醒
     */
	private void queryRemindLater__() {
		String sql = "select * from RemindLater where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber__};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		cursor.moveToFirst();
		
		if (cursor.moveToFirst()) {
			tempRemindLater = cursor.getString(cursor.getColumnIndex("remind_later"));
			remindLater = tempRemindLater;
		}
		
		cursor.close();
	}

	/**
     * 加载并保存稍后提醒
     */
	private void loadRemindLater__() {
		Date date = new Date();
		long seconds = System.currentTimeMillis() / 1000;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

		String sql = "select * from RemindLater where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber__};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		
		// Insert on the first confirm and update afterwards, keeping one RemindLater row per phone
		// number.
		if (!cursor.moveToFirst()) {
			saveRemindLater__(date, seconds, time, 0);
		}
		
		if (cursor.moveToFirst()) {
			updateRemindLater__(date, seconds, time, 0);
		}
		
		cursor.close();
	}

	/**
     * 第一次点击确定时保存稍后提醒
     */
	private void saveRemindLater__(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("phone_number", iApplication.phoneNumber__);
		// Stores the label text such as "5分钟", not a duration in seconds.
		values.put("remind_later", remindLater);
		
		iDBUtils.insert("RemindLater", null, values);
	}
	
	/**
     * 第二次及以后点击确定时更新稍后提醒
     */
	private void updateRemindLater__(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("remind_later", remindLater);
		
		String[] whereArgs = {iApplication.phoneNumber__};
		iDBUtils.update("RemindLater", values, "phone_number = ?", whereArgs);
	}
}
