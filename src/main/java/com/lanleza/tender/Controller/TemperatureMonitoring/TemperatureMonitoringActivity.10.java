package com.lanleza.tender.Controller.TemperatureMonitoring;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.R;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

	private TemperatureMonitoringGridViewAdapter adapter;
	/**
	 * The adapter renders this list, so every change to it is followed by notifyDataSetChanged.
	 */
	private List<TemperatureMonitoringGridItemData> items = new ArrayList<TemperatureMonitoringGridItemData>();

	//纬度、经度
	private double latitude = 0;
	private double longitude = 0;

	//Application
	private IApplication iApplication;
	
	//DBUtils
	private DBUtils iDBUtils;
	
	//LowBatteryRingTone、HighTempRingTone、BluetoothDisconnectRingTone 的初始铃声（无设置时取第一项）
	private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<RingToneItemData>();
	private List<RingToneItemData> highTempOriginSrc = new ArrayList<RingToneItemData>();
	private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<RingToneItemData>();

	
	
	/**
	 * UploadStatusWarning（表）插入记录，插入成功后读取提醒
	 * @param date 当前时间
	 * @param sortedKey 时间戳（秒）
	 * @param lastUpdateTime 最后上报时间
	 * @param temperature 温度
	 */
	private void saveUploadStatusWarning(Date date, long sortedKey, String lastUpdateTime, double temperature) {
		// 触发时间取日期部分
		String triggerTime = lastUpdateTime.substring(0, 10);
		
		ContentValues cv = new ContentValues();

		//时间戳用来排序
		cv.put("sorted_key", sortedKey);
		
		// 手机号码
		cv.put("phone_number", iApplication.phoneNumber__);
		
		//最后上报时间
		cv.put("last_update_time", lastUpdateTime);

		// 纬度
		cv.put("lat", latitude + "");
		
		//经度
		cv.put("lng", longitude + "");

		//温度
		cv.put("temperature", temperature + "");
	
		//触发时间
		cv.put("trigger_time", triggerTime);

		// insert returns -1 on failure. Only a successful insert goes on to loadWarning.
		if (iDBUtils.insert("UploadStatusWarning", null, cv) == -1) {
			//认为插入失败
			Log.i("温柔体贴", "UploadStatusWarning（表）插入失败");
		} else {
			//认为插入成功，读取提醒
			Log.i("温柔体贴", "UploadStatusWarning（表）插入成功");
			loadWarning(date, sortedKey, lastUpdateTime, temperature, triggerTime);
		}
		
	}

	/**
	 * 根据稍后提醒时间获取对应时间（秒），无匹配时为900秒
	 * @param translation
	 * @return
	 */
	private long getSecByRemindLater(String translation) {
		boolean BBQ = translation.equals("BBQ");
		boolean _15second = translation.equals("15秒");
		boolean _5minute = translation.equals("5分钟");
		boolean _10minute = translation.equals("10分钟");
		boolean _15minute = translation.equals("15分钟");
		boolean _20minute = translation.equals("20分钟");
		boolean _30minute = translation.equals("30分钟");
		boolean _60minute = translation.equals("60分钟");
		
		// Any text not in the list falls back to 900 seconds, the same as "15分钟".
		long sec = 900;
		// "BBQ" and "15秒" both map to 15 seconds.
		if (BBQ || _15second) {
			sec = 15;
		} else if (_5minute) {
			sec = 300;
		} else if (_10minute) {
			sec = 600;
		} else if (_15minute) {
			sec = 900;
		} else if (_20minute) {
			sec = 1200;
		} else if (_30minute) {
			sec = 1800;
		} else if (_60minute) {
			sec = 3600;
		}
		return sec;
	}

	
	/**
	 * 根据温度的描述文字获取温度的一个double值
	 * @param description
	 * @return
	 */
	private double getActualByDescription(String description) {
		// An unrecognised description returns 0.
		double ac = 0;
		if (description.equals("37.0°C")) {
			ac = 37.0;
		} else if (description.equals("37.5°C")) {
			ac = 37.5;
		} else if (description.equals("38.0°C")) {
			ac = 38.0;
		} else if (description.equals("38.5°C")) {
			ac = 38.5;
		} else if (description.equals("39.0°C")) {
			ac = 39.0;
		} else if (description.equals("39.5°C")) {
			ac = 39.5;
		} else if (description.equals("40.0°C")) {
			ac = 40.0;
		}
		return ac;
	}
	
	
	/**
	 * 从 LowBatteryRingTonePre 中读取上次提醒时间，判断是否提醒
	 */
	private void loadLowBatteryRingTonePre() {
		// nowSec and lastUpdateTime both come from the same moment, so the stored time and the
		// formatted text agree to the second.
		Date date = new Date();
		// 当前时间的秒数
		long nowSec = (long) (System.currentTimeMillis() / 1000);		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastUpdateTime = sdf.format(date);
		
		Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTonePre where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber__
		});
		//判断无记录（第一次）的情况
		if (cursor.moveToFirst() == false) {
			saveLowBatteryRingTonePre(date, nowSec, lastUpdateTime, 0);
			loadLowBatteryRingTone();
		}
		
		// The tone replays only when at least 900 seconds have passed since "pre". At exactly 900
		// seconds it does replay, because the check is >=.
		if (cursor.moveToFirst() != false) {
			//判断时间间隔
			if (nowSec - cursor.getLong(cursor.getColumnIndex("pre")) >= getSecByRemindLater("15分钟")) {
				//更新提醒时间，提醒
				Log.i("温柔体贴", "到了呢");
				// "pre" is moved to now before playing, so the next reminder is measured from this
				// one.
				updateLowBatteryRingTonePre(date, nowSec, lastUpdateTime, 0);
				loadLowBatteryRingTone();
			}
		}

		cursor.close();
	}
	
	/**
	 * 向 LowBatteryRingTonePre 插入提醒时间
	 * @param date
	 * @param nowSec
	 * @param lastUpdateTime
	 * @param temperature
	 */
	private void saveLowBatteryRingTonePre(Date date, long nowSec,
			String lastUpdateTime, double temperature) {
		ContentValues cv = new ContentValues();
		// 手机号码
		cv.put("phone_number", iApplication.phoneNumber__);
		// 当前时间的秒数
		cv.put("pre", nowSec);
		
		if (iDBUtils.insert("LowBatteryRingTonePre", null, cv) == -1) {
			//认为插入失败
			Log.i("温柔体贴", "LowBatteryRingTonePre（表）插入失败");
		} else {
			//认为插入成功
			Log.i("温柔体贴", "LowBatteryRingTonePre（表）插入成功");
		}
	}
	

	private void updateLowBatteryRingTonePre(Date date, long nowSec,
			String lastUpdateTime, double temperature) {
		ContentValues cv = new ContentValues();
		// 当前时间的秒数
		cv.put("pre", nowSec);
		// The row is matched by phone number only.
		String whereClause = "phone_number = ?";
		String[] whereArgs = new String[] {
				iApplication.phoneNumber__ 
		};

		int count = iDBUtils.update("LowBatteryRingTonePre", cv, whereClause, whereArgs);
		// Success is logged only when exactly one row changed. Zero or several matching rows are
		// both logged as a failure.
		if (count == 1) {
			Log.i("温柔体贴", "LowBatteryRingTonePre（表）更新成功");
		} else {
			Log.i("温柔体贴", "LowBatteryRingTonePre（表）更新失败");
		}
	}
	

	/**
	 * 从 LowBatteryRingTone（本地低电量铃声）中读取数据。选择播放
	 */
	private void loadLowBatteryRingTone() {
		// A row here means the user picked a tone. Without a row, the first entry of
		// lowBatteryOriginSrc is used, and that list must not be empty.
		Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber__
		});
		
		//0-无设置时
		if (cursor.moveToFirst() == false) {
			//使用初始值
			playerInitialize(lowBatteryOriginSrc.get(0).resourceId, false);
		}
		
		//1-有设置时播放所选铃声
		if (cursor.moveToFirst()) {
			playerInitialize(getLowBatteryResourceIdBydisplayName(cursor.getString(cursor.getColumnIndex("display_name"))), false);
		}
		cursor.close();
	}

	/**
	 * 根据文字描述获取低电量铃声的资源id
	 * @param displayName
	 */
	private int getLowBatteryResourceIdBydisplayName(String displayName) {
		// Any name other than "铃声一", "铃声二" or "铃声三" falls back to the man tone.
		int resourceId = R.raw.low_battery_ring_tone_man;
		boolean man = displayName.equals("铃声一");
		if (man) {
			resourceId = R.raw.low_battery_ring_tone_man;
		} else {
			boolean woman = displayName.equals("铃声二");
			if (woman) {
				resourceId = R.raw.low_battery_ring_tone_women;
			} else {
				boolean boy = displayName.equals("铃声三");
				if (boy) {
					resourceId = R.raw.low_battery_ring_tone_boy;
				}
			}
		}
		return resourceId;
	}
	/**
	 * 从 HighTempRingTone（本地高温铃声）中读取数据。选择播放
	 */
	private void loadHighTempRingTone() {
		// The high-temperature tone is the only one played with looping on. It keeps sounding
		// until another tone replaces it or the player is stopped elsewhere.
		Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber__
		});
		//0-无设置时
		if (cursor.moveToFirst() == false) {
			//使用初始值
			playerInitialize(highTempOriginSrc.get(0).resourceId, true);
		}
		
		//1-有设置时播放所选铃声
		if (cursor.moveToFirst()) {
			playerInitialize(getHighTempResourceIdBydisplayName(cursor.getString(cursor.getColumnIndex("display_name"))), true);
		}
		cursor.close();
	}

	/**
	 * 根据文字描述获取高温铃声的资源id
	 * @param displayName
	 */
	private int getHighTempResourceIdBydisplayName(String displayName) {
		// Unknown names fall back to the man tone.
		int resourceId = R.raw.high_temp_ring_tone_man;
		boolean man = displayName.equals("铃声一");
		if (man) {
			resourceId = R.raw.high_temp_ring_tone_man;
		} else {
			boolean woman = displayName.equals("铃声二");
			if (woman) {
				resourceId = R.raw.high_temp_ring_tone_woman;
			} else {
				boolean boy = displayName.equals("铃声三");
				if (boy) {
					resourceId = R.raw.high_temp_ring_tone_boy;
				}
			}
		}
		return resourceId;
	}
	
	
	/**
	 * 从 BluetoothDisconnectRingTone（本地蓝牙断开铃声）中读取数据。选择播放
	 */
	private void loadBluetoothDisconnectRingTone() {
		// As with the other tones, the first entry of bluetoothDisconnectOriginSrc is the default
		// when no row exists.
		Cursor cursor = iDBUtils.rawQuery("select * from BluetoothDisconnectRingTone where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber__
		});		
		// 0-无设置时
		if (cursor.moveToFirst() == false) {
			Log.i("温柔体贴", "BluetoothDisconnectRingTone 表无数据");
			// 使用初始值
			playerInitialize(bluetoothDisconnectOriginSrc.get(0).resourceId, false);
		}

		// 1-有设置时
		if (cursor.moveToFirst()) {
			Log.i("温柔体贴", "BluetoothDisconnectRingTone 表有数据");
			// 播放所选铃声
			playerInitialize(getBluetoothDissconnectResourceIdBydisplayName(cursor.getString(cursor.getColumnIndex("display_name"))), false);
		}
		cursor.close();
	}
	
	/**
	 * 根据文字描述获取蓝牙断开铃声的资源id
	 * @param displayName
	 */
	private int getBluetoothDissconnectResourceIdBydisplayName(String displayName) {
		// Unknown names fall back to the man tone.
		int resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
		boolean man = displayName.equals("铃声一");
		if (man) {
			resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
		} else {
			boolean woman = displayName.equals("铃声二");
			if (woman) {
				resourceId = R.raw.bluetooth_disconnect_ring_tone_woman;
			} else {
				boolean boy = displayName.equals("铃声三");
				if (boy) {
					resourceId = R.raw.bluetooth_disconnect_ring_tone_boy;
				}
			}
		}
		return resourceId;
	}
	
	/**********************************************MediaPlayer用到的一些方法*******************************************/
	/**
	 * Application中的全局 mediaPlayer 播放铃声初始化
	 */
	private void playerInitialize(int resourceId, boolean looping) {
		
		// A single MediaPlayer kept on the application object is shared. Starting any tone
		// replaces whatever that field held.
		if (iApplication.mediaPlayer == null) {
			Log.i("温柔体贴", "mediaPlayer 为空");
		}
		
		//播放铃声之前先终止正在播放的(调用pause()、stop()和release()三个方法)
		if (iApplication.mediaPlayer != null) {
			
			// The old player is released only while it is playing. A paused or finished player is
			// simply overwritten by the new one below.
			if (iApplication.mediaPlayer.isPlaying()) {
				Log.i("温柔体贴", "mediaPlayer 不为空且正在播放");
				iApplication.mediaPlayer.pause();
				iApplication.mediaPlayer.stop();
				iApplication.mediaPlayer.release();
				iApplication.mediaPlayer = null;
			}
		}
		
		// MediaPlayer.create returns null if the resource cannot be prepared. In that case the
		// setLooping call on the next line throws.
		iApplication.mediaPlayer = MediaPlayer.create(this, resourceId);
		
		//设置循环
		iApplication.mediaPlayer.setLooping(looping);
		// The player is created already prepared, so start can be called directly with no separate
		// prepare step.
		iApplication.mediaPlayer.start();
	}
	
	
	/**
	 * 从 UploadStatus（本地最近上报）中读取数据。然后刷新显示。
	 * 
	 * 网格共7项，前面用空数据补齐，其后按时间从旧到新排列，最后一项为当前记录。
	 */
	private void loadRecently() {
		// Rows come back newest first, so each branch below reads positions from the highest down
		// to 0. This fills the grid from oldest to newest and leaves position 0, the newest row,
		// in the last slot.
		Cursor cursor = iDBUtils.rawQuery("select * from UploadStatus order by sorted_key desc", null);
		//1-无记录时全部显示空数据
		if (cursor.moveToFirst() == false) {
			// With no rows the grid still gets exactly 7 placeholder items. The adapter always
			// sees seven cells.
			items.clear();
			for (int i = 0; i < 7; i++) {
				TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
				// A placeholder has tempStatus 0, temp -999 and time "-". These values mark a cell
				// that has no reading.
				data.tempStatus = 0;
				data.temp = -999;
				data.isCurr = false;
				data.time = "-";
				items.add(data);
			}
			adapter.notifyDataSetChanged();
		} 
		//2-有记录时按记录数处理显示
		if (cursor.moveToFirst()) {
			// Each count from 1 to 6 pads with (7 - count) placeholders first. For example, 3 rows
			// give 4 placeholders followed by positions 2, 1, 0.
			if (cursor.getCount() == 1) {
				items.clear();
				for (int i = 0; i < 6; i++) {
					TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
					data.tempStatus = 0;
					data.temp = -999;
					data.isCurr = false;
					data.time = "-";
					items.add(data);
				}
				cursor.moveToPosition(0);
				// The temperature column is stored as text (see saveUploadStatusWarning) and
				// parsed back here. A non-numeric value throws NumberFormatException.
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			} else if (cursor.getCount() == 2) {
				items.clear();
				for (int i = 0; i < 5; i++) {
					TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
					data.tempStatus = 0;
					data.temp = -999;
					data.isCurr = false;
					data.time = "-";
					items.add(data);
				}
				cursor.moveToPosition(1);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(0);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			} else if (cursor.getCount() == 3) {
				items.clear();
				for (int i = 0; i < 4; i++) {
					TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
					data.tempStatus = 0;
					data.temp = -999;
					data.isCurr = false;
					data.time = "-";
					items.add(data);
				}
				cursor.moveToPosition(2);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(1);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(0);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			} else if (cursor.getCount() == 4) {
				items.clear();
				for (int i = 0; i < 3; i++) {
					TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
					data.tempStatus = 0;
					data.temp = -999;
					data.isCurr = false;
					data.time = "-";
					items.add(data);
				}
				cursor.moveToPosition(3);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(2);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(1);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(0);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			} else if (cursor.getCount() == 5) {
				items.clear();
				for (int i = 0; i < 2; i++) {
					TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
					data.tempStatus = 0;
					data.temp = -999;
					data.isCurr = false;
					data.time = "-";
					items.add(data);
				}
				cursor.moveToPosition(4);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(3);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(2);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(1);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(0);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			} else if (cursor.getCount() == 6) {
				items.clear();
				TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
				data.tempStatus = 0;
				data.temp = -999;
				data.isCurr = false;
				data.time = "-";
				items.add(data);
				cursor.moveToPosition(5);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(4);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(3);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(2);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(1);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(0);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			} else{
				// Seven or more rows show only the newest seven, positions 6 down to 0. Older rows
				// stay in the table but are not displayed.
				items.clear();
				cursor.moveToPosition(6);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(5);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(4);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(3);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(2);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(1);
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), false, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				cursor.moveToPosition(0);
				// Only the row at position 0 is marked isCurr, so exactly one cell is flagged as
				// current.
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			}
		}
		cursor.close();
	}
	

	/**
	 * 方便数据填充
	 * @param temp
	 * @param isCurr
	 * @param lastUpdateTime
	 * @return
	 */
	private TemperatureMonitoringGridItemData getDataBy(double temp,
			boolean isCurr, String lastUpdateTime) {
		// tempStatus stays 0 when none of the ranges match, which happens for NaN.
		TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
		if (temp < 36) {
			data.tempStatus = 1;
		}
		// Both bounds are inclusive. 36.0 and 37.0 give status 2, while 37.01 gives 3 and 35.99
		// gives 1.
		if (temp >= 36 && temp <= 37) {
			data.tempStatus = 2;
		}
		if (temp > 37) {
			data.tempStatus = 3;
		}
		data.temp = temp;
		data.isCurr = isCurr;
		// This expects the "yyyy-MM-dd HH:mm:ss" layout. Characters 11 to 15 are the "HH:mm" part,
		// so "...-05 14:30:00" shows "14:30". A string shorter than 16 characters throws.
		data.time = lastUpdateTime.substring(11, 16);
		
		return data;
	}
	
}
