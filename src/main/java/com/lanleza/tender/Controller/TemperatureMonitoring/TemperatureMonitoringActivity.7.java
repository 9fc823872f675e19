package com.lanleza.tender.Controller.TemperatureMonitoring;
import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Scan.ScanActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 温柔体贴
 * TemperatureMonitoringActivity
 * 监控页面
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    private IApplication iApplication;

    /**
     * 数据库工具类
     */
    private DBUtils iDBUtils;

    /**
     * 搜索设备的弹框
     */
    private SearchDevicePopupDialog searchDevicePopupDialog;

    private String uuid__ = "";

    private String mac__ = "";

    private String number__ = "";

    /*
    弹框显示列表的
     */
    private List<SearchDevicePopupItemData> items__ = new ArrayList<>();

    private BleDevice bleDevice__;

    /**
     * 断开连接的来源
     */
    private int disconnectFrom = 0;

    /**
     * 今天已经提醒过固件更新时置为 1
     */
    private int bluetoothServices = 0;

    /**
     * 请求服务使用的
     */
    private BSAccessHandler iBSAccessHandler;


    /**
     * 显示搜索设备的弹框
     */
    private void showSearchDevicePopup() {

        // The list and click handling are set up again every time the dialog is shown.
        searchDevicePopupDialog.setListView();
        searchDevicePopupDialog.setClickAction();
        searchDevicePopupDialog.setOnPopUpDialogButtonClickListener(new SearchDevicePopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void scanButtonClick() {

                // Camera permission is needed first, because scanning opens ScanActivity. The
                // location request is nested inside its grant callback.
                AndPermission.with(TemperatureMonitoringActivity.this)
                        .runtime()
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {

                                // On Q and above fine location is requested, and from M up to Q
                                // coarse location is requested. Below M there is no runtime
                                // request, and the same Bluetooth handling runs directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                    AndPermission.with(TemperatureMonitoringActivity.this)
                                            .runtime()
                                            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                                            .onGranted(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permissions) {

                                                    if (!BleManager.getInstance().isSupportBle()) {

                                                        showToast("不支持蓝牙");
                                                        return;
                                                    }
                                                    if (!BleManager.getInstance().isBlueEnable()) {

                                                        showToast("蓝牙未开启");
                                                        return;
                                                    }
                                                    Log.i("温柔体贴", "蓝牙已开启");

                                                    // A null bleDevice__ means no device has been picked
                                                    // from the list in this activity, so the scan screen
                                                    // opens.
                                                    if (bleDevice__ == null) {

                                                        Log.i("温柔体贴", "没有连接过");
                                                        disconnectFrom = 0;
                                                        searchDevicePopupDialog.dismiss();
                                                        // Set before starting ScanActivity so the result for
                                                        // request 103 can be recognised as coming from the
                                                        // search dialog.
                                                        iApplication.isScanBackBySearchDevice = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                        startActivityForResult(intent, 103);
                                                    } else {
                                                        Log.i("温柔体贴", "连接过");
                                                        // The connect states compared here are 0 for
                                                        // disconnected, 1 for connecting, 2 for connected
                                                        // and 3 for disconnecting, going by the log text of
                                                        // each branch. Only 0 allows a new scan.
                                                        if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {

                                                            Log.i("温柔体贴", "已经断开了");
                                                            disconnectFrom = 0;
                                                            searchDevicePopupDialog.dismiss();
                                                            iApplication.isScanBackBySearchDevice = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                            startActivityForResult(intent, 103);
                                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {
                                                            Log.i("温柔体贴", "连接中...");
                                                            showToast("连接中，请稍等...");
                                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {
                                                            Log.i("温柔体贴", "已连接");
                                                            // disconnectFrom records where the disconnect came
                                                            // from. The value 4 marks a disconnect started from
                                                            // the scan button, and it is reset to 0 before a new
                                                            // scan.
                                                            disconnectFrom = 4;
                                                            showHud("断开中...");
                                                            // A connected device is disconnected instead of
                                                            // scanned. The user has to press the button again
                                                            // once the state reaches 0.
                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {
                                                            Log.i("温柔体贴", "断开中...");
                                                            showToast("断开中，请稍等...");
                                                        }
                                                    }
                                                }
                                            })
                                            .onDenied(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permissions) {

                                                    showToast("请先开启定位权限！");
                                                }
                                            })
                                            .start();
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                                    AndPermission.with(TemperatureMonitoringActivity.this)
                                            .runtime()
                                            .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                            .onGranted(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permissions) {

                                                    if (!BleManager.getInstance().isSupportBle()) {

                                                        showToast("不支持蓝牙");
                                                        return;
                                                    }
                                                    if (!BleManager.getInstance().isBlueEnable()) {

                                                        showToast("蓝牙未开启");
                                                        return;
                                                    }
                                                    Log.i("温柔体贴", "蓝牙已开启");

                                                    if (bleDevice__ == null) {

                                                        Log.i("温柔体贴", "没有连接过");

                                                        disconnectFrom = 0;
                                                        searchDevicePopupDialog.dismiss();
                                                        iApplication.isScanBackBySearchDevice = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                        startActivityForResult(intent, 103);
                                                    } else {
                                                        Log.i("温柔体贴", "连接过");
                                                        if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {

                                                            Log.i("温柔体贴", "已经断开了");

                                                            disconnectFrom = 0;
                                                            searchDevicePopupDialog.dismiss();
                                                            iApplication.isScanBackBySearchDevice = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                            startActivityForResult(intent, 103);
                                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {

                                                            Log.i("温柔体贴", "连接中...");
                                                            showToast("连接中，请稍等...");
                                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {

                                                            Log.i("温柔体贴", "已连接");

                                                            disconnectFrom = 4;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {

                                                            Log.i("温柔体贴", "断开中...");
                                                            showToast("断开中，请稍等...");
                                                        }
                                                    }
                                                }
                                            })
                                            .onDenied(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permissions) {

                                                    showToast("请先开启定位权限！");
                                                }
                                            })
                                            .start();
                                } else {
                                    Log.i("温柔体贴", "系统不高于 6.0");
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }

                                    if (!BleManager.getInstance().isBlueEnable()) {

                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴", "蓝牙已开启");

                                    if (bleDevice__ == null) {

                                        Log.i("温柔体贴", "没有连接过");

                                        disconnectFrom = 0;
                                        searchDevicePopupDialog.dismiss();
                                        iApplication.isScanBackBySearchDevice = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, 103);
                                    } else {
                                        Log.i("温柔体贴", "连接过");
                                        if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {

                                            Log.i("温柔体贴", "已经断开了");
                                            disconnectFrom = 0;
                                            searchDevicePopupDialog.dismiss();
                                            iApplication.isScanBackBySearchDevice = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, 103);
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {
                                            Log.i("温柔体贴", "连接中...");

                                            showToast("连接中，请稍等...");
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {
                                            Log.i("温柔体贴", "已连接");

                                            disconnectFrom = 4;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(bleDevice__);
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {
                                            Log.i("温柔体贴", "断开中...");

                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Log.i("温柔体贴", "onDenied");
                                showToast("请先开启相机权限");
                            }
                        })
                        .start();
            }

            @Override
            public void itemClick(int position) {

                // bleDevice__ is replaced before the old connection state is checked. A previously
                // connected device is not disconnected here.
                showHud("连接中...");
                // The position must be within items__, or get throws.
                SearchDevicePopupItemData data = items__.get(position);
                bleDevice__ = data.bleDevice;

                // The result of the connection arrives in bleGattCallback. uuid__ and mac__ are
                // set after connect() is called, so that callback must not run before this method
                // returns.
                BleManager.getInstance().connect(bleDevice__, bleGattCallback);
                uuid__ = data.uuid;
                mac__ = data.mac;
                // Takes everything after the first 8 characters of the mac as number__. A mac
                // shorter than 8 characters throws here, and this runs after connect() has already
                // been started.
                number__ = mac__.substring(8);
            }
        });
        searchDevicePopupDialog.show();
    }

    /**
     * 得到格式化了的 mac
     *
     * @param source 没有格式化的 mac
     * @return 格式化了的 mac
     */
    private String getMac(String source) {

        // Returns null for null or empty input, so callers must handle null as well as a string.
        if (TextUtils.isEmpty(source)) {

            return null;
        }
        String mac = "";
        String[] strings = new String[6];
        String temp = "";
        if (source.contains(":")) {

            // With colons present the result has them stripped, so "A1:B2:C3:D4:E5:F6" becomes
            // "A1B2C3D4E5F6". This branch removes separators while the other one adds them.
            mac = source.replace(":", "");
        } else {

            // Without colons the source must be at least 12 characters, or substring throws. Only
            // the first 12 are used, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
            for (int i = 0; i <= 5; i++) {

                temp = source.substring(2 * i, 2 * i + 2);
                strings[i] = temp;
            }
            for (int i = 0; i < strings.length; i++) {

                if (i == 0) {

                    mac = strings[i];
                } else {

                    mac = mac + ":" + strings[i];
                }
            }
        }
        return mac;
    }

    /**
     * 查找 ConnectedPeripheral 表
     */
    private void loadConnectedPeripheral() {

        Date currentDate = new Date();
        // Seconds since the epoch, not milliseconds, go into sorted_key.
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = simpleDateFormat.format(currentDate);

        // Matches on mac__ exactly as it was set in itemClick, so the stored mac must use the same
        // formatting every time.
        String sql = "select * from ConnectedPeripheral where mac = ?";
        String[] condition = new String[]{mac__};

        Cursor cursor = iDBUtils.rawQuery(sql, condition);
        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "ConnectedPeripheral 表无数据");
            saveConnectedPeripheral(currentDate, sortedKey, format, 0);
        }
        // This is checked again after the insert on purpose. The cursor was opened before
        // saveConnectedPeripheral ran, so the new row does not show in it, and only a row that
        // already existed leads to an update.
        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "ConnectedPeripheral 表有数据");
            updateConnectedPeripheral(currentDate, sortedKey, format, 0);
        }
        cursor.close();
    }

    /**
     * 插入 ConnectedPeripheral 表
     *
     * @param currentDate 当前日期
     * @param sortedKey   当前时间
     * @param format      格式化了的日期
     * @param setting     未使用
     */
    private void saveConnectedPeripheral(final Date currentDate, final long sortedKey, final String format, final double setting) {

        ContentValues values = new ContentValues();

        values.put("sorted_key", sortedKey);
        values.put("phone_number", iApplication.phoneNumber__);
        values.put("uuid", uuid__);
        values.put("mac", mac__);

        long result = iDBUtils.insert("ConnectedPeripheral", null, values);

        // insert returns -1 on failure. The failure is only logged and the flow goes on.
        if (result == -1) {
            //失败的情况
            Log.i("温柔体贴", "ConnectedPeripheral（表）插入失败");
        } else {
            Log.i("温柔体贴", "ConnectedPeripheral（表）插入成功");
        }
    }

    /**
     * 更新 ConnectedPeripheral（表）
     *
     * @param currentDate 当前日期
     * @param sortedKey   当前时间
     * @param format      格式化了的日期
     * @param setting     未使用
     */
    private void updateConnectedPeripheral(final Date currentDate, final long sortedKey, final String format, final double setting) {

        ContentValues values = new ContentValues();
        values.put("sorted_key", sortedKey);

        String whereClause = "mac = ?";
        String[] whereArgs = {mac__};
        int count = iDBUtils.update("ConnectedPeripheral", values, whereClause, whereArgs);

        // Any count other than 1 is logged as a failure, including several rows sharing the same
        // mac.
        if (count == 1) {
            Log.i("温柔体贴", "ConnectedPeripheral（表）更新成功");
        } else {
            Log.i("温柔体贴", "ConnectedPeripheral（表）更新失败");
        }
    }

    /**
     * 查找 FirmwareUpgrade 表
     */
    private void loadFirmwareUpgrade() {

        Date currentDate = new Date();
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = simpleDateFormat.format(currentDate);
        // Keeps only "yyyy-MM-dd" (10 characters) so that every check on the same calendar day
        // finds the same row. For example, "2000-01-02 03:04:05" becomes "2000-01-02".
        format = format.substring(0, 10);

        String tempSql = "select * from FirmwareUpgrade where date = ?";
        String[] tempCondition = new String[]{format};

        Cursor cursor = iDBUtils.rawQuery(tempSql, tempCondition);
        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "今天没有提醒过");
            // The row for today is inserted before the server check starts, so a failed or
            // cancelled check still counts as today's reminder.
            saveFirmwareUpgrade(currentDate, sortedKey, format, 0);

            //开始检查更新
            checkServer();
        }

        // The cursor was opened before saveFirmwareUpgrade ran, so one call takes only one of the
        // two paths. Either the update check runs, or loadGatt runs with bluetoothServices set to
        // 1.
        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "今天已经提醒过了，不处理！");
            // Setting this to 1 tells the code after loadGatt that today's firmware reminder is
            // already done.
            bluetoothServices = 1;
            loadGatt();
        }
        cursor.close();
    }

    /**
     * 插入 FirmwareUpgrade 表
     *
     * @param currentDate 当前日期
     * @param sortedKey   当前时间
     * @param format      格式化了的日期
     * @param setting     未使用
     */
    private void saveFirmwareUpgrade(final Date currentDate, final long sortedKey, final String format, final double setting) {

        String date = format;
        // The format passed in is already 10 characters long from loadFirmwareUpgrade. Cutting
        // again to 10 changes nothing, but it throws on anything shorter.
        date = date.substring(0, 10);
        ContentValues values = new ContentValues();
        values.put("phone_number", iApplication.phoneNumber__);
        values.put("date", date);
        long result = iDBUtils.insert("FirmwareUpgrade", null, values);

        if (result == -1) {
            //失败的情况
            Log.i("温柔体贴", "FirmwareUpgrade（表）插入失败");
        } else {
            Log.i("温柔体贴", "FirmwareUpgrade（表）插入成功");
        }
    }

    /**
     * 开始检查服务器有无更新
     */
    private void checkServer() {

        // The hud shown here is expected to be dismissed by the response handler, which is not
        // called from this class.
        showHud("正在检查更新...");
        firmware();
    }

    /**
     * 发送服务请求
     * (查找新固件)
     */
    private void firmware() {

        ISerializable iSerializable = new ISerializable();

        Map<String, Object> parameters = new HashMap<>();
        // The request sends only the stored JWT. The response comes back to iBSAccessHandler
        // through the Messenger.
        parameters.put("x_jwt", iApplication.x_jwt);

        // 3503 is the "what" code that identifies this firmware request when iBSAccessHandler
        // receives the reply.
        iSerializable.setWhat(3503);
        iSerializable.setHttpType(1000);
        iSerializable.setGetType(3);
        iSerializable.setMethod("/firmware");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // The package is set so the "service.accessService" action resolves only to this app's
        // service. Android requires an explicit intent for startService.
        intent.setPackage(getPackageName());

        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));

        startService(intent);
    }

}
