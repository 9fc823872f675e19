package com.lanleza.tender.Controller.TemperatureMonitoring;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.DBUtils.DBUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    private Date date__;
    private String dateStr__ = "";
    private long currentTimeMillis__ = 0L;
    private double temperature__ = 0.0;

    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;

    private double highTemp__ = 0.0;

    private double latitude = 0;


    private double longitude = 0;

    private String localPath = "";
    private byte[] localData = null;
    private int bluetoothServices = 0;
    private boolean isStartWriteTo = false;
    private int currPackage = 0;
    private int packageSize = 16;
    private int totalPackages = 0;

    private class FileUtils {
        private String path = Environment.getExternalStorageDirectory().toString() + "/temperature";

        public FileUtils() {
            File file = new File(path);
            if (!file.exists()) {
                Log.i("温柔体贴", "创建文件夹 " + path);
                file.mkdirs();
            }
        }

        public File createFile(String fileName) {
            return new File(path, fileName);
        }
    }

    private String rawPath = "";

    private void downloadFirmware() {
        String fileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".bin";
        download(rawPath, fileName);
    }

    private void download(String path, String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestProperty("Charset", "UTF-8");
                    urlConnection.setRequestMethod("GET");
                    if (urlConnection.getResponseCode() == 200) {
                        Log.i("温柔体贴", "下载成功");
                        InputStream inputStream = urlConnection.getInputStream();
                        FileOutputStream fileOutputStream = null;
                        if (inputStream != null) {
                            FileUtils fileUtils = new FileUtils();
                            fileOutputStream = new FileOutputStream(fileUtils.createFile(fileName));
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            Log.i("温柔体贴", "写入成功");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showHud("固件升级中...");
                                }
                            });

                            localPath = Environment.getExternalStorageDirectory().toString() + "/temperature/" + fileName;
                            Log.i("温柔体贴", "localPath " + localPath);
                            // Split the downloaded firmware into packages for writing over GATT
                            localData = file2Bytes(new File(localPath));
                            Log.i("温柔体贴", "localData.lendth " + localData.length);
                            isStartWriteTo = false;
                            currPackage = 0;
                            packageSize = 16;
                            totalPackages = localData.length / packageSize;
                            Log.i("温柔体贴", "总包数 " + totalPackages);
                            bluetoothServices = 3;
                            loadGatt();
                        } else {
                            Log.i("温柔体贴", "写入失败");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showToast("写入失败");
                                }
                            });
                            bluetoothServices = 1;
                            loadGatt();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("温柔体贴", "下载失败");


                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideHud();
                            showToast("固件下载失败");
                        }
                    });
                    bluetoothServices = 1;
                    loadGatt();
                }
            }
        }).start();
    }


    private byte[] file2Bytes(File file) {
        // 开辟一个1024大小的缓冲区
        byte[] buff = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            int len = 0;
            while ((len = fis.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            fis.close();
            bos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    private void firmwareUpgradeLog(int status, String version, String log) {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        parameters.put("status", status);
        parameters.put("version", version);
        parameters.put("log", log);
        iSerializable.setWhat(4504);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(4);
        iSerializable.setMethod("/firmware/upgrade_log");
        iSerializable.setParameters(parameters);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(this.iBSAccessHandler));
        startService(intent);
    }

    private void loadUploadStatusPre(double temperature) {
        Date outerDate = new Date();
        long outerCurrentTimeMillis = System.currentTimeMillis() / 1000;
        String outerFormattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(outerDate);

        Cursor mUploadStatusPreCursor = this.iDBUtils.rawQuery("select * from UploadStatusPre where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});
        if (!mUploadStatusPreCursor.moveToFirst()) {
            // 存数据库
            saveUploadStatusPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
            saveUploadStatus(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
            // 向服务器上报信息
            uploadStatus(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
        }
        if (mUploadStatusPreCursor.moveToFirst()) {
            long pre = mUploadStatusPreCursor.getLong(mUploadStatusPreCursor.getColumnIndex("pre"));
            long temp = outerCurrentTimeMillis - pre;
            if (temp > 60) {
                Log.i("温柔体贴", "大于1分钟，存数据库&普通上报");
                // 存数据库
                updateUploadStatusPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                saveUploadStatus(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                // 向服务器上报信息
                uploadStatus(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
            }
        }
        mUploadStatusPreCursor.close();
    }

    private void saveUploadStatusPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number", this.iApplication.phoneNumber__);
        contentValues.put("pre", currentTimeMillis);
        long result = this.iDBUtils.insert("UploadStatusPre", null, contentValues);
        if (result == -1) {
            Log.i("温柔体贴", "UploadStatusPre（表）插入失败");
        } else {
            Log.i("温柔体贴", "UploadStatusPre（表）插入成功");
        }
    }

    private void updateUploadStatusPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre", currentTimeMillis);
        String where = "phone_number = ?";
        String[] args = {iApplication.phoneNumber__};
        int result = this.iDBUtils.update("UploadStatusPre", contentValues, where, args);
        if (result == 1) {
            Log.i("温柔体贴", "UploadStatusPre（表）更新成功");
        } else {
            Log.i("温柔体贴", "UploadStatusPre（表）更新失败");
        }
    }

    private void saveUploadStatus(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key", currentTimeMillis);
        contentValues.put("phone_number", this.iApplication.phoneNumber__);
        contentValues.put("last_update_time", dateStr);
        contentValues.put("lat", String.valueOf(latitude));
        contentValues.put("lng", String.valueOf(longitude));
        contentValues.put("temperature", String.valueOf(temperature));
        boolean result = this.iDBUtils.insert("UploadStatus", null, contentValues) == -1;
        if (result) {
            Log.i("温柔体贴", "UploadStatus（表）插入失败");
        } else {
            Log.i("温柔体贴", "UploadStatus（表）插入成功");
            loadRecently();
        }

    }

    private void uploadStatus(Date date_, long currentTimeMillis_, String dateStr_, double temperature_) {
        this.date__ = date_;
        this.currentTimeMillis__ = currentTimeMillis_;
        this.dateStr__ = dateStr_;
        this.temperature__ = temperature_;

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        parameters.put("lastUpdateTime", dateStr_);
        parameters.put("lat", latitude);
        parameters.put("lng", longitude);
        parameters.put("temperature", temperature_);

        iSerializable.setWhat(4501);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(1);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(parameters);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(this.iBSAccessHandler));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("温柔体贴", "@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("温柔体贴", "@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void uploadStatusByFailure(Date date_, long currentTimeMillis_, String dateStr_, double temperature_) {

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        parameters.put("lastUpdateTime", dateStr__);
        parameters.put("lat", latitude);
        parameters.put("lng", longitude);
        parameters.put("temperature", temperature__);

        iSerializable.setWhat(4505);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(5);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(parameters);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("温柔体贴", "@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("温柔体贴", "@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void loadTempWarning(double temperature) {
        Date outerDate = new Date();
        long outerCurrentTimeMillis = System.currentTimeMillis() / 1000;
        String outerFormattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(outerDate);

        Cursor cursor = this.iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});
        if (!cursor.moveToFirst() && temperature >= 38) {
            loadRemindLaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
        }
        if (cursor.moveToFirst()) {
            String warning_temp = cursor.getString(cursor.getColumnIndex("warning_temp"));
            double actual = getActualByDescription(warning_temp);
            if (temperature >= actual) {
                loadRemindLaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
            }
        }
        cursor.close();
    }

    private void loadRemindLaterPre(Date outerDate, long outerCurrentTimeMillis, String outerFormattedDate, double temperature) {
        Cursor mRemindLaterPreCursor = this.iDBUtils.rawQuery("select * from RemindLaterPre where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});

        if (!mRemindLaterPreCursor.moveToFirst()) {
            if (!this.iApplication.isBackground) {
                if (!this.iApplication.isRingTone) {
                    saveRemindlaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    uploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                    saveUploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    this.iApplication.isRingTone = true;
                    loadHighTempRingTone();
                    highTemp__ = temperature;
                    showHighTempPopup(temperature);
                }

            } else {
                if (!this.iApplication.isRingTone) {
                    saveRemindlaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    uploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                    saveUploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    this.iApplication.isRingTone = true;
                    loadHighTempRingTone();
                    this.iApplication.isTrigger = true;
                    this.iApplication.backTemp = temperature;

                }

            }
        }

        if (mRemindLaterPreCursor.moveToFirst()) {
            long preTime = mRemindLaterPreCursor.getLong(mRemindLaterPreCursor.getColumnIndex("pre"));
            loadRemindLater(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature, preTime);
        }
        mRemindLaterPreCursor.close();
    }

    private void saveRemindlaterPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number", this.iApplication.phoneNumber__);
        contentValues.put("pre", currentTimeMillis);
        long result = this.iDBUtils.insert("RemindLaterPre", null, contentValues);
        if (result == -1) {
            Log.i("温柔体贴", "RemindLaterPre（表）插入失败");
        } else {
            Log.i("温柔体贴", "RemindLaterPre（表）插入成功");
        }
    }

    private void updateRemindLaterPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre", currentTimeMillis);
        String whereClause = "phone_number = ?";
        String[] args = {iApplication.phoneNumber__};
        int result = this.iDBUtils.update("RemindLaterPre", contentValues, whereClause, args);
        if (result == 1) {
            Log.i("温柔体贴", "RemindLaterPre（表）更新成功");
        } else {
            Log.i("温柔体贴", "RemindLaterPre（表）更新失败");
        }
    }

    private void loadRemindLater(Date date, long currentTimeMillis, String dateStr, double temperature, long preTime) {

        Cursor mRemindLaterCursor = this.iDBUtils.rawQuery("select * from RemindLater where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});
        if (!mRemindLaterCursor.moveToFirst()) {
            if (currentTimeMillis - preTime >= getSecByRemindLater("15秒")) {
                if (!this.iApplication.isBackground) {
                    if (!this.iApplication.isRingTone) {
                        uploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        saveUploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        this.iApplication.isRingTone = true;
                        loadHighTempRingTone();

                        highTemp__ = temperature;
                        showHighTempPopup(temperature);

                    }
                } else {
                    if (!this.iApplication.isRingTone) {
                        uploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        saveUploadStatusWarning(date, currentTimeMillis, dateStr, temperature);

                        this.iApplication.isRingTone = true;
                        loadHighTempRingTone();
                        this.iApplication.isTrigger = true;
                        this.iApplication.backTemp = temperature;
                    }
                }
            }
        }
        if (mRemindLaterCursor.moveToFirst()) {
            int columnIndex = mRemindLaterCursor.getColumnIndexOrThrow("remind_later");
            String sec = mRemindLaterCursor.getString(columnIndex);
            if (currentTimeMillis - preTime >= getSecByRemindLater(sec)) {
                if (!this.iApplication.isBackground) {
                    if (!this.iApplication.isRingTone) {
                        uploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        saveUploadStatusWarning(date, currentTimeMillis, dateStr, temperature);

                        this.iApplication.isRingTone = true;
                        loadHighTempRingTone();

                        highTemp__ = temperature;
                        showHighTempPopup(temperature);

                    }
                } else {
                    if (!this.iApplication.isRingTone) {
                        uploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        saveUploadStatusWarning(date, currentTimeMillis, dateStr, temperature);

                        this.iApplication.isRingTone = true;
                        loadHighTempRingTone();

                        this.iApplication.isTrigger = true;
                        this.iApplication.backTemp = temperature;
                    }
                }


            }
        }
        mRemindLaterCursor.close();
    }

    private void uploadStatusWarning(Date date, long currentTimeMillis, String dateStr, double temperature) {

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        parameters.put("isAlarm", 1);
        parameters.put("lastUpdateTime", dateStr);
        parameters.put("lat", latitude);
        parameters.put("lng", longitude);
        parameters.put("temperature", temperature);

        iSerializable.setWhat(4502);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(2);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(parameters);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(this.iBSAccessHandler));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("温柔体贴", "@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("温柔体贴", "@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

}
