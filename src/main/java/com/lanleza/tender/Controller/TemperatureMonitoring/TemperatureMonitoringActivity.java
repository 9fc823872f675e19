package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.lanleza.tender.Constans.Constants;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.Login.LoginActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Scan.ScanActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.SettingActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.Utils.NetworkUtils.GetType;
import com.lanleza.tender.Utils.NetworkUtils.PostType;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.HighTempPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.RemindLaterPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.TempWarningPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualAllPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualFirstStepPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualSecondStepPopupDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * 实测数据页面
 * 温柔体贴
 * TemperatureMonitoringActivity
 * 监控页面
 * 温柔体贴 体温监测
 *
 * Screen for one connected temperature device: shows current and high readings, a grid of items,
 * the nav buttons, and the warning, manual and device-search popups. On load it reconnects over
 * Bluetooth LE to the most recently stored device.
 *
 * Screen that picks, connects and disconnects the monitored BLE device. Every path that scans or
 * opens ScanActivity first checks for a runtime permission, then that BLE is supported and that
 * Bluetooth is on.
 *
 * This activity drives the temperature-monitoring user guide dialogs. It also starts the device
 * search or the scan from the first guide step.
 *
 * Screen that drives one BLE thermometer through three phases chosen by bluetoothServices: reading
 * readings, checking the firmware version, and pushing a firmware image.
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to ScanActivity. onActivityResult switches on them to learn which entry
     * point opened the scanner, and so which scan-back flag on the application to clear and which
     * popup, if any, to reopen when the scan gives nothing usable.
     */
    public static final int REQUEST_CODE_BY_MONITOR_SCAN = 101;
    /**
     * Used when the scanner is opened from the first guide step; every failed result reopens that
     * step so the user can try again.
     */
    public static final int REQUEST_CODE_BY_FIRST_STEP_SCAN = 102;
    /**
     * Used when the scanner is opened from the device search popup; every failed result reopens
     * that popup.
     */
    public static final int REQUEST_CODE_BY_SEARCH_DEVICE_SCAN = 103;

    // region 各种弹窗
    // 温度预警弹窗对话框
    private TempWarningPopupDialog tempWarningPopupDialog;
    //高温 弹窗
    // 生理报警弹窗对话框
    private HighTempPopupDialog highTempPopupDialog;
    //稍后提醒 弹窗
    // 稍后提醒弹窗对话框
    private RemindLaterPopupDialog remindLaterPopupDialog;
    //使用方法-全文 弹窗
    private UserManualAllPopupDialog userManualAllPopupDialog;
    //使用方法-第一步 弹窗
    private UserManualFirstStepPopupDialog userManualFirstStepPopupDialog;
    //使用方法-第二步 弹窗
    private UserManualSecondStepPopupDialog userManualSecondStepPopupDialog;
    //搜索设备 弹窗
    /**
     * 搜索设备的弹框
     */
    private SearchDevicePopupDialog searchDevicePopupDialog;
    // endregion

    private GridView gridView;
    /**
     * Status, device name, current temperature and battery labels are all reset to the default
     * text by both onConnectFail and onDisConnected, so nothing from an earlier device stays
     * visible after a drop.
     */
    private TextView statustv, switchtv, deviceNametv, batteryPercentagetv, titletv, currTemptv, currTempBottomtv, highTemptv, userManualtv;
    /**
     * highTempiv gets either the normal or the high-temperature background from loadWarning,
     * depending on whether today has any warning rows.
     */
    private ImageView scaniv, highTempiv, userManualiv, backiv, settingiv;
    /**
     * setb is the button that opens the warning threshold picker through onClick.
     */
    private Button setb;
    /**
     * setNav inflates scanRel and settingRel into the right side of the nav bar and userManualRel
     * into the left side; scanRel and settingRel are click targets.
     */
    private RelativeLayout userManualRel, scanRel, backRel, settingRel;
    private LinearLayout left, right, userManualLin;
    /**
     * Spacer at the top whose height setNav sets to the system status bar height.
     */
    private View top;

    /**
     * 请求服务使用的
     */
    private BSAccessHandler iBSAccessHandler;
    //Application
    private IApplication iApplication;
    /**
     * One progress dialog is created in gConfiguration and reused by every showHud and hideHud
     * call in the activity, so a new showHud only changes its tips text.
     */
    private CustomProgressDialog m_pDialog;
    /**
     * Written by uploadStatus together with the other lastUpload fields; UploadStatusBR passes
     * them to uploadStatusByFailure when the server reports a failed normal upload.
     */
    private Date lastUploadDate;

    //适配器
    private TemperatureMonitoringGridViewAdapter adapter;
    /**
     * Backing list for the grid adapter. loadRecently clears it and refills it with exactly seven
     * entries, padded with placeholders, before notifying the adapter.
     */
    private List<TemperatureMonitoringGridItemData> items = new ArrayList<>();

    // 温度预警温度
    // 稍后提醒
    // 稍后提醒
    // 温度预警
    private String tempWarningTemp, remindLater, tempRemindLater, warningTemp;
    // 记录状态报警集合
    private List<Double> warningSrc = new ArrayList<>();
    /**
     * Choices for the warning threshold, from 37.0°C to 40.0°C in 0.5°C steps.
     */
    // 温度预警列表
    private String[] tempWarningList = new String[]{"37.0°C", "37.5°C", "38.0°C", "38.5°C", "39.0°C", "39.5°C", "40.0°C"};
    /**
     * Last temperature that opened the high-temperature popup; it is set only on the foreground
     * alarm paths, right before the popup is shown.
     */
    private double highTemp = 0.0;
    /**
     * Choices for the remind-later delay. The first is 15 seconds and the rest are minutes.
     */
    // 稍后提醒列表
    private String[] remindLaterList = new String[]{"15秒", "5分钟", "10分钟", "15分钟", "20分钟", "30分钟", "60分钟"};

    // 定义数据源
    /*
    弹框显示列表的
     */
    private List<SearchDevicePopupItemData> searchDeviceItems = new ArrayList<>();

    /**
     * Gatt handle from the last successful connect. loadGatt walks its services, so loadGatt can
     * only run after onConnectSuccess has stored it.
     */
    private BluetoothGatt gatt;
    /**
     * Null until a device has been chosen. Once set, its current connect state from BleManager
     * decides whether a tap starts a new search, waits, or disconnects.
     */
    //監測的設備
    private BleDevice monitoredDevice;
    /**
     * Taken from the launching intent's serializable extra in gConfiguration; it is null when the
     * intent carried none.
     */
    private ISerializable iSerializable;
    /**
     * 数据库工具类
     */
    //DBUtils
    private DBUtils iDBUtils;

    /**
     * Both firmware receivers are created and registered in onResume and unregistered in onPause,
     * so firmware replies are handled only while this screen is in the foreground.
     */
    private FirmwareUpgradeLogBR firmwareUpgradeLogBR;
    /**
     * Receives the firmware lookup result and, on success, starts the device information phase
     * that reads the device's own version.
     */
    private FirmwareBR firmwareBR;

    /**
     * The three upload receivers are registered in onCreate and unregistered in onDestroy, so
     * upload results are handled even while the screen is paused.
     */
    private UploadStatusBR uploadStatusBR;
    /**
     * Handles results for alarm uploads sent by uploadStatusWarning; it only logs and refreshes
     * the token.
     */
    private UploadStatusWarningBR uploadStatusWarningBR;
    /**
     * Handles results for the resend made by uploadStatusByFailure; it only logs, so it never
     * starts a further resend.
     */
    private UploadStatusByFailureBR uploadStatusByFailureBR;

    // 位置管理器
    private LocationManager locationManager;

    /**
     * Both stay 0.0 until the first location fix arrives through locationListener.
     */
    //纬度、经度
    private double latitude = 0.0;
    private double longitude = 0.0;

    //LowBatteryRingTone、HighTempRingTone、BluetoothDisconnectRingTone 的初始铃声（无设置时取第一项）
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    /**
     * Each list is filled with three fixed tones in gConfiguration. Index 0 is the fallback when
     * the user has saved no choice, so the lists must be built before any tone can play.
     */
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();
    //蓝牙断开铃声
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<>();

    /**
     * Reason code for the next disconnect. 0 means passive, which triggers a reconnect. 1 to 6
     * mean it was started by a known action and are handled once in onDisConnected.
     */
    // 断开蓝牙连接的来源标记
    /* 1: disconnect started from switchtv, 2: from scanRel, 0: otherwise */
    // 点击后的类型
    /**
     * 断开连接的来源
     */
    private int disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;

    /**
     * deviceUuid and deviceMac start empty. An empty pair means there is no known device to reconnect to
     * in onDisConnected.
     */
    private String deviceUuid = "", deviceMac = "", serverVersion = "", rawPath = "", localVersion = "", localPath = "";
    // 升级文件
    private byte[] localData = null;
    /**
     * 今天已经提醒过固件更新时置为 1
     */
    /**
     * 服务依赖标志
     * 1 处理温度&电量 服务
     * 2 处理设备信息 服务
     * 3 处理固件升级 服务
     */
    private int bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_NONE;
    /**
     * Becomes true only after the first 16 image bytes have been written to the identify
     * characteristic; block requests are ignored until then, and download resets it to false
     * before each upgrade.
     */
    private boolean isStartWriteTo = false;
    /**
     * Index of the packet the device asked for last, one past it once written. The bytes sent
     * start at currPackage * packageSize; packet 3 starts at byte 48.
     */
    private int currPackage = 0, packageSize = 16, totalPackages = 0;
    /**
     * Holds the characters of the stored or scanned mac from index 8 onward and is appended to the
     * device name label once connected.
     */
    private String deviceNumber = "";
    /**
     * Holds seconds, since uploadStatus receives System.currentTimeMillis() / 1000.
     */
    private long lastUploadMillis = 0;
    /**
     * Formatted time of the last normal upload; the resend sends this time, not the time of the
     * resend.
     */
    private String lastUploadDateStr = "";
    /**
     * Temperature of the last normal upload; the resend pairs it with whatever latitude and
     * longitude are current when it runs.
     */
    private double lastUploadTemperature = 0.0;

    // region 内部类

    // 扫描回调
    private BleScanCallback bleScanCallback = new BleScanCallback() {
        // Scan start and finish need no handling because the popup list is rebuilt and pushed on
        // every onScanning call.
        @Override
        public void onScanStarted(boolean success) {
        }

        // Called for each advertisement seen while scanning; it adds an entry, re-sorts the whole
        // list and hands it to the search popup.
        @Override
        public void onScanning(BleDevice bleDevice) {
            // Devices that advertise no name are never listed.
            if (bleDevice.getName() == null) return;

            SearchDevicePopupItemData data = new SearchDevicePopupItemData();
            data.resourceId = R.drawable.search_device_bluetooth;
            // getMac strips colons from a colon-separated address, so a device named T1 at
            // AA:BB:CC:DD:EE:FF is titled "T1 AABBCCDDEEFF".
            data.title = bleDevice.getName() + " " + getMac(bleDevice.getMac());
            data.bleDevice = bleDevice;
            data.rssi = bleDevice.getRssi();
            // uuid stays empty for scanned devices; itemClick copies it into deviceUuid, so the
            // mac alone identifies a device picked from the list.
            data.uuid = "";
            // The same colon-free mac is stored as in the QR code paths, which also keep a
            // 12-character id without colons, so ConnectedPeripheral rows match whichever path
            // chose the device.
            data.mac = TemperatureMonitoringActivity.this.getMac(bleDevice.getMac());
            // Names containing a colon are left out, but the list is still re-sorted and pushed to
            // the popup below.
            if (!bleDevice.getName().contains(":")) {
                // Each scan callback adds a new entry and nothing removes duplicates. A device
                // reported more than once can appear several times until searchDeviceItems is cleared.
                searchDeviceItems.add(data);
            }
            // 按信号强度从强到弱排序
            Comparator<SearchDevicePopupItemData> comp = new Comparator<SearchDevicePopupItemData>() {
                @Override
                public int compare(SearchDevicePopupItemData o1, SearchDevicePopupItemData o2) {
                    // Sorts by descending signal strength: comparing -45 with -70 returns -70 -
                    // (-45) = -25, so the -45 dBm device comes first.
                    return (o2.rssi - o1.rssi);
                }
            };
            // Sorting in place on every callback keeps the strongest device at the top of the
            // list.
            Collections.sort(searchDeviceItems, comp);

            // The same list object is handed to the popup after every change, including the first
            // entry of a new scan.
            searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
        }
    };

    /**
     * One callback object is shared by every connect call in the activity, whether the target is a
     * BleDevice or a formatted address string, so connect results are always handled here.
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            Log.i("温柔体贴", "开始连接");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // The exception description is only logged; the user sees a generic failure toast.
            Log.i("温柔体贴", "连接失败 " + exception.getDescription());
            // Hides the connecting HUD shown by whichever path started the connect.
            hideHud();
            showToast("连接失败");
            // Resets status, name, temperature and battery so no value from a previous device
            // remains on screen.
            statustv.setText("未连接");
            deviceNametv.setText(getResources().getText(R.string.default_text));
            currTemptv.setText(getResources().getText(R.string.default_text));
            batteryPercentagetv.setText(getResources().getText(R.string.default_text));
            // Stops a scan left running by the search popup so it stops filling the list after the
            // attempt has ended.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int i) {
            Log.i("温柔体贴", "连接成功");
            hideHud();
            showToast("连接成功");
            // Closes the search popup, since a connect may have been started from its list; the QR
            // paths had already closed their popups before the scanner opened.
            searchDevicePopupDialog.dismiss();
            statustv.setText("已连接");
            // An unnamed device gets a placeholder name, and deviceNumber, the tail of the mac, is
            // appended after a space.
            String name = bleDevice.getName() == null ? "未命名" : bleDevice.getName();
            deviceNametv.setText(name + " " + deviceNumber);
            // A scan still running is cancelled once a device is connected.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // monitoredDevice is kept so a later passive disconnect can reconnect to this same device.
            // It is assigned before loadConnectedPeripheral() and before gatt is set, and
            // loadFirmwareUpgrade() runs last, after both are stored.
            monitoredDevice = bleDevice;
            // Stamps the ConnectedPeripheral row for deviceMac with the current second, or inserts
            // it, so loadData reconnects to this device first on the next launch.
            loadConnectedPeripheral();
            gatt = bluetoothGatt;
            loadFirmwareUpgrade();
        }

        @Override
        public void onDisConnected(boolean isActiveDisconnect, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
            Log.i("温柔体贴", "断开连接");
            // Every disconnect ends a pending HUD, whether it belonged to a connect attempt or to
            // a requested disconnect.
            hideHud();
            showToast("断开连接");
            // The same label reset as in onConnectFail.
            statustv.setText("未连接");
            deviceNametv.setText(getResources().getText(R.string.default_text));
            currTemptv.setText(getResources().getText(R.string.default_text));
            batteryPercentagetv.setText(getResources().getText(R.string.default_text));
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // The reason recorded before the disconnect chooses the follow-up; every non-passive
            // case resets it to passive, so the next unexpected drop leads to a reconnect.
            switch (disconnectFrom) {
                case DisconnectFrom.DISCONNECT_FROM_INACTIVE:
                    // 被动断开时尝试重连上次连接的设备
                    Log.i("温柔体贴", "被动断开连接");
                    // No device was ever connected in this activity, so there is nothing to
                    // reconnect to.
                    if (monitoredDevice == null) {
                        Log.i("温柔体贴", "没有连接过");
                        break;
                    }
                    // A device was connected before; the stored identifiers are checked before
                    // retrying.
                    Log.i("温柔体贴", "连接过");
                    // A reconnect needs at least one stored identifier. With both deviceUuid and deviceMac
                    // empty it gives up even though monitoredDevice is set.
                    if (deviceUuid.equals("") && deviceMac.equals("")) {
                        Log.i("温柔体贴", "信息不全");
                        break;
                    }
                    // Reconnecting needs a location grant from Android 6 on: fine location from
                    // Android 10, coarse before that. The request is asynchronous, so the connect
                    // is started inside onGranted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AndPermission.with(TemperatureMonitoringActivity.this).runtime()
                                .permission("android.permission.ACCESS_FINE_LOCATION")
                                .onGranted(new Action<List<String>>() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        // Support and adapter state are checked inside the grant
                                        // callback, so a connect is only started when the radio is
                                        // usable at that moment.
                                        if (!BleManager.getInstance().isSupportBle()) {
                                            showToast("不支持蓝牙");
                                            return;
                                        }
                                        if (!BleManager.getInstance().isBlueEnable()) {
                                            showToast("蓝牙未开启");
                                            return;
                                        }
                                        Log.i("温柔体贴", "蓝牙已开启");
                                        showHud("连接中...");
                                        // Reconnects to the same BleDevice object; success or
                                        // failure comes back to this same callback, which can
                                        // reach this case again on the next drop.
                                        BleManager.getInstance().connect(monitoredDevice, TemperatureMonitoringActivity.this.bleGattCallback);
                                    }
                                }).onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // On denial no connect is made; the device stays disconnected
                                // until another user action.
                                showToast("请先开启定位权限！");
                            }
                        }).start();
                        // Leaves the switch; the disconnect tone check after it still runs.
                        break;
                    }
                    // Android 6 to 9 use the coarse location grant for the same reconnect steps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        AndPermission.with(TemperatureMonitoringActivity.this).runtime()
                                .permission("android.permission.ACCESS_COARSE_LOCATION")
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
                                        showHud("连接中...");
                                        BleManager.getInstance().connect(monitoredDevice, TemperatureMonitoringActivity.this.bleGattCallback);
                                    }
                                }).onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                showToast("请先开启定位权限！");
                            }
                        }).start();
                        break;
                    }
                    // Below Android 6 there is no runtime permission, so the checks and the
                    // reconnect run directly.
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
                    showHud("连接中...");
                    BleManager.getInstance().connect(monitoredDevice, TemperatureMonitoringActivity.this.bleGattCallback);
                    break;
                // The switch label was tapped while connected; now that the link is down, the
                // search popup opens with an empty list and a scan starts unless one is already
                // running.
                case DisconnectFrom.DISCONNECT_FROM_SWITCH:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    showSearchDevicePopup();
                    searchDeviceItems.clear();
                    // The cleared list is handed to the popup so devices from an earlier search
                    // disappear before new results arrive.
                    searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);
                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                        Log.i("温柔体贴", "正在扫描中...");
                    } else {
                        // A new scan fills searchDeviceItems through bleScanCallback.
                        BleManager.getInstance().scan(bleScanCallback);
                    }
                    break;
                // Started from the nav scan button: the scanner opens only after the old link is
                // gone, and the flag lets onActivityResult accept its result.
                case DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    iApplication.isScanBackByMonitor = true;
                    Intent intent1 = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                    startActivityForResult(intent1, REQUEST_CODE_BY_MONITOR_SCAN);
                    break;
                // Started from the first guide step: that popup is closed before the scanner
                // opens.
                case DisconnectFrom.DISCONNECT_FROM_FIRST_STEP_SCAN:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    userManualFirstStepPopupDialog.dismiss();
                    iApplication.isScanBackByFirstStep = true;
                    Intent intent2 = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                    startActivityForResult(intent2, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                    break;
                // Started from the search popup's scan button: the popup is closed and the scanner
                // opens with its own request code.
                case DisconnectFrom.DISCONNECT_FROM_SEARCH_DEVICE_SCAN:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    searchDevicePopupDialog.dismiss();
                    iApplication.isScanBackBySearchDevice = true;
                    Intent intent3 = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                    startActivityForResult(intent3, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                    break;
                // A timeout disconnect only resets the reason; no reconnect or popup follows.
                case DisconnectFrom.DISCONNECT_FROM_TIMEOUT:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    Log.i("温柔体贴", "超时断开连接");
                    break;
                // Logout started in onResume; no reconnect is attempted because the screen is
                // being left.
                case DisconnectFrom.DISCONNECT_FROM_QUIT:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    Log.i("温柔体贴", "退出登录断开连接");
                    break;
            }

            // While a high-temperature alarm is ringing, the disconnect tone is not played,
            // because starting it would release the shared player and cut off the alarm.
            if (iApplication.isRingTone) {
                Log.i("温柔体贴", "有报警铃声时，屏蔽其他提示音");
            } else {
                // Plays the user's chosen disconnect tone once, or the first default tone when
                // none is saved.
                loadBluetoothDisconnectRingTone();
            }

        }
    };

    /**
     * Keeps the latest network location in latitude and longitude; saved and uploaded readings
     * read these fields, so readings before the first update carry 0.0.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i("温柔体贴", "lat " + location.getLatitude() + " lng " + location.getLongitude());
            // Overwritten on every update; no history of positions is kept.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // endregion


    /**
     * 生命周期start
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temperature_monitoring_layout);
        // Must run before initAllViews and refreshData, because it creates the application
        // reference, database helper, HUD, BLE setup and tone lists those later steps use.
        gConfiguration();
        // Builds the nav bar with an empty title.
        setNav("");
        initAllViews();
        // Fills the grid and banner and starts the reconnect to the newest stored device; the
        // adapter and dialogs it uses were created by initAllViews just above.
        refreshData();
        // Each of the three upload result actions gets its own receiver, kept until onDestroy.
        uploadStatusBR = new UploadStatusBR();
        IntentFilter intentFilter = new IntentFilter("service.status.broadcast");
        this.registerReceiver(uploadStatusBR, intentFilter);
        uploadStatusWarningBR = new UploadStatusWarningBR();
        intentFilter = new IntentFilter("service.status.warning.broadcast");
        this.registerReceiver(uploadStatusWarningBR, intentFilter);
        uploadStatusByFailureBR = new UploadStatusByFailureBR();
        intentFilter = new IntentFilter("service.status.by.failure.broadcast");
        this.registerReceiver(uploadStatusByFailureBR, intentFilter);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Location updates restart on every resume and stop in onPause.
        location();
        // isChange marks a logout; it is cleared before acting so this block runs only once each
        // time it is set.
        if(iApplication.isChange){
            Log.i("温柔体贴", "退出登录");
            iApplication.isChange = false;
            if(monitoredDevice == null){
                // 没有连接过
                Log.i("温柔体贴", "没有连接过");
            }else{
                // Only connecting or connected links are torn down, and with the QUIT reason, so
                // onDisConnected does not try to reconnect.
                if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED){
                    // 已经断开了
                    Log.i("温柔体贴", "已经断开了");
                }else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING){
                    // 正在连接中
                    Log.i("温柔体贴", "连接中...");
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_QUIT;
                    BleManager.getInstance().disconnect(monitoredDevice);
                }else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED){
                    // 已经连接了
                    Log.i("温柔体贴", "已连接");
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_QUIT;
                    BleManager.getInstance().disconnect(monitoredDevice);
                }else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING){
                    // 断开中...
                    Log.i("温柔体贴", "断开中...");
                }
            }
            // All tracked activities are removed from the application's list before the login
            // screen opens.
            iApplication.removeAllActivities();
            gotoNext(LoginActivity.class, null);
        }
        // A new receiver object is created on each resume, matching the unregister in onPause.
        firmwareBR = new FirmwareBR();
        IntentFilter intentFilter = new IntentFilter("service.firmware.broadcast");
        this.registerReceiver(firmwareBR, intentFilter);
        firmwareUpgradeLogBR = new FirmwareUpgradeLogBR();
        intentFilter = new IntentFilter("service.firmware.upgrade.log.broadcast");
        this.registerReceiver(firmwareUpgradeLogBR, intentFilter);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stops location updates and unregisters the two firmware receivers registered in
        // onResume.
        removeUpdates();
        unregisterReceiver(firmwareBR);
        unregisterReceiver(firmwareUpgradeLogBR);
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops pending messages on the service handler so none are delivered to this destroyed
        // activity.
        iBSAccessHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(uploadStatusBR);
        unregisterReceiver(uploadStatusWarningBR);
        unregisterReceiver(uploadStatusByFailureBR);
    }
    /**
     * 生命周期end
     */

    private void gConfiguration(){
        // Registers this activity on the application, which removeAllActivities and
        // removeSingleActivity later act on.
        this.iApplication = (IApplication) TemperatureMonitoringActivity.this.getApplication();
        this.iApplication.addActivity(this);
        // Handler on the main looper; each service request wraps it in a new Messenger.
        this.iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        this.iDBUtils = DBUtils.getSharedInstance();
        // Null when the launching intent carried no such extra.
        this.iSerializable = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        // One HUD instance serves the whole activity.
        m_pDialog = CustomProgressDialog.createDialog(TemperatureMonitoringActivity.this);
        // Both warning and remind-later values start empty; the popups reload the saved values
        // every time they open.
        this.tempWarningTemp = "";
        this.warningTemp = this.tempWarningTemp;
        this.tempRemindLater = "";
        this.remindLater = this.tempRemindLater;
        // BleManager is a singleton; initializing it with the application here configures it for
        // every scan and connect in this screen.
        BleManager.getInstance().init(TemperatureMonitoringActivity.this.getApplication());
        // One automatic reconnect attempt with a 5000 ms interval, and a 5000 ms timeout for
        // reads, writes and subscriptions.
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);
        // Used by location and removeUpdates for network position updates.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The three tone lists are built here so index 0 exists before any alarm, disconnect or
        // low-battery tone can play.
        lowBattery();
        highTemp();
        bluetoothDisconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three cases parse the scanner result the same way and differ only in the scan-back
        // flag they clear and the popup they reopen on failure.
        switch (requestCode){
            case REQUEST_CODE_BY_MONITOR_SCAN:{
                Log.i("温柔体贴", "@@@REQUEST_CODE_BY_MONITOR_SCAN");
                // A cancelled scanner returns no intent; the flag is cleared and a toast is shown.
                if(data == null){
                    Log.i("温柔体贴", "data 为空");
                    iApplication.isScanBackByMonitor = false;
                    showToast("未扫描到有效的二维码");
                }
                // The two null checks exclude each other, so only one block runs.
                if(data != null){
                    Bundle extras = data.getExtras();
                    if(extras == null){
                        Log.i("温柔体贴", "bundle 为空");
                        iApplication.isScanBackByMonitor = false;
                        showToast("未扫描到有效的二维码");
                    }else{
                        // result_type 1 carries a decoded string and 2 a decoding failure; any
                        // other value is ignored.
                        if (extras.getInt("result_type") == 1) {
                            String id = extras.getString("result_string");
                            // The flag is set just before the scanner opens, so a result arriving
                            // while it is false is ignored without a toast.
                            if(iApplication.isScanBackByMonitor && id.length() == 0){
                                Log.i("温柔体贴", "监测页面的扫一扫 # 从扫一扫返回但未扫描到信息：不处理");
                                iApplication.isScanBackByMonitor = false;
                                showToast("未扫描到有效的二维码");
                            }
                            if(iApplication.isScanBackByMonitor && id.length() > 0){
                                Log.i("温柔体贴", "监测页面的扫一扫 # 从扫一扫返回且扫描到信息：处理 " + id);
                                iApplication.isScanBackByMonitor = false;
                                // Only a 12-character code is accepted; it is used directly as a
                                // colon-free mac.
                                if(id.length() == 12){
                                    Log.i("温柔体贴", "正确的二维码");
                                    // deviceUuid is cleared, so the scanned mac alone identifies
                                    // the device from now on.
                                    deviceUuid = "";
                                    deviceMac = id;
                                    // deviceNumber is the last four characters of the code. For
                                    // example, "A1B2C3D4E5F6" gives "E5F6".
                                    deviceNumber = deviceMac.substring(8);
                                    // Adds a colon after each odd index: A1B2C3D4E5F6 becomes
                                    // A1:B2:C3:D4:E5:F6: before the trailing colon is removed
                                    // below.
                                    char[] macChar = id.trim().toCharArray();
                                    StringBuilder builder = new StringBuilder();
                                    for(int i = 0, len = macChar.length;i < len;++i){
                                        if(i % 2 == 0){
                                            builder.append(macChar[i]);
                                        }else{
                                            builder.append(macChar[i]);
                                            builder.append(":");
                                        }
                                    }
                                    // Removes the colon appended after the twelfth character.
                                    builder.deleteCharAt(builder.length() - 1);
                                    Log.i("温柔体贴", "mac 地址 " + builder.toString());
                                    showHud("连接中...");
                                    // Connects by address; monitoredDevice is set later in
                                    // onConnectSuccess from the device the callback reports.
                                    BleManager.getInstance().connect(builder.toString(), bleGattCallback);
                                }else{
                                    // Any other length is rejected without connecting.
                                    Log.i("温柔体贴", "不正确的二维码");
                                    iApplication.isScanBackByMonitor = false;
                                    showToast("无法匹配");
                                }
                            }
                        } else if(extras.getInt("result_type") == 2) {
                            // A decoding failure also clears the flag and reports the error.
                            iApplication.isScanBackByMonitor = false;
                            showToast("读取二维码失败");
                        }
                    }
                }
            }break;
            // Same parsing as the monitor case; every failure reopens the first guide step.
            case REQUEST_CODE_BY_FIRST_STEP_SCAN:{
                Log.i("温柔体贴", "@@@REQUEST_CODE_BY_FIRST_STEP_SCAN");
                if(data == null){
                    Log.i("温柔体贴", "data 为空");
                    iApplication.isScanBackByFirstStep = false;
                    showToast("未扫描到有效的二维码");
                    // The first step was dismissed before the scanner opened, so it is shown again
                    // here.
                    showUserManualFirstStepPopup();
                }
                if(data != null){
                    Bundle extras = data.getExtras();
                    if(extras == null){
                        Log.i("温柔体贴", "bundle 为空");
                        iApplication.isScanBackByFirstStep = false;
                        showToast("未扫描到有效的二维码");
                        showUserManualFirstStepPopup();
                    }else{
                        if (extras.getInt("result_type") == 1) {
                            String id = extras.getString("result_string");
                            if(iApplication.isScanBackByFirstStep && id.length() == 0){
                                Log.i("温柔体贴", "使用手册第一步的扫一扫 # 从扫一扫返回但未扫描到信息：不处理");
                                iApplication.isScanBackByFirstStep = false;
                                showToast("未扫描到有效的二维码");
                                showUserManualFirstStepPopup();
                            }
                            if(iApplication.isScanBackByFirstStep && id.length() > 0){
                                Log.i("温柔体贴", "使用手册第一步的扫一扫 # 从扫一扫返回且扫描到信息：处理 " + id);
                                iApplication.isScanBackByFirstStep = false;
                                // A valid code connects exactly as in the monitor case, with the
                                // same address formatting.
                                if(id.length() == 12){
                                    Log.i("温柔体贴", "正确的二维码");
                                    deviceUuid = "";
                                    deviceMac = id;
                                    deviceNumber = deviceMac.substring(8);
                                    char[] macChar = id.trim().toCharArray();
                                    StringBuilder builder = new StringBuilder();
                                    for(int i = 0, len = macChar.length;i < len;++i){
                                        if(i % 2 == 0){
                                            builder.append(macChar[i]);
                                        }else{
                                            builder.append(macChar[i]);
                                            builder.append(":");
                                        }
                                    }
                                    builder.deleteCharAt(builder.length() - 1);
                                    Log.i("温柔体贴", "mac 地址 " + builder.toString());
                                    showHud("连接中...");
                                    // onConnectSuccess dismisses the search popup; the first step
                                    // was already closed before the scanner opened.
                                    BleManager.getInstance().connect(builder.toString(), bleGattCallback);
                                }else{
                                    Log.i("温柔体贴", "不正确的二维码");
                                    iApplication.isScanBackByFirstStep = false;
                                    showToast("无法匹配");
                                    showUserManualFirstStepPopup();
                                }
                            }
                        } else if(extras.getInt("result_type") == 2) {
                            iApplication.isScanBackByFirstStep = false;
                            showToast("读取二维码失败");
                            showUserManualFirstStepPopup();
                        }
                    }
                }
            }break;
            // Same parsing again; failures reopen the search popup, which was dismissed before the
            // scanner opened.
            case REQUEST_CODE_BY_SEARCH_DEVICE_SCAN:{
                Log.i("温柔体贴", "@@@REQUEST_CODE_BY_SEARCH_DEVICE_SCAN");
                if(data == null){
                    Log.i("温柔体贴", "data 为空");
                    iApplication.isScanBackBySearchDevice= false;
                    showToast("未扫描到有效的二维码");
                    // Reopening the popup rebinds its listener and shows it with whatever list it
                    // last received.
                    showSearchDevicePopup();
                }
                if(data != null){
                    Bundle extras = data.getExtras();
                    if(extras == null){
                        Log.i("温柔体贴", "bundle 为空");
                        iApplication.isScanBackBySearchDevice = false;
                        showToast("未扫描到有效的二维码");
                        showSearchDevicePopup();
                    }else{
                        if (extras.getInt("result_type") == 1) {
                            String id = extras.getString("result_string");
                            if(iApplication.isScanBackBySearchDevice && id.length() == 0){
                                // 从扫一扫进来
                                Log.i("温柔体贴", "搜索设备的扫一扫 # 从扫一扫返回但未扫描到信息：不处理");
                                iApplication.isScanBackBySearchDevice = false;
                                showToast("未扫描到有效的二维码");
                                // An empty code returns the user to the search popup.
                                showSearchDevicePopup();
                            }
                            if(iApplication.isScanBackBySearchDevice && id.length() > 0){
                                // 从扫一扫进来
                                Log.i("温柔体贴", "搜索设备的扫一扫 # 从扫一扫返回且扫描到信息：处理 " + id);
                                iApplication.isScanBackBySearchDevice = false;
                                if(id.length() == 12){
                                    Log.i("温柔体贴", "正确的二维码");
                                    deviceUuid = "";
                                    deviceMac = id;
                                    deviceNumber = deviceMac.substring(8);
                                    char[] macChar = id.trim().toCharArray();
                                    StringBuilder builder = new StringBuilder();
                                    for(int i = 0, len = macChar.length;i < len;++i){
                                        if(i % 2 == 0){
                                            builder.append(macChar[i]);
                                        }else{
                                            builder.append(macChar[i]);
                                            builder.append(":");
                                        }
                                    }
                                    builder.deleteCharAt(builder.length() - 1);
                                    Log.i("温柔体贴", "mac 地址 " + builder.toString());
                                    showHud("连接中...");
                                    // Success ends in onConnectSuccess, which dismisses the search
                                    // popup.
                                    BleManager.getInstance().connect(builder.toString(), bleGattCallback);
                                }else{
                                    Log.i("温柔体贴", "不正确的二维码");
                                    iApplication.isScanBackBySearchDevice = false;
                                    showToast("无法匹配");
                                    showSearchDevicePopup();
                                }
                            }
                        } else if(extras.getInt("result_type") == 2) {
                            iApplication.isScanBackBySearchDevice = false;
                            showToast("读取二维码失败");
                            showSearchDevicePopup();
                        }
                    }
                }
            }break;
            default:break;
        }
    }

    /**
     * 低电量 铃声列表
     */
    private void lowBattery(){
        // Cleared first so a repeated call does not append duplicates.
        lowBatteryOriginSrc.clear();
        RingToneItemData man = new RingToneItemData();
        man.displayName = "铃声一";
        // The display name, not actualName, is what the lookup methods match against the
        // display_name column of the saved choice.
        man.actualName = "low_battery_ringt_tone_man";
        man.isSelected = false;
        man.resourceId = R.raw.low_battery_ring_tone_man;
        // Order matters: index 0 is the default tone when no choice is saved.
        lowBatteryOriginSrc.add(man);

        RingToneItemData woman = new RingToneItemData();
        woman.displayName = "铃声二";
        woman.actualName = "low_battery_ringt_tone_woman";
        woman.isSelected = false;
        woman.resourceId = R.raw.low_battery_ring_tone_women;
        lowBatteryOriginSrc.add(woman);

        RingToneItemData boy = new RingToneItemData();
        boy.displayName = "铃声三";
        boy.actualName = "low_battery_ringt_tone_boy";
        boy.isSelected = false;
        boy.resourceId = R.raw.low_battery_ring_tone_boy;
        lowBatteryOriginSrc.add(boy);
    }

    /**
     * 高温预警 铃声列表
     */
    private void highTemp(){
        // Same three-entry layout for the alarm tone, cleared before refilling.
        highTempOriginSrc.clear();
        RingToneItemData man = new RingToneItemData();
        man.displayName = "铃声一";
        man.actualName = "high_temp_ringt_tone_man";
        man.isSelected = false;
        man.resourceId = R.raw.high_temp_ring_tone_man;
        // Index 0, the first alarm tone, is played when HighTempRingTone has no row.
        highTempOriginSrc.add(man);

        RingToneItemData woman = new RingToneItemData();
        woman.displayName = "铃声二";
        woman.actualName = "high_temp_ringt_tone_woman";
        woman.isSelected = false;
        woman.resourceId = R.raw.high_temp_ring_tone_woman;
        highTempOriginSrc.add(woman);

        RingToneItemData boy = new RingToneItemData();
        boy.displayName = "铃声三";
        boy.actualName = "high_temp_ringt_tone_boy";
        boy.isSelected = false;
        boy.resourceId = R.raw.high_temp_ring_tone_boy;
        highTempOriginSrc.add(boy);
    }


    private void bluetoothDisconnect() {
        // Same layout for the disconnect tone.
        bluetoothDisconnectOriginSrc.clear();

        RingToneItemData firstRingToneItemData = new RingToneItemData();
        firstRingToneItemData.displayName = "铃声一";
        firstRingToneItemData.actualName = "bluetooth_disconnect_ringt_tone_man";
        firstRingToneItemData.isSelected = false;
        firstRingToneItemData.resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
        // Index 0 is the fallback in loadBluetoothDisconnectRingTone.
        bluetoothDisconnectOriginSrc.add(firstRingToneItemData);

        RingToneItemData secondRingToneItemData = new RingToneItemData();
        secondRingToneItemData.displayName = "铃声二";
        secondRingToneItemData.actualName = "bluetooth_disconnect_ringt_tone_woman";
        secondRingToneItemData.isSelected = false;
        secondRingToneItemData.resourceId = R.raw.bluetooth_disconnect_ring_tone_woman;
        bluetoothDisconnectOriginSrc.add(secondRingToneItemData);

        RingToneItemData thirdRingToneItemData = new RingToneItemData();
        thirdRingToneItemData.displayName = "铃声三";
        thirdRingToneItemData.actualName = "bluetooth_disconnect_ringt_tone_boy";
        thirdRingToneItemData.isSelected = false;
        thirdRingToneItemData.resourceId = R.raw.bluetooth_disconnect_ring_tone_boy;
        bluetoothDisconnectOriginSrc.add(thirdRingToneItemData);
    }

    private void setNav(String title) {
        top = findViewById(R.id.top);

        ViewGroup.LayoutParams topLp = top.getLayoutParams();
        // The top spacer takes the status bar height so the custom nav sits below it.
        topLp.height = getStatusBarHeight(this);
        top.setLayoutParams(topLp);

        titletv = findViewById(R.id.titletv);
        titletv.setText(title);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        left = findViewById(R.id.left);
        // The user manual entry goes on the left; its linear layout is the click target.
        View leftView = inflater.inflate(R.layout.mf_nav_left_user_manual_layout, null);
        left.addView(leftView);
        userManualLin = left.findViewById(R.id.userManualLin);
        userManualLin.setOnClickListener(this);
        userManualRel = left.findViewById(R.id.userManualRel);
        userManualiv = left.findViewById(R.id.userManualiv);
        userManualtv = left.findViewById(R.id.userManualtv);

        right = findViewById(R.id.right);
        // Scan and setting views are added to the same right container, in that order.
        View rightScanView = inflater.inflate(R.layout.mf_nav_right_scan_layout, null);
        right.addView(rightScanView);
        scanRel = right.findViewById(R.id.scanRel);
        // Tapping scanRel starts the camera and location permission chain in onClick.
        scanRel.setOnClickListener(this);
        scaniv = right.findViewById(R.id.scaniv);

        View rightSettingView = inflater.inflate(R.layout.mf_nav_right_setting_layout, null);
        right.addView(rightSettingView);
        settingRel = right.findViewById(R.id.settingRel);
        settingRel.setOnClickListener(this);
        settingiv = right.findViewById(R.id.settingiv);
    }

    private void initAllViews() {
        currTemptv = findViewById(R.id.currTemptv);
        currTempBottomtv = findViewById(R.id.currTempBottomtv);
        statustv = findViewById(R.id.statustv);
        deviceNametv = findViewById(R.id.deviceNametv);
        batteryPercentagetv = findViewById(R.id.batteryPercentagetv);
        switchtv = findViewById(R.id.switchtv);
        switchtv.setOnClickListener(this);
        highTempiv = findViewById(R.id.highTempiv);
        highTemptv = findViewById(R.id.highTemptv);

        gridView = findViewById(R.id.gridView);
        // The adapter keeps the items list; loadRecently changes that same list and then notifies
        // the adapter.
        adapter = new TemperatureMonitoringGridViewAdapter(TemperatureMonitoringActivity.this, items);
        gridView.setAdapter(adapter);

        // Seven columns share the screen width less four 20 dp gaps: at 1080 px and density 3, 20
        // dp is 60 px, so (1080 - 240) / 7 = 120 px per column.
        int width = (getScreenWidth(TemperatureMonitoringActivity.this) - dip2px(TemperatureMonitoringActivity.this, 20) * 4) / 7;
        gridView.setColumnWidth(width);

        setb = findViewById(R.id.setb);
        setb.setOnClickListener(this);

        //温度预警
        tempWarningPopupDialog = TempWarningPopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);

        //高温
        highTempPopupDialog = HighTempPopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);

        //稍后提醒
        remindLaterPopupDialog = RemindLaterPopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);

        //使用方法-第一步
        userManualFirstStepPopupDialog = UserManualFirstStepPopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);

        //使用方法-第二步
        userManualSecondStepPopupDialog = UserManualSecondStepPopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);

        //使用方法-全文
        userManualAllPopupDialog = UserManualAllPopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);

        //搜索设备
        searchDevicePopupDialog = SearchDevicePopupDialog.createPopupDialog(TemperatureMonitoringActivity.this);
    }

    /**
     * Single entry point for the initial load.
     */
    private void refreshData() {
        loadData();
    }

    private void loadData() {
        // Grid first, then today's warning banner, then the reconnect.
        loadRecently();

        Date date = new Date();
        long millis = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = simpleDateFormat.format(date);

        // The first ten characters of the formatted time, the yyyy-MM-dd part, select today's
        // warning rows.
        loadWarning(date, millis, currentDateTime, 0, currentDateTime.substring(0, 10));

        // Newest sorted_key first, so the first row is the device stamped last by
        // loadConnectedPeripheral.
        Cursor cursor = iDBUtils.rawQuery("select * from ConnectedPeripheral order by sorted_key desc", null);

        // An empty table means no device was ever connected, so the first guide step is shown
        // instead of connecting.
        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "没有连接过");
            //没有连接过任何设备，弹出“使用手册”第一步
            showUserManualFirstStepPopup();
        }

        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "连接过");
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String mac = cursor.getString(cursor.getColumnIndex("mac"));

            Log.i("温柔体贴", "mac 地址 " + mac);
            // The HUD is shown before the permission request; every failure branch below hides it
            // again.
            showHud("连接中...");

            //Android 10.0+ 动态获取定位 ACCESS_FINE_LOCATION 权限，Android 6.0 - 9.0 动态获取定位 ACCESS_COARSE_LOCATION 权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                /**
                 * 动态获取定位权限
                 */
                AndPermission.with(TemperatureMonitoringActivity.this)
                        .runtime()
                        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {

                                if (!BleManager.getInstance().isSupportBle()) {
                                    hideHud();
                                    showToast("不支持蓝牙");
                                    return;
                                }

                                if (!BleManager.getInstance().isBlueEnable()) {
                                    hideHud();
                                    showToast("蓝牙未开启");
                                    return;
                                }

                                Log.i("温柔体贴", "蓝牙已开启");

                                // uuid and mac are local copies taken from the cursor, which may
                                // already be closed by the time this grant callback runs.
                                deviceUuid = uuid;
                                deviceMac = mac;
                                // Keeps everything from index 8 onward, so the stored mac must
                                // have at least 8 characters or this throws. Only the two
                                // runtime-permission branches set deviceNumber; the pre-6.0 branch
                                // leaves it as it was.
                                deviceNumber = deviceMac.substring(8);

                                // Same pairing loop as the QR paths: every odd index gets a colon
                                // after it.
                                char[] macChars = deviceMac.trim().toCharArray();

                                //每两个字符后插入“:”，转成蓝牙地址格式
                                StringBuilder addressStringBuilder = new StringBuilder();
                                for (int i = 0; i < macChars.length; i++) {
                                    if (i % 2 == 0) {
                                        addressStringBuilder.append(macChars[i]);
                                    } else {
                                        addressStringBuilder.append(macChars[i]);
                                        addressStringBuilder.append(":");
                                    }
                                }
                                // Drops the trailing colon so the address ends with the last pair.
                                addressStringBuilder.deleteCharAt(addressStringBuilder.length() - 1);
                                Log.i("温柔体贴", "mac 地址 " + addressStringBuilder.toString());
                                // Connects by formatted address; deviceMac itself stays colon-free
                                // for later table lookups.
                                BleManager.getInstance().connect(addressStringBuilder.toString(), bleGattCallback);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                // Denial hides the HUD; no connect is made and the guide is not
                                // shown.
                                hideHud();
                                showToast("请先开启定位权限！");
                            }
                        })
                        .start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                /**
                 * 动态获取定位权限
                 */
                AndPermission.with(TemperatureMonitoringActivity.this)
                        .runtime()
                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {

                                if (!BleManager.getInstance().isSupportBle()) {
                                    hideHud();
                                    showToast("不支持蓝牙");
                                    return;
                                }

                                if (!BleManager.getInstance().isBlueEnable()) {
                                    hideHud();
                                    showToast("蓝牙未开启");
                                    return;
                                }

                                Log.i("温柔体贴", "蓝牙已开启");

                                deviceUuid = uuid;
                                deviceMac = mac;
                                deviceNumber = deviceMac.substring(8);

                                char[] macChars = deviceMac.trim().toCharArray();

                                StringBuilder addressStringBuilder = new StringBuilder();
                                for (int i = 0; i < macChars.length; i++) {
                                    if (i % 2 == 0) {
                                        addressStringBuilder.append(macChars[i]);
                                    } else {
                                        addressStringBuilder.append(macChars[i]);
                                        addressStringBuilder.append(":");
                                    }
                                }
                                addressStringBuilder.deleteCharAt(addressStringBuilder.length() - 1);
                                Log.i("温柔体贴", "mac 地址 " + addressStringBuilder.toString());
                                BleManager.getInstance().connect(addressStringBuilder.toString(), bleGattCallback);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                hideHud();
                                showToast("请先开启定位权限！");
                            }
                        })
                        .start();
            } else {
                // Below Android 6 the checks run synchronously, so the cursor is closed before
                // each early return.
                if (!BleManager.getInstance().isSupportBle()) {
                    hideHud();
                    showToast("不支持蓝牙");
                    cursor.close();
                    return;
                }

                if (!BleManager.getInstance().isBlueEnable()) {
                    hideHud();
                    showToast("蓝牙未开启");
                    cursor.close();
                    return;
                }

                Log.i("温柔体贴", "蓝牙已开启");

                deviceUuid = uuid;
                deviceMac = mac;

                char[] macChars = deviceMac.trim().toCharArray();

                StringBuilder addressStringBuilder = new StringBuilder();
                for (int i = 0; i < macChars.length; i++) {
                    if (i % 2 == 0) {
                        addressStringBuilder.append(macChars[i]);
                    } else {
                        addressStringBuilder.append(macChars[i]);
                        addressStringBuilder.append(":");
                    }
                }
                addressStringBuilder.deleteCharAt(addressStringBuilder.length() - 1);
                Log.i("温柔体贴", "mac 地址 " + addressStringBuilder.toString());
                BleManager.getInstance().connect(addressStringBuilder.toString(), bleGattCallback);
            }

        }
        // Closed after both branches; the permission callbacks use only the copied strings.
        cursor.close();
    }



    @Override
    public void onClick(View view) {
        // Dispatches taps from the threshold button, the nav scan and setting buttons, the manual
        // entry and the switch label.
        switch (view.getId()){
            case R.id.setb:
                showTempWarningPopup();
                break;
            case R.id.scanRel:
            {
                // Camera permission is requested first, then location, so the scanner opens only
                // with both granted.
                AndPermission.with(this)
                        .runtime()
                        .permission("android.permission.CAMERA")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permisstons) {
                                Log.i("温柔体贴","Permission.CAMERA & onGranted");
                                // Android 10 and later need fine location; 6 to 9 take the coarse
                                // branch below.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                    AndPermission.with(TemperatureMonitoringActivity.this)
                                            .runtime()
                                            .permission("android.permission.ACCESS_FINE_LOCATION")
                                            .onGranted(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permisstons) {
                                                    Log.i("温柔体贴","Permission.ACCESS_FINE_LOCATION & onGranted");
                                                    if (!BleManager.getInstance().isSupportBle()) {
                                                        showToast("不支持蓝牙");
                                                        return;
                                                    }
                                                    if (!BleManager.getInstance().isBlueEnable()) {
                                                        showToast("蓝牙未开启");
                                                        return;
                                                    }
                                                    Log.i("温柔体贴","蓝牙已开启");

                                                    // With no device chosen yet, the scanner opens at
                                                    // once.
                                                    if(monitoredDevice == null){
                                                        Log.i("温柔体贴","没有连接过");
                                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                        iApplication.isScanBackByMonitor = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                        startActivityForResult(intent,REQUEST_CODE_BY_MONITOR_SCAN);
                                                    }
                                                    else{
                                                        Log.i("温柔体贴","连接过");
                                                        // A device already disconnected needs no teardown,
                                                        // so the scanner opens directly.
                                                        if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED){
                                                            Log.i("温柔体贴","已经断开了");
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                            iApplication.isScanBackByMonitor = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                            startActivityForResult(intent,REQUEST_CODE_BY_MONITOR_SCAN);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING){
                                                            Log.i("温柔体贴","连接中...");
                                                            // Connecting and disconnecting states only show a
                                                            // wait toast; no state is changed.
                                                            showToast("连接中，请稍等...");
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED){
                                                            Log.i("温柔体贴","已连接");
                                                            // The scanner is opened later by onDisConnected,
                                                            // which reads this reason.
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(monitoredDevice);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING){
                                                            Log.i("温柔体贴","断开中...");
                                                            showToast("断开中，请稍等...");
                                                        }
                                                    }
                                                }
                                            })
                                            .onDenied(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permisstons) {
                                                    showToast("请先开启定位权限！");
                                                }
                                            })
                                            .start();

                                }
                                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){//系统高于/等于 6.0
                                    AndPermission.with(TemperatureMonitoringActivity.this)
                                            .runtime()
                                            .permission("android.permission.ACCESS_COARSE_LOCATION")
                                            .onGranted(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permisstons) {
                                                    Log.i("温柔体贴","Permission.ACCESS_COARSE_LOCATION & onGranted");
                                                    if (!BleManager.getInstance().isSupportBle()) {
                                                        showToast("不支持蓝牙");
                                                        return;
                                                    }
                                                    if (!BleManager.getInstance().isBlueEnable()) {
                                                        showToast("蓝牙未开启");
                                                        return;
                                                    }
                                                    Log.i("温柔体贴","蓝牙已开启");

                                                    if(monitoredDevice == null){
                                                        Log.i("温柔体贴","没有连接过");
                                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                        iApplication.isScanBackByMonitor = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                        startActivityForResult(intent,REQUEST_CODE_BY_MONITOR_SCAN);
                                                    }
                                                    else{
                                                        Log.i("温柔体贴","连接过");
                                                        if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED){
                                                            Log.i("温柔体贴","已经断开了");
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                            iApplication.isScanBackByMonitor = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                            startActivityForResult(intent,REQUEST_CODE_BY_MONITOR_SCAN);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING){
                                                            Log.i("温柔体贴","连接中...");
                                                            showToast("连接中，请稍等...");
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED){
                                                            Log.i("温柔体贴","已连接");
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(monitoredDevice);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING){
                                                            Log.i("温柔体贴","断开中...");
                                                            showToast("断开中，请稍等...");
                                                        }
                                                    }
                                                }
                                            })
                                            .onDenied(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permisstons) {
                                                    showToast("请先开启定位权限！");
                                                }
                                            })
                                            .start();

                                }
                                else{
                                    // Below Android 6 no location request is made; the Bluetooth
                                    // checks run directly inside the camera grant.
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴","蓝牙已开启");

                                    if(monitoredDevice == null){
                                        Log.i("温柔体贴","没有连接过");
                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        iApplication.isScanBackByMonitor = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                        startActivityForResult(intent,REQUEST_CODE_BY_MONITOR_SCAN);
                                    }
                                    else{
                                        Log.i("温柔体贴","连接过");
                                        if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED){
                                            Log.i("温柔体贴","已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            iApplication.isScanBackByMonitor = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                            startActivityForResult(intent,REQUEST_CODE_BY_MONITOR_SCAN);
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING){
                                            Log.i("温柔体贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED){
                                            Log.i("温柔体贴","已连接");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(monitoredDevice);
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING){
                                            Log.i("温柔体贴","断开中...");
                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            }

                        })
                          .onDenied(new Action<List<String>>() {
                              @Override
                              public void onAction(List<String> permisstons) {
                                  Log.i("温柔体贴", "onDenied");
                                  // Without the camera nothing else is requested.
                                  showToast("请先开启相机权限");


                              }
                          }).start();
            }
                break;
            case R.id.userManualLin:
            {
                // Opens the full user manual popup.
                showUserManualAllPopup();
            }
                break;
            case R.id.switchtv:
            {
                // The switch label starts a fresh device search, disconnecting first when a device
                // is linked.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    AndPermission.with(this)
                            .runtime()
                            .permission("android.permission.ACCESS_FINE_LOCATION")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permisstons) {
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴","蓝牙已开启");

                                    // With no device chosen yet, the search starts at once.
                                    if(monitoredDevice == null){
                                        Log.i("温柔体贴","没有连接过");
                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        // The popup is shown before its list is cleared and
                                        // rebound, so searchDevicePopupDialog already exists when
                                        // setListViewDataSource is called on it. Clearing searchDeviceItems
                                        // drops devices from an earlier search.
                                        showSearchDevicePopup();
                                        searchDeviceItems.clear();
                                        searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);

                                        // A scan already running is reused; its callback keeps
                                        // filling the cleared list.
                                        if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                            Log.i("温柔体贴","正在扫描中...");
                                        }
                                        else{
                                            BleManager.getInstance().scan(bleScanCallback);
                                        }
                                    }
                                    else{
                                        Log.i("温柔体贴","连接过");
                                        if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED){
                                            Log.i("温柔体贴","已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            showSearchDevicePopup();
                                            searchDeviceItems.clear();
                                            searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);

                                            if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                                Log.i("温柔体贴","正在扫描中...");
                                            }
                                            else{
                                                BleManager.getInstance().scan(bleScanCallback);
                                            }
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING){
                                            Log.i("温柔体贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED){
                                            Log.i("温柔体贴","已连接");
                                            // Disconnect first; onDisConnected then opens the
                                            // search popup and starts a scan because of this
                                            // reason.
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SWITCH;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(monitoredDevice);

                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING){
                                            Log.i("温柔体贴","断开中...");
                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permisstons) {
                                    showToast("请先开启定位权限！");
                                }
                            })
                            .start();

                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){//系统高于/等于 6.0
                    AndPermission.with(this)
                            .runtime()
                            .permission("android.permission.ACCESS_COARSE_LOCATION")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permisstons) {
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴","蓝牙已开启");

                                    if(monitoredDevice == null){
                                        Log.i("温柔体贴","没有连接过");
                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        showSearchDevicePopup();
                                        searchDeviceItems.clear();
                                        searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);

                                        if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                            Log.i("温柔体贴","正在扫描中...");
                                        }
                                        else{
                                            BleManager.getInstance().scan(bleScanCallback);
                                        }
                                    }
                                    else{
                                        Log.i("温柔体贴","连接过");
                                        if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED){
                                            Log.i("温柔体贴","已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            showSearchDevicePopup();
                                            searchDeviceItems.clear();
                                            searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);

                                            if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                                Log.i("温柔体贴","正在扫描中...");
                                            }
                                            else{
                                                BleManager.getInstance().scan(bleScanCallback);
                                            }
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING){
                                            Log.i("温柔体贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED){
                                            Log.i("温柔体贴","已连接");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SWITCH;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(monitoredDevice);

                                        }
                                        else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING){
                                            Log.i("温柔体贴","断开中...");
                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permisstons) {
                                    showToast("请先开启定位权限！");
                                }
                            })
                            .start();

                }
                else{
                    // Below Android 6 the same decision runs without a permission request.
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

                    if (monitoredDevice == null) {
                        Log.i("温柔体贴", "没有连接过");
                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                        showSearchDevicePopup();
                        searchDeviceItems.clear();
                        searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);

                        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                            Log.i("温柔体贴", "正在扫描中...");
                        } else {
                            BleManager.getInstance().scan(bleScanCallback);
                        }
                    } else {
                        Log.i("温柔体贴", "连接过");
                        if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.i("温柔体贴", "已经断开了");
                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                            showSearchDevicePopup();
                            searchDeviceItems.clear();
                            searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);

                            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                Log.i("温柔体贴", "正在扫描中...");
                            } else {
                                BleManager.getInstance().scan(bleScanCallback);
                            }
                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                            Log.i("温柔体贴", "连接中...");
                            showToast("连接中，请稍等...");
                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                            Log.i("温柔体贴", "已连接");
                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SWITCH;
                            showHud("断开中...");
                            BleManager.getInstance().disconnect(monitoredDevice);

                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                            Log.i("温柔体贴", "断开中...");
                            showToast("断开中，请稍等...");
                        }
                    }
                }
            }
            break;
            case R.id.settingRel:
                // Opens settings with no extra.
                gotoNext(SettingActivity.class,null);
                break;
        }
    }


	/**
     * 显示温度预警弹窗
     */
	private void showTempWarningPopup() {
		// Both values are reset so that an empty value means nothing is saved for this phone
		// number.
		tempWarningTemp = "";
		warningTemp = tempWarningTemp;
		
		// 查询并加载温度预警
		queryTempWarning();
		
		// The picker gets the seven choices and the current value, empty when nothing is saved.
		tempWarningPopupDialog.setTemp(tempWarningList, warningTemp);
		// Wires the popup's own buttons before the listener is attached.
		tempWarningPopupDialog.setClickAction();
		
		// A new listener is passed each time the popup opens.
		tempWarningPopupDialog.setOnPopUpDialogButtonClickListener(new TempWarningPopupDialog.OnPopUpDialogButtonClickListener() {
			@Override
			public void onValueChanged(int oldVal, int newVal) {
				// newVal is taken as 1-based into tempWarningList, so newVal = 1 picks "37.0°C" and
				// newVal = 7 picks "40.0°C"; a value of 0 or above 7 throws
				// ArrayIndexOutOfBoundsException.
				tempWarningTemp = tempWarningList[newVal - 1];
			}
			
			@Override
			public void configButtonClick() {
				// The popup closes before the value is saved.
				tempWarningPopupDialog.dismiss();
				// With no saved value and no scroll, index 2, 38.0°C, is used; a saved value is
				// kept when the user confirms without scrolling because queryTempWarning preloaded
				// it.
				if (tempWarningTemp.equals("")) {
					tempWarningTemp = tempWarningList[2];
				}
				// warningTemp is what saveTempWarning and updateTempWarning write, so it must
				// be set before loadTempWarning.
				warningTemp = tempWarningTemp;
				// 加载并保存温度预警
				loadTempWarning();
				
				showToast("设置成功");
			}
		});
		
		tempWarningPopupDialog.show();
	}

	/**
     * 查询温度预警
     */
	private void queryTempWarning() {
		// One row per phone number holds the threshold as its display string, such as 38.5°C.
		String sql = "select * from TempWarning where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		
		// Leaves both fields empty when this phone number has no row.
		if (cursor.moveToFirst()) {
			// Only the first matching row is read; the insert-or-update in loadTempWarning keeps
			// one row per phone number.
			tempWarningTemp = cursor.getString(cursor.getColumnIndex("warning_temp"));
			warningTemp = tempWarningTemp;
		}
		
		cursor.close();
	}

	/**
     * 加载并保存温度预警
     */
	private void loadTempWarning() {
		Date date = new Date();
		long seconds = System.currentTimeMillis() / 1000;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

		String sql = "select * from TempWarning where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		
		// Inserts when this phone number has no row yet and updates it otherwise, so this path
		// keeps one row per number.
		if (!cursor.moveToFirst()) {
			saveTempWarning(date, seconds, time, 0);
		}
		
		if (cursor.moveToFirst()) {
			updateTempWarning(date, seconds, time, 0);
		}
		
		// Closed after both branches have run their write.
		cursor.close();
	}

	/**
     * 第一次点击确定时保存温度预警
     */
	private void saveTempWarning(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("phone_number", iApplication.phoneNumber);
		values.put("warning_temp", warningTemp);
		
		// Creates the row that loadTempWarning(double) reads on every reading.
		iDBUtils.insert("TempWarning", null, values);
	}
	
	/**
     * 第二次及以后点击确定时更新温度预警
     */
	private void updateTempWarning(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("warning_temp", warningTemp);
		
		String[] whereArgs = {iApplication.phoneNumber};
		// Rewrites only warning_temp on the row matching the phone number.
		iDBUtils.update("TempWarning", values, "phone_number = ?", whereArgs);
	}
	
	/**
     * 显示生理报警弹窗
     */
	private void showHighTempPopup(double temp) {
		// The popup shows the temperature that triggered the alarm.
		highTempPopupDialog.setTemp(temp);
		highTempPopupDialog.setClickAction();
		
		highTempPopupDialog.setOnPopUpDialogButtonClickListener(new HighTempPopupDialog.OnPopUpDialogButtonClickListener() {
			@Override
			public void remindLaterButtonClick() {
				// The remind-later button is the only action wired here; it swaps this popup for
				// the delay picker.
				highTempPopupDialog.dismiss();
				showRemindLaterPopup();
			}
		});
		
		// The alarm tone keeps looping while this popup is open.
		highTempPopupDialog.show();
	}
	
	/**
     * 显示稍后提醒弹窗
     */
	private void showRemindLaterPopup() {
		// Reset so that an empty value means no delay is saved.
		tempRemindLater = "";
		remindLater = tempRemindLater;
		
		// 查询并加载稍后提醒
		queryRemindLater();
		
		// The picker gets the seven delays and the current value.
		remindLaterPopupDialog.setRemindLater(remindLaterList, remindLater);
		remindLaterPopupDialog.setClickAction();
		
		remindLaterPopupDialog.setOnPopUpDialogButtonClickListener(new RemindLaterPopupDialog.OnPopUpDialogButtonClickListener() {
			@Override
			public void onValueChanged(int oldVal, int newVal) {
				// Same 1-based mapping as the warning list: newVal = 1 gives "15秒" and newVal = 7
				// gives "60分钟".
				tempRemindLater = remindLaterList[newVal - 1];
			}
			
			@Override
			public void configButtonClick() {
				remindLaterPopupDialog.dismiss();
				// With no saved value and no scroll, confirming picks 15 seconds.
				if (tempRemindLater.equals("")) {
					tempRemindLater = remindLaterList[0];
				}
				// remindLater must hold the choice before loadRemindLater, which persists it.
				remindLater = tempRemindLater;
				// 加载并保存稍后提醒
				loadRemindLater();
				
				showToast("设置成功");
				
				// If the alarm is ringing, confirming silences it, clears the ring flag so new
				// alarms can fire, and restarts the delay from now.
				if (iApplication.isRingTone) {
					Log.i("温柔体贴", "报警铃声");
					iApplication.isRingTone = false;
					
					// Playback is stopped and the shared player released and cleared, so the next
					// playerInitialize starts from null.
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
					
					// Moves RemindLaterPre's pre to now; loadRemindLater measures the chosen delay
					// from this moment, so with 5 minutes chosen at second T, readings over the
					// threshold can ring again from T+300.
					updateRemindLaterPre(date, seconds, time, 0);
				}
			}
		});
		
		remindLaterPopupDialog.show();
	}
	
	/**
     * 查询稍后提醒
     */
	private void queryRemindLater() {
		// Holds the delay as its display string, such as 10分钟, which getSecByRemindLater turns
		// into 600 seconds.
		String sql = "select * from RemindLater where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		
		if (cursor.moveToFirst()) {
			tempRemindLater = cursor.getString(cursor.getColumnIndex("remind_later"));
			remindLater = tempRemindLater;
		}
		
		cursor.close();
	}

	/**
     * 加载并保存稍后提醒
     */
	private void loadRemindLater() {
		Date date = new Date();
		long seconds = System.currentTimeMillis() / 1000;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

		String sql = "select * from RemindLater where phone_number = ?";
		String[] selectionArgs = {iApplication.phoneNumber};
		Cursor cursor = iDBUtils.rawQuery(sql, selectionArgs);
		
		// Same insert-or-update pattern as the warning threshold.
		if (!cursor.moveToFirst()) {
			saveRemindLater(date, seconds, time, 0);
		}
		
		if (cursor.moveToFirst()) {
			updateRemindLater(date, seconds, time, 0);
		}
		
		cursor.close();
	}

	/**
     * 第一次点击确定时保存稍后提醒
     */
	private void saveRemindLater(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("phone_number", iApplication.phoneNumber);
		values.put("remind_later", remindLater);
		
		iDBUtils.insert("RemindLater", null, values);
	}
	
	/**
     * 第二次及以后点击确定时更新稍后提醒
     */
	private void updateRemindLater(Date date, long seconds, String time, double temp) {
		ContentValues values = new ContentValues();
		values.put("remind_later", remindLater);
		
		String[] whereArgs = {iApplication.phoneNumber};
		iDBUtils.update("RemindLater", values, "phone_number = ?", whereArgs);
	}


    // 第一步用户手册
    private void showUserManualFirstStepPopup() {
        // Wires the step's search and scan buttons, then shows it.
        userManualFirstStepPopupDialog.setClickAction();
        userManualFirstStepPopupDialog.setOnPopUpDialogButtonClickListener(new UserManualFirstStepPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void searchDeviceButtonClick() {
                // 搜索设备
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Search device: location grant, then support and enabled checks, then the
                    // step popup closes and a fresh scan fills the search popup.
                    AndPermission.with(TemperatureMonitoringActivity.this).runtime().permission("android.permission.ACCESS_FINE_LOCATION").onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // 定位权限已开启
                            // 1. 检查是否不支持蓝牙功能
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                return;
                            }
                            // 2. 检查蓝牙是否未开启
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                return;
                            }
                            // 3. 扫描设备
                            Log.i("温柔体贴", "蓝牙已开启");
                            // 关闭第一步弹窗
                            userManualFirstStepPopupDialog.dismiss();
                            // 打开设备列表弹窗
                            showSearchDevicePopup();
                            // 清空数据源和UI
                            searchDeviceItems.clear();
                            searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);
                            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                Log.i("温柔体贴", "正在扫描中...");
                            } else {
                                // Results reach the popup through bleScanCallback.
                                BleManager.getInstance().scan(bleScanCallback);
                            }
                        }
                    }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // 定位权限被拒绝
                            showToast("请先开启定位权限！");
                        }
                    }).start();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android 6 to 9; the branch above already took 10 and later.
                    AndPermission.with(TemperatureMonitoringActivity.this).runtime().permission("android.permission.ACCESS_COARSE_LOCATION").onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // 定位权限已开启
                            // 1. 检查是否不支持蓝牙功能
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                return;
                            }
                            // 2. 检查蓝牙是否未开启
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                return;
                            }
                            // 3. 扫描设备
                            Log.i("温柔体贴", "蓝牙已开启");
                            // 关闭第一步弹窗
                            userManualFirstStepPopupDialog.dismiss();
                            // 打开设备列表弹窗
                            showSearchDevicePopup();
                            // 清空数据源和UI
                            searchDeviceItems.clear();
                            searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);
                            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                Log.i("温柔体贴", "正在扫描中...");
                            } else {
                                BleManager.getInstance().scan(bleScanCallback);
                            }
                        }
                    }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // 定位权限被拒绝
                            showToast("请先开启定位权限！");
                        }
                    }).start();
                } else {
                    // 1. 检查是否不支持蓝牙功能
                    if (!BleManager.getInstance().isSupportBle()) {
                        showToast("不支持蓝牙");
                        return;
                    }
                    // 2. 检查蓝牙是否未开启
                    if (!BleManager.getInstance().isBlueEnable()) {
                        showToast("蓝牙未开启");
                        return;
                    }
                    // 3. 扫描设备
                    Log.i("温柔体贴", "蓝牙已开启");
                    // 关闭第一步弹窗
                    userManualFirstStepPopupDialog.dismiss();
                    // 打开设备列表弹窗
                    showSearchDevicePopup();
                    // 清空数据源和UI
                    searchDeviceItems.clear();
                    searchDevicePopupDialog.setListViewDataSource(searchDeviceItems);
                    // Below Android 6 the same steps run without a permission request, and a scan
                    // already running is reused.
                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                        Log.i("温柔体贴", "正在扫描中...");
                    } else {
                        BleManager.getInstance().scan(bleScanCallback);
                    }
                }
            }

            @Override
            public void scanImageViewClick() {
                // 扫码添加
                // 1. 动态申请相机权限
                AndPermission.with(TemperatureMonitoringActivity.this).runtime().permission("android.permission.CAMERA").onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // 相机权限 已开启
                        Log.i("温柔体贴", "onGranted");
                        // Location grant level follows the same Android version split as the other
                        // paths.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AndPermission.with(TemperatureMonitoringActivity.this).runtime().permission("android.permission.ACCESS_FINE_LOCATION").onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    // 定位权限已开启
                                    // 1. 检查是否不支持蓝牙功能
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    // 2. 检查蓝牙是否未开启
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴", "蓝牙已开启");
                                    // With no device chosen, the step closes and the scanner opens
                                    // with the first-step request code.
                                    if (monitoredDevice == null) {
                                        Log.i("温柔体贴", "没有连接过");
                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        // 关闭第一步弹窗
                                        userManualFirstStepPopupDialog.dismiss();
                                        // 跳转扫描界面
                                        iApplication.isScanBackByFirstStep = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                                    } else {
                                        Log.i("温柔体贴", "连接过");
                                        if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                                            Log.i("温柔体贴", "已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            // 关闭第一步弹窗
                                            userManualFirstStepPopupDialog.dismiss();
                                            // 跳转扫描界面
                                            iApplication.isScanBackByFirstStep = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                            Log.i("温柔体贴", "连接中...");
                                            showToast("连接中，请稍等...");
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                            Log.i("温柔体贴", "已连接");
                                            // The first step stays open; onDisConnected closes it
                                            // and opens the scanner after the link drops.
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_FIRST_STEP_SCAN;
                                            // 显示 加载中框
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(monitoredDevice);
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                                            Log.i("温柔体贴", "断开中...");
                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            }).onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    // 定位权限被拒绝
                                    showToast("请先开启定位权限！");
                                }
                            }).start();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AndPermission.with(TemperatureMonitoringActivity.this).runtime().permission("android.permission.ACCESS_COARSE_LOCATION").onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    // 定位权限已开启
                                    // 1. 检查是否不支持蓝牙功能
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    // 2. 检查蓝牙是否未开启
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴", "蓝牙已开启");
                                    if (monitoredDevice == null) {
                                        Log.i("温柔体贴", "没有连接过");
                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        // 关闭第一步弹窗
                                        userManualFirstStepPopupDialog.dismiss();
                                        // 跳转扫描界面
                                        iApplication.isScanBackByFirstStep = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                                    } else {
                                        Log.i("温柔体贴", "连接过");
                                        if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                                            Log.i("温柔体贴", "已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            // 关闭第一步弹窗
                                            userManualFirstStepPopupDialog.dismiss();
                                            // 跳转扫描界面
                                            iApplication.isScanBackByFirstStep = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                            Log.i("温柔体贴", "连接中...");
                                            showToast("连接中，请稍等...");
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                            Log.i("温柔体贴", "已连接");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_FIRST_STEP_SCAN;
                                            // 显示 加载中框
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(monitoredDevice);
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                                            Log.i("温柔体贴", "断开中...");
                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            }).onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    // 定位权限被拒绝
                                    showToast("请先开启定位权限！");
                                }
                            }).start();
                        } else {
                            // 1. 检查是否不支持蓝牙功能
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                return;
                            }
                            // 2. 检查蓝牙是否未开启
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                return;
                            }
                            Log.i("温柔体贴", "蓝牙已开启");
                            if (monitoredDevice == null) {
                                Log.i("温柔体贴", "没有连接过");
                                disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                // 关闭第一步弹窗
                                userManualFirstStepPopupDialog.dismiss();
                                // 跳转扫描界面
                                iApplication.isScanBackByFirstStep = true;
                                Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                            } else {
                                Log.i("温柔体贴", "连接过");
                                if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                                    Log.i("温柔体贴", "已经断开了");
                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                    // 关闭第一步弹窗
                                    userManualFirstStepPopupDialog.dismiss();
                                    // 跳转扫描界面
                                    iApplication.isScanBackByFirstStep = true;
                                    Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                                } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                    Log.i("温柔体贴", "连接中...");
                                    showToast("连接中，请稍等...");
                                } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                    Log.i("温柔体贴", "已连接");
                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_FIRST_STEP_SCAN;
                                    // 显示 加载中框
                                    showHud("断开中...");
                                    BleManager.getInstance().disconnect(monitoredDevice);
                                } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                                    Log.i("温柔体贴", "断开中...");
                                    showToast("断开中，请稍等...");
                                }
                            }
                        }
                    }
                }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // 相机权限 未开启
                        Log.i("温柔体贴", "onDenied");
                        // Without the camera nothing else happens and the step stays open.
                        showToast("请先开启相机权限");
                    }
                }).start();
            }
        });
        userManualFirstStepPopupDialog.show();
    }

    // 第二步用户手册
    private void showUserManualSecondStepPopup() {
        // The second step only has a dismiss button.
        userManualSecondStepPopupDialog.setClickAction();
        userManualSecondStepPopupDialog.setOnPopUpDialogButtonClickListener(new UserManualSecondStepPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void gotItButtonClick() {
                // 了解了
                userManualSecondStepPopupDialog.dismiss();
            }
        });
        // Shown with its button already wired.
        userManualSecondStepPopupDialog.show();
    }

    // 用户手册（某一个界面）
    private void showUserManualAllPopup() {
        // The full manual popup also only has a dismiss button.
        userManualAllPopupDialog.setClickAction();
        userManualAllPopupDialog.setOnPopUpDialogButtonClickListener(new UserManualAllPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void gotItButtonClick() {
                // 了解了
                userManualAllPopupDialog.dismiss();
            }
        });
        userManualAllPopupDialog.show();
    }



    /**
     * 显示搜索设备的弹框
     */
    private void showSearchDevicePopup() {

        // The list view and click actions are prepared before the listener is attached and the
        // popup is shown.
        searchDevicePopupDialog.setListView();
        searchDevicePopupDialog.setClickAction();
        // The scan button and list taps are the two actions handled here.
        searchDevicePopupDialog.setOnPopUpDialogButtonClickListener(new SearchDevicePopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void scanButtonClick() {

                // Scan inside the search popup follows the same camera-then-location chain as the
                // nav scan button.
                AndPermission.with(TemperatureMonitoringActivity.this)
                        .runtime()
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {

                                // Fine location from Android 10, coarse from 6 to 9, none below 6.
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

                                                    // A null monitoredDevice means no device has been picked
                                                    // from the list in this activity, so the scan screen
                                                    // opens.
                                                    if (monitoredDevice == null) {

                                                        Log.i("温柔体贴", "没有连接过");
                                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                        // The popup is closed before the scanner opens; a
                                                        // failed scan result reopens it from
                                                        // onActivityResult.
                                                        searchDevicePopupDialog.dismiss();
                                                        iApplication.isScanBackBySearchDevice = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                        startActivityForResult(intent, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                                                    } else {
                                                        Log.i("温柔体贴", "连接过");
                                                        if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {

                                                            Log.i("温柔体贴", "已经断开了");
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                            searchDevicePopupDialog.dismiss();
                                                            iApplication.isScanBackBySearchDevice = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                            startActivityForResult(intent, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                                            Log.i("温柔体贴", "连接中...");
                                                            showToast("连接中，请稍等...");
                                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                                            Log.i("温柔体贴", "已连接");
                                                            // onDisConnected closes the search popup and opens
                                                            // the scanner once the link has dropped.
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SEARCH_DEVICE_SCAN;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(monitoredDevice);
                                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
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

                                                    if (monitoredDevice == null) {

                                                        Log.i("温柔体贴", "没有连接过");

                                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                        searchDevicePopupDialog.dismiss();
                                                        iApplication.isScanBackBySearchDevice = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                        startActivityForResult(intent, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                                                    } else {
                                                        Log.i("温柔体贴", "连接过");
                                                        if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {

                                                            Log.i("温柔体贴", "已经断开了");

                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                            searchDevicePopupDialog.dismiss();
                                                            iApplication.isScanBackBySearchDevice = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                                            startActivityForResult(intent, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {

                                                            Log.i("温柔体贴", "连接中...");
                                                            showToast("连接中，请稍等...");
                                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {

                                                            Log.i("温柔体贴", "已连接");

                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SEARCH_DEVICE_SCAN;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(monitoredDevice);
                                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {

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
                                    // Below Android 6 the checks and the decision run directly.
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

                                    if (monitoredDevice == null) {

                                        Log.i("温柔体贴", "没有连接过");

                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        searchDevicePopupDialog.dismiss();
                                        iApplication.isScanBackBySearchDevice = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                                    } else {
                                        Log.i("温柔体贴", "连接过");
                                        if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {

                                            Log.i("温柔体贴", "已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            searchDevicePopupDialog.dismiss();
                                            iApplication.isScanBackBySearchDevice = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                            Log.i("温柔体贴", "连接中...");

                                            showToast("连接中，请稍等...");
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                            Log.i("温柔体贴", "已连接");

                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SEARCH_DEVICE_SCAN;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(monitoredDevice);
                                        } else if (BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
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

                // monitoredDevice is replaced before the old connection state is checked. A previously
                // connected device is not disconnected here.
                showHud("连接中...");
                // The position must be within searchDeviceItems, or get throws.
                SearchDevicePopupItemData data = searchDeviceItems.get(position);
                monitoredDevice = data.bleDevice;

                // The result of the connection arrives in bleGattCallback. deviceUuid and deviceMac are
                // set after connect() is called, so that callback must not run before this method
                // returns.
                BleManager.getInstance().connect(monitoredDevice, bleGattCallback);
                // uuid is empty for scanned entries, so only the mac is kept for the
                // ConnectedPeripheral row.
                deviceUuid = data.uuid;
                deviceMac = data.mac;
                // Takes everything after the first 8 characters of the mac as deviceNumber. A mac
                // shorter than 8 characters throws here, and this runs after connect() has already
                // been started.
                deviceNumber = deviceMac.substring(8);
            }
        });
        // Shown last, after its list view, actions and listener are set.
        searchDevicePopupDialog.show();
    }

    /**
     * 得到格式化了的 mac
     *
     * @param source 没有格式化的 mac
     * @return 格式化了的 mac
     */
    private String getMac(String source) {

        // Null or empty input returns null.
        if (TextUtils.isEmpty(source)) {

            return null;
        }
        String mac = "";
        String[] strings = new String[6];
        String temp = "";
        // A colon anywhere means the address is already separated, so colons are simply removed:
        // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
        if (source.contains(":")) {

            mac = source.replace(":", "");
        } else {

            // Otherwise the first twelve characters are cut into six pairs; shorter input throws
            // StringIndexOutOfBoundsException and characters past the twelfth are dropped.
            for (int i = 0; i <= 5; i++) {

                temp = source.substring(2 * i, 2 * i + 2);
                strings[i] = temp;
            }
            // The pairs are joined with colons: AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
            for (int i = 0; i < strings.length; i++) {

                if (i == 0) {

                    mac = strings[i];
                } else {

                    mac = mac + ":" + strings[i];
                }
            }
        }
        // Returns the empty string only if neither branch assigned one, which the checks above
        // leave unreachable for non-empty input.
        return mac;
    }

    /**
     * 查找 ConnectedPeripheral 表
     */
    private void loadConnectedPeripheral() {

        // Only the current second is written as sorted_key; it orders ConnectedPeripheral so
        // loadData picks the latest device.
        Date currentDate = new Date();
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = simpleDateFormat.format(currentDate);

        // Matches on deviceMac exactly as it was set in itemClick, so the stored mac must use the same
        // formatting every time.
        String sql = "select * from ConnectedPeripheral where mac = ?";
        String[] condition = new String[]{deviceMac};

        Cursor cursor = iDBUtils.rawQuery(sql, condition);
        // Insert for a new mac, update for a known one.
        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "ConnectedPeripheral 表无数据");
            saveConnectedPeripheral(currentDate, sortedKey, format, 0);
        }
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

        // sorted_key makes this device the newest; uuid and mac come from the fields set by
        // whichever path chose the device.
        values.put("sorted_key", sortedKey);
        values.put("phone_number", iApplication.phoneNumber);
        values.put("uuid", deviceUuid);
        values.put("mac", deviceMac);

        // A result of -1 is treated as a failed insert and only logged.
        long result = iDBUtils.insert("ConnectedPeripheral", null, values);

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
        // Only sorted_key changes, moving a known device to the top of the reconnect order.
        values.put("sorted_key", sortedKey);

        String whereClause = "mac = ?";
        String[] whereArgs = {deviceMac};
        // One matching row is the expected case; any other count is logged as a failure.
        int count = iDBUtils.update("ConnectedPeripheral", values, whereClause, whereArgs);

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

        // Builds the current time to derive today's date key.
        Date currentDate = new Date();
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = simpleDateFormat.format(currentDate);
        // Keeps the yyyy-MM-dd part, which keys today's row.
        format = format.substring(0, 10);

        String tempSql = "select * from FirmwareUpgrade where date = ?";
        String[] tempCondition = new String[]{format};

        Cursor cursor = iDBUtils.rawQuery(tempSql, tempCondition);
        // First connect of the day: the day is recorded before the server check, so later connects
        // today skip the check even if it fails.
        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "今天没有提醒过");
            saveFirmwareUpgrade(currentDate, sortedKey, format, 0);

            //开始检查更新
            checkServer();
        }

        // Already checked today: go straight to the temperature and battery phase on the stored
        // gatt.
        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "今天已经提醒过了，不处理！");
            // The phase must be set before loadGatt, which acts only on services matching it.
            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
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

        // The caller already passes a ten-character date, so this cut leaves it unchanged.
        String date = format;
        date = date.substring(0, 10);
        ContentValues values = new ContentValues();
        values.put("phone_number", iApplication.phoneNumber);
        // The row's date is what loadFirmwareUpgrade queries.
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

        // The HUD is hidden by FirmwareBR on failure or after the device's version has been read.
        showHud("正在检查更新...");
        firmware();
    }

    /**
     * 发送服务请求
     * (查找新固件)
     */
    private void firmware() {

        // Describes the request: an HTTP GET of /firmware carrying the session token.
        ISerializable iSerializable = new ISerializable();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", iApplication.x_jwt);

        iSerializable.setWhat(Constants.WHAT_FIRMWARE);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_FIRMWARE);
        iSerializable.setMethod("/firmware");
        iSerializable.setParameters(parameters);

        // The action is made explicit to this app's package; the Messenger wraps iBSAccessHandler
        // and travels with the request.
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());

        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));

        // Nothing is returned here; FirmwareBR is the code in this screen that acts on firmware
        // results.
        startService(intent);
    }


    // 解析蓝牙 服务、属性
    private void loadGatt() {
        // Walks every service on the stored gatt and acts only on those matching the current
        // bluetoothServices phase; services for other phases are passed over.
        for (BluetoothGattService service : gatt.getServices()) {
            UUID uuid_service = service.getUuid();

            // indexOf(...) > 0 needs the short id after index 0; in the usual 128-bit string form
            // of a 16-bit id it starts at index 4.
            if (uuid_service.toString().indexOf("1809") > 0) {
                // 温度 & 电量 服务
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE) {
                    Log.i("温柔体贴", "处理温度&电量服务#1");

                    // Only the temperature and interval characteristics of this service are used.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        // The Handler posts to the main looper, so loadGatt may also run from the
                        // download thread. The 1000 ms delay and the 2000 ms delay on
                        // the battery branch stagger the subscriptions so they are not started at
                        // the same moment.
                        if (uuid_chara.toString().indexOf("2a1c") > 0) {
                            // 温度
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The temperature characteristic is subscribed with indicate,
                                    // the battery one with notify.
                                    BleManager.getInstance().indicate(
                                            monitoredDevice,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleIndicateCallback() {
                                                @Override
                                                public void onIndicateSuccess() {
                                                    Log.i("温柔体贴", "***2a1c 打开通知操作成功");
                                                }

                                                @Override
                                                public void onIndicateFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***2a1c 打开通知操作失败 " + exception);
                                                }

                                                // The first four bytes are read as a little-endian
                                                // int in hundredths of a degree: bytes 6E 0E 00 00
                                                // give 3694, which becomes 36.94 and rounds to 36.9.
                                                // Data shorter than four bytes throws.
                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // 解析回调数据
                                                    double temperature = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                    // 保留小数位
                                                    temperature = new BigDecimal(temperature / 100).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                                    // Readings rounded below -20 or above 50 are dropped
                                                    // before the label, storage or alarm see them.
                                                    if(temperature < -20) {
                                                        Log.i("温柔体贴", "温度低于-20°C，不处理");
                                                        return;
                                                    } else if(temperature > 50) {
                                                        Log.i("温柔体贴", "温度高于50°C，不处理");
                                                        return;
                                                    }
                                                    // Only in-range readings reach the label.
                                                    currTemptv.setText(String.valueOf(temperature) + "°C");

                                                    // Saving and uploading are limited inside
                                                    // loadUploadStatusPre to one per minute; the alarm
                                                    // check below runs on every accepted reading.
                                                    loadUploadStatusPre(temperature);

                                                    // 超温处理
                                                    loadTempWarning(temperature);
                                                }
                                            });
                                }
                            }, 1000);
                        } else if (uuid_chara.toString().indexOf("2a21") > 0) {
                            // 信号产生间隔
                            byte[] instPeriod = new byte[]{1, 0};
                            // Writes {1, 0}, the value 1 as a little-endian 16-bit number, at once
                            // and without a delay.
                            BleManager.getInstance().write(
                                    monitoredDevice,
                                    uuid_service.toString(),
                                    uuid_chara.toString(),
                                    instPeriod,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int code, int value, byte[] justWrite) {
                                            Log.i("温柔体贴", "***2a21 写入成功");
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            Log.i("温柔体贴", "***2a21 写入失败 " + exception);
                                        }
                                    });
                        }
                    }
                }
            } else if (uuid_service.toString().indexOf("180f") > 0) {
                // 电量
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE) {
                    // Battery is handled only in the same phase as temperature.
                    Log.i("温柔体贴", "处理温度&电量服务#2");
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        // Only the level characteristic is subscribed, two seconds after the walk.
                        if (uuid_chara.toString().indexOf("2a19") > 0) {
                            // 电量百分比
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Each notification carries the current level.
                                    BleManager.getInstance().notify(
                                            monitoredDevice,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***2a19 打开通知操作成功");
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***2a19 打开通知操作失败 " + exception);
                                                }

                                                // The first byte is the percentage; 100 or more
                                                // shows as 100%, and 20 or below enters the
                                                // low-battery check, so 20 itself counts as low.
                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    int value = data[0];
                                                    if (value >= 100) {
                                                        batteryPercentagetv.setText("100%");
                                                    } else {
                                                        batteryPercentagetv.setText(String.valueOf(value + "%"));
                                                    }

                                                    // At most one tone per 15 minutes follows, enforced
                                                    // by loadLowBatteryRingTonePre.
                                                    if (value <= 20) {
                                                        Log.i("温柔体贴", "电量不足");
                                                        // An active temperature alarm suppresses the
                                                        // low-battery tone so the shared player keeps the
                                                        // alarm.
                                                        if (iApplication.isRingTone) {
                                                            // 报警铃
                                                            Log.i("温柔体贴", "有报警铃声时，屏蔽其他提示音");
                                                            return;
                                                        } else {
                                                            // 低电量提醒
                                                            loadLowBatteryRingTonePre();
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }, 2000);
                        }
                    }
                }
            } else if (uuid_service.toString().indexOf("180a") > 0) {
                // 设备信息服务
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_DEVICE_INFOMATION) {
                    // Entered after FirmwareBR has stored the server version and URL.
                    Log.i("温柔体贴", "处理设备信息");
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        if (uuid_chara.toString().indexOf("2a26") > 0) {
                            // Reads the version once; the rest of this phase runs in the read
                            // callback.
                            BleManager.getInstance().read(
                                    monitoredDevice,
                                    uuid_service.toString(),
                                    uuid_chara.toString(),
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            // The bytes become a string with the platform charset
                                            // and are compared exactly with serverVersion.
                                            localVersion = new String(data);
                                            Log.i("温柔体贴", "本地固件版本 " + localVersion);

                                            // Any difference, newer or older, offers the upgrade.
                                            if (serverVersion.equals(localVersion)) {
                                                Log.i("温柔体贴", "版本相同无需升级");
                                                hideHud();
                                                showToast("已是最新版本");

                                                // 获取温度&电量
                                                bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                                // Re-entering loadGatt with the new phase subscribes
                                                // to temperature and battery on the same gatt.
                                                loadGatt();
                                            } else {
                                                Log.i("温柔体贴", "版本不同需升级");

                                                hideHud();

                                                // Not cancelable, so the user must pick upgrade or
                                                // cancel.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(TemperatureMonitoringActivity.this);

                                                builder.setTitle("发现新的固件版本");
                                                builder.setMessage("是否升级？");
                                                builder.setCancelable(false);
                                                // 确定
                                                builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        // The HUD covers the permission request and the
                                                        // download.
                                                        showHud("固件下载中...");

                                                        // Storage write permission is requested from Android
                                                        // 6 because the image is saved under external
                                                        // storage.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                            Log.i("温柔体贴", "系统高于 6.0");

                                                            AndPermission.with(TemperatureMonitoringActivity.this)
                                                                    .runtime()
                                                                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                                                                    .onGranted(new Action<List<String>>() {
                                                                        @Override
                                                                        public void onAction(List<String> permissions) {
                                                                            Log.i("温柔体贴", "onGranted");
                                                                            // The download runs on its own thread.
                                                                            downloadFirmware();
                                                                        }
                                                                    }).onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    showToast("请先开启文件写入权限！");
                                                                }
                                                            }).start();
                                                        } else {
                                                            Log.i("温柔体贴", "系统不高于 6.0");
                                                            downloadFirmware();
                                                        }
                                                    }
                                                });
                                                // 取消
                                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Cancel skips the upgrade and starts normal
                                                        // readings.
                                                        dialog.dismiss();

                                                        // 获取温度&电量
                                                        bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                                        // Same switch to the temperature and battery phase
                                                        // as when versions match.
                                                        loadGatt();
                                                    }
                                                });

                                                builder.create().show();
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            // A failed read skips the upgrade and goes on to phase 1.
                                            Log.i("温柔体贴", "本地固件版本&读取失败");
                                            // A failed read also hides the check HUD.
                                            hideHud();
                                            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                            loadGatt();
                                        }
                                    });
                        }
                    }
                }
            } else if (uuid_service.toString().indexOf("ffc0") > 0) {
                // 固件升级服务
                if(bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_OAD) {
                    // Entered from download once the image is in localData and the counters are
                    // reset.
                    Log.i("温柔体贴", "处理固件升级");

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        // Subscriptions are staggered at 100, 300 and 500 ms for identify, block
                        // and state.
                        if (uuid_chara.toString().indexOf("ffc1") > 0) {

                            // Identify
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            monitoredDevice,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***ffc1 打开通知操作成功");

                                                    // Half a second after the identify subscription
                                                    // succeeds the header is written; new Handler() uses
                                                    // the looper of the thread running this callback.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Skipped once writing has started, so a repeated
                                                            // subscribe success does not resend the header.
                                                            if (isStartWriteTo == false) {
                                                                // currPackage is 0 here because download reset it,
                                                                // so bytes 0 to 15 of the image are sent.
                                                                byte[] data = {
                                                                        localData[currPackage * packageSize + 0],
                                                                        localData[currPackage * packageSize + 1],
                                                                        localData[currPackage * packageSize + 2],
                                                                        localData[currPackage * packageSize + 3],
                                                                        localData[currPackage * packageSize + 4],
                                                                        localData[currPackage * packageSize + 5],
                                                                        localData[currPackage * packageSize + 6],
                                                                        localData[currPackage * packageSize + 7],
                                                                        localData[currPackage * packageSize + 8],
                                                                        localData[currPackage * packageSize + 9],
                                                                        localData[currPackage * packageSize + 10],
                                                                        localData[currPackage * packageSize + 11],
                                                                        localData[currPackage * packageSize + 12],
                                                                        localData[currPackage * packageSize + 13],
                                                                        localData[currPackage * packageSize + 14],
                                                                        localData[currPackage * packageSize + 15],
                                                                };

                                                                // Written to the identify characteristic itself.
                                                                BleManager.getInstance().write(
                                                                        monitoredDevice,
                                                                        uuid_service.toString(),
                                                                        uuid_chara.toString(),
                                                                        data,
                                                                        new BleWriteCallback() {
                                                                            @Override
                                                                            public void onWriteSuccess(int code, int value, byte[] justWrite) {
                                                                                Log.i("温柔体贴", "***ffc1 写入成功");

                                                                                // Only a confirmed write opens the block phase;
                                                                                // until then block requests are ignored.
                                                                                isStartWriteTo = true;
                                                                            }

                                                                            @Override
                                                                            public void onWriteFailure(BleException exception) {
                                                                                Log.i("温柔体贴", "***ffc1 写入失败 " + exception);
                                                                            }
                                                                        });
                                                            }
                                                        }
                                                    }, 500);
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***ffc1 打开通知操作失败 " + exception);
                                                }

                                                // Identify notifications are only logged.
                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    Log.i("温柔体贴", "Identify "+data);
                                                }
                                            });
                                }
                            }, 100);

                        } else if (uuid_chara.toString().indexOf("ffc2") > 0) {
                            // Block
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            monitoredDevice,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***ffc2 打开通知操作成功");
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***ffc2 打开通知操作失败 " + exception);
                                                }

                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // 手机开始升级之后，才处理
                                                    Log.i("温柔体贴", "Block " + data);
                                                    // Block requests before the header write was
                                                    // confirmed are logged and dropped.
                                                    if(isStartWriteTo == true) {
                                                        // The device names the block it wants in the first two
                                                        // bytes (low byte first), also when it asks again.
                                                        currPackage = (data[0] & 0xff) | (data[1] & 0xff) << 8;
                                                        Log.i("温柔体贴", "当前包序号 "+currPackage);

                                                        // Example: request bytes 10 01 give block 0x0110 =
                                                        // 272, so bytes 4352 to 4367 of the image are sent.
                                                        int startIndex1 = currPackage * packageSize;
                                                        // The reply echoes the two index bytes and appends
                                                        // sixteen image bytes, 18 bytes in all.
                                                        byte[] sendData = {
                                                                data[0],
                                                                data[1],
                                                                localData[startIndex1 + 0],
                                                                localData[startIndex1 + 1],
                                                                localData[startIndex1 + 2],
                                                                localData[startIndex1 + 3],
                                                                localData[startIndex1 + 4],
                                                                localData[startIndex1 + 5],
                                                                localData[startIndex1 + 6],
                                                                localData[startIndex1 + 7],
                                                                localData[startIndex1 + 8],
                                                                localData[startIndex1 + 9],
                                                                localData[startIndex1 + 10],
                                                                localData[startIndex1 + 11],
                                                                localData[startIndex1 + 12],
                                                                localData[startIndex1 + 13],
                                                                localData[startIndex1 + 14],
                                                                localData[startIndex1 + 15],
                                                        };

                                                        // Written back to the block characteristic.
                                                        BleManager.getInstance().write(
                                                                monitoredDevice,
                                                                uuid_service.toString(),
                                                                uuid_chara.toString(),
                                                                sendData,
                                                                new BleWriteCallback() {
                                                                    @Override
                                                                    public void onWriteSuccess(int code, int value, byte[] justWrite) {
                                                                        // After each confirmed block the index moves one
                                                                        // past it; once it reaches totalPackages the upgrade
                                                                        // counts as complete, so with 256 blocks the write
                                                                        // of block 255 ends it.
                                                                        Log.i("温柔体贴", "***ffc2 写入成功");

                                                                        // 包序号++
                                                                        currPackage++;

                                                                        // 当前包序号 >= 总包数，发送完了
                                                                        if(currPackage >= totalPackages) {
                                                                            Log.i("温柔体贴", "发送完了");

                                                                            // 隐藏加载框
                                                                            hideHud();

                                                                            // The success log is sent after this toast, with the
                                                                            // server version.
                                                                            showToast("固件升级完成，设备正在重启");

                                                                            // 升级日志（1成功，2失败）
                                                                            firmwareUpgradeLog(1, serverVersion, "无");
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onWriteFailure(BleException exception) {
                                                                        Log.i("温柔体贴", "***ffc2 写入失败 " + exception);
                                                                    }
                                                                });
                                                    } else {
                                                        Log.i("温柔体贴", "还没开始升级呢");
                                                    }
                                                }
                                            });
                                }
                            }, 300);

                        } else if (uuid_chara.toString().indexOf("ffc4") > 0) {

                            // State
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            monitoredDevice,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***ffc4 打开通知操作成功");
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***ffc4 打开通知操作失败 " + exception);
                                                }

                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    Log.i("温柔体贴", "@@@state "+data);
                                                    // Only the first byte is used as the state.
                                                    byte state = data[0];
                                                    Log.i("温柔体贴", "state "+ String.valueOf(state));

                                                    // Any nonzero state counts as an upgrade failure;
                                                    // zero is ignored.
                                                    if(state != 0) {
                                                        // The HUD is hidden and failure shown before the
                                                        // disconnect; the failure log below is sent right
                                                        // after the permission request is started, not after
                                                        // it completes.
                                                        hideHud();
                                                        showToast("固件升级失败");

                                                        // A live link is dropped with the passive reason, so
                                                        // onDisConnected tries to reconnect to the same
                                                        // device and readings resume through the normal
                                                        // connect path.
                                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                            AndPermission.with(TemperatureMonitoringActivity.this)
                                                                    .runtime()
                                                                    .permission("android.permission.ACCESS_FINE_LOCATION")
                                                                    .onGranted(new Action<List<String>>() {
                                                                        @Override
                                                                        public void onAction(List<String> permissions) {
                                                                            // 判断与本机蓝牙关联
                                                                            if(!BleManager.getInstance().isSupportBle()) {
                                                                                showToast("不支持蓝牙");
                                                                                return;
                                                                            }
                                                                            if(!BleManager.getInstance().isBlueEnable()) {
                                                                                showToast("蓝牙未开启");
                                                                                return;
                                                                            }
                                                                            Log.i("温柔体贴", "蓝牙已开启");

                                                                            // 判断与蓝牙外围设备连接
                                                                            if(monitoredDevice == null) {
                                                                                Log.i("温柔体贴", "没有连接过");
                                                                            } else {
                                                                                Log.i("温柔体贴", "连接过");

                                                                                // 获取连接状态
                                                                                if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                                                                                    Log.i("温柔体贴", "已经断开了");
                                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                                                                    Log.i("温柔体贴", "连接中...");
                                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                                                                    Log.i("温柔体贴", "已连接");

                                                                                    // The passive reason makes onDisConnected reconnect
                                                                                    // after this disconnect.
                                                                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;

                                                                                    // 断开蓝牙
                                                                                    showHud("断开中...");
                                                                                    BleManager.getInstance().disconnect(monitoredDevice);

                                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                                                                                    Log.i("温柔体贴", "断开中...");
                                                                                }
                                                                            }
                                                                        }
                                                                    }).onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    showToast("请先开启定位权限！");
                                                                }
                                                            }).start();
                                                        } else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                                                            AndPermission.with(TemperatureMonitoringActivity.this)
                                                                    .runtime()
                                                                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                                                                    .onGranted(new Action<List<String>>() {
                                                                        @Override
                                                                        public void onAction(List<String> permissions) {
                                                                            // 判断与本机蓝牙关联
                                                                            if(!BleManager.getInstance().isSupportBle()) {
                                                                                showToast("不支持蓝牙");
                                                                                return;
                                                                            }
                                                                            if(!BleManager.getInstance().isBlueEnable()) {
                                                                                showToast("蓝牙未开启");
                                                                                return;
                                                                            }
                                                                            Log.i("温柔体贴", "蓝牙已开启");

                                                                            // 判断与蓝牙外围设备连接
                                                                            if(monitoredDevice == null) {
                                                                                Log.i("温柔体贴", "没有连接过");
                                                                            } else {
                                                                                Log.i("温柔体贴", "连接过");

                                                                                // 获取连接状态
                                                                                if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                                                                                    Log.i("温柔体贴", "已经断开了");
                                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                                                                    Log.i("温柔体贴", "连接中...");
                                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                                                                    Log.i("温柔体贴", "已连接");

                                                                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;

                                                                                    // 断开蓝牙
                                                                                    showHud("断开中...");
                                                                                    BleManager.getInstance().disconnect(monitoredDevice);

                                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                                                                                    Log.i("温柔体贴", "断开中...");
                                                                                }
                                                                            }
                                                                        }
                                                                    }).onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    showToast("请先开启定位权限！");
                                                                }
                                                            }).start();
                                                        } else {
                                                            // Below Android 6 the same teardown runs directly.
                                                            Log.i("温柔体贴", "系统不高于 6.0");

                                                            // 判断与本机蓝牙关联
                                                            if(!BleManager.getInstance().isSupportBle()) {
                                                                showToast("不支持蓝牙");
                                                                return;
                                                            }
                                                            if(!BleManager.getInstance().isBlueEnable()) {
                                                                showToast("蓝牙未开启");
                                                                return;
                                                            }
                                                            Log.i("温柔体贴", "蓝牙已开启");

                                                            // 判断与蓝牙外围设备连接
                                                            if(monitoredDevice == null) {
                                                                Log.i("温柔体贴", "没有连接过");
                                                            } else {
                                                                Log.i("温柔体贴", "连接过");

                                                                // 获取连接状态
                                                                if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                                                                    Log.i("温柔体贴", "已经断开了");
                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTING) {
                                                                    Log.i("温柔体贴", "连接中...");
                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_CONNECTED) {
                                                                    Log.i("温柔体贴", "已连接");

                                                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;

                                                                    // 断开蓝牙
                                                                    showHud("断开中...");
                                                                    BleManager.getInstance().disconnect(monitoredDevice);

                                                                } else if(BleManager.getInstance().getConnectState(monitoredDevice) == BluetoothProfile.STATE_DISCONNECTING) {
                                                                    Log.i("温柔体贴", "断开中...");
                                                                }
                                                            }
                                                        }

                                                        // 升级日志（1成功，2失败）
                                                        firmwareUpgradeLog(2, serverVersion, "无");
                                                    }
                                                }
                                            });
                                }
                            }, 500);
                        }
                    }
                }
            }
        }
    }


    private void downloadFirmware() {
        // The name comes from the current local time as yyyyMMdd_HHmmss with .bin appended, so
        // each download gets a new name down to the second.
        String fileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".bin";
        // rawPath must already hold the server URL stored by FirmwareBR.
        download(rawPath, fileName);
    }

    private void download(String path, String fileName) {
        // Networking and file work run on a new thread; UI changes are posted to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // 5000 ms connect and read timeouts; a timeout throws and is handled like any
                    // download failure.
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestProperty("Charset", "UTF-8");
                    urlConnection.setRequestMethod("GET");
                    // Only HTTP 200 proceeds; any other code becomes an IOException caught below.
                    if (urlConnection.getResponseCode() == 200) {
                        Log.i("温柔体贴", "下载成功");
                        InputStream inputStream = urlConnection.getInputStream();
                        FileOutputStream fileOutputStream = null;
                        if (inputStream != null) {
                            FileUtils fileUtils = new FileUtils();
                            // FileUtils creates the temperature directory under external storage
                            // when missing, and the file is written there.
                            fileOutputStream = new FileOutputStream(fileUtils.createFile(fileName));
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Copies the body in 1024-byte chunks until read returns -1 at end of
                            // stream.
                            while ((len = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                            inputStream.close();
                        }
                        // fileOutputStream stays null only when the body stream was null, which is
                        // reported as a write failure.
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            Log.i("温柔体贴", "写入成功");
                            // The download HUD is swapped for the upgrade HUD on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showHud("固件升级中...");
                                }
                            });

                            // Rebuilds the same path FileUtils used so the new file is read back.
                            localPath = Environment.getExternalStorageDirectory().toString() + "/temperature/" + fileName;
                            Log.i("温柔体贴", "localPath " + localPath);
                            // Split the downloaded firmware into packages for writing over GATT
                            localData = file2Bytes(new File(localPath));
                            // file2Bytes returns null when reading fails.
                            Log.i("温柔体贴", "localData.lendth " + localData.length);
                            // State is reset before the upgrade phase so the header goes out once
                            // and blocks start at 0.
                            isStartWriteTo = false;
                            currPackage = 0;
                            packageSize = 16;
                            // Integer division: a 4096-byte image gives 256 blocks.
                            totalPackages = localData.length / packageSize;
                            Log.i("温柔体贴", "总包数 " + totalPackages);
                            // loadGatt runs here on the download thread; the subscriptions it
                            // starts in this phase are posted to the main looper with delays.
                            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_OAD;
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
                            // A failed write falls back to normal temperature and battery
                            // readings.
                            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                            loadGatt();
                        }
                    } else {
                        // Handled by the catch like any other download failure.
                        throw new IOException("HTTP " + urlConnection.getResponseCode());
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
                    // Any exception, including a non-200 status, falls back to normal readings.
                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                    loadGatt();
                }
            }
        }).start();
    }


    private byte[] file2Bytes(File file) {
        // 开辟一个1024大小的缓冲区
        byte[] buff = new byte[1024];
        try {
            // Reads the whole file into memory in 1024-byte chunks.
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            int len = 0;
            while ((len = fis.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            fis.close();
            bos.close();
            // The buffer holds every byte read, in order.
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null when reading fails.
            return null;
        }

    }

    /**
     * Posts an upgrade outcome to /firmware/upgrade_log: 1 after the last block is confirmed, 2
     * when the state characteristic reports a nonzero byte.
     */
    private void firmwareUpgradeLog(int status, String version, String log) {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        // The server version is sent as the version in both outcomes.
        parameters.put("status", status);
        parameters.put("version", version);
        parameters.put("log", log);
        iSerializable.setWhat(Constants.WHAT_FIRMWARE_UPGRADE_LOG);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_FIRMWARE_UPGRADE_LOG);
        iSerializable.setMethod("/firmware/upgrade_log");
        iSerializable.setParameters(parameters);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(this.iBSAccessHandler));
        startService(intent);
    }

    /**
     * Limits storage and upload of readings per phone number using the pre time in
     * UploadStatusPre.
     */
    private void loadUploadStatusPre(double temperature) {
        Date outerDate = new Date();
        long outerCurrentTimeMillis = System.currentTimeMillis() / 1000;
        String outerFormattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(outerDate);

        Cursor mUploadStatusPreCursor = this.iDBUtils.rawQuery("select * from UploadStatusPre where phone_number = ?",
                new String[]{this.iApplication.phoneNumber});
        // First reading ever for this number: record the time, save the reading and upload it.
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
            // Strictly more than 60 seconds: with pre at 1000, a reading at 1060 is skipped and
            // one at 1061 is saved and uploaded, moving pre to 1061.
            if (temp > 60) {
                Log.i("温柔体贴", "大于1分钟，存数据库&普通上报");
                // 存数据库
                updateUploadStatusPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                saveUploadStatus(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                // 向服务器上报信息
                uploadStatus(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
            }
        }
        // Readings inside the window leave no row and no upload.
        mUploadStatusPreCursor.close();
    }

    private void saveUploadStatusPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number", this.iApplication.phoneNumber);
        // pre is in seconds, matching the comparison in loadUploadStatusPre.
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
        // Only pre moves; the phone number row stays.
        contentValues.put("pre", currentTimeMillis);
        String where = "phone_number = ?";
        String[] args = {iApplication.phoneNumber};
        int result = this.iDBUtils.update("UploadStatusPre", contentValues, where, args);
        if (result == 1) {
            Log.i("温柔体贴", "UploadStatusPre（表）更新成功");
        } else {
            Log.i("温柔体贴", "UploadStatusPre（表）更新失败");
        }
    }

    /**
     * Every saved reading becomes a grid entry; loadRecently shows the newest seven.
     */
    private void saveUploadStatus(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key", currentTimeMillis);
        contentValues.put("phone_number", this.iApplication.phoneNumber);
        contentValues.put("last_update_time", dateStr);
        // Coordinates are stored as text and stay 0.0 before the first location update.
        contentValues.put("lat", String.valueOf(latitude));
        contentValues.put("lng", String.valueOf(longitude));
        contentValues.put("temperature", String.valueOf(temperature));
        boolean result = this.iDBUtils.insert("UploadStatus", null, contentValues) == -1;
        if (result) {
            Log.i("温柔体贴", "UploadStatus（表）插入失败");
        } else {
            Log.i("温柔体贴", "UploadStatus（表）插入成功");
            // The grid is refreshed only when the insert succeeded.
            loadRecently();
        }

    }

    private void uploadStatus(Date date, long currentTimeMillis, String dateStr, double temperature) {
        // Kept so UploadStatusBR can resend this exact reading when the server reports a failure.
        this.lastUploadDate = date;
        this.lastUploadMillis = currentTimeMillis;
        this.lastUploadDateStr = dateStr;
        this.lastUploadTemperature = temperature;

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        parameters.put("lastUpdateTime", dateStr);
        parameters.put("lat", latitude);
        parameters.put("lng", longitude);
        parameters.put("temperature", temperature);

        iSerializable.setWhat(Constants.WHAT_STATUS);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_STATUS);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(parameters);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(this.iBSAccessHandler));
        // From Android 8 the service is started with startForegroundService, below that with
        // startService.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("温柔体贴", "@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("温柔体贴", "@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    /**
     * Resends the stored last reading with the current coordinates; the method's own arguments are
     * not sent.
     */
    private void uploadStatusByFailure(Date date, long currentTimeMillis, String dateStr, double temperature) {

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        // The original time and temperature of the failed upload.
        parameters.put("lastUpdateTime", lastUploadDateStr);
        parameters.put("lat", latitude);
        parameters.put("lng", longitude);
        parameters.put("temperature", lastUploadTemperature);

        iSerializable.setWhat(Constants.WHAT_STATUS_BY_FAILURE);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_STATUS_BY_FAILURE);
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

    /**
     * Compares a reading with the saved threshold, or with 38 when this phone number has none, and
     * enters the alarm path when it is equal or above.
     */
    private void loadTempWarning(double temperature) {
        Date outerDate = new Date();
        long outerCurrentTimeMillis = System.currentTimeMillis() / 1000;
        String outerFormattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(outerDate);

        Cursor cursor = this.iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{this.iApplication.phoneNumber});
        // The 38 default matches the 38.0°C the picker falls back to.
        if (!cursor.moveToFirst() && temperature >= 38) {
            loadRemindLaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
        }
        if (cursor.moveToFirst()) {
            String warning_temp = cursor.getString(cursor.getColumnIndex("warning_temp"));
            // An unrecognised threshold string maps to 0.
            double actual = getActualByDescription(warning_temp);
            // Example: with 38.5°C saved, a reading of 38.5 triggers and 38.4 does not.
            if (temperature >= actual) {
                loadRemindLaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
            }
        }
        cursor.close();
    }

    /**
     * Decides whether this over-threshold reading should ring now.
     */
    private void loadRemindLaterPre(Date outerDate, long outerCurrentTimeMillis, String outerFormattedDate, double temperature) {
        Cursor mRemindLaterPreCursor = this.iDBUtils.rawQuery("select * from RemindLaterPre where phone_number = ?",
                new String[]{this.iApplication.phoneNumber});

        // No RemindLaterPre row means no alarm has fired for this number yet, so this one fires at
        // once if nothing is ringing.
        if (!mRemindLaterPreCursor.moveToFirst()) {
            // isBackground chooses between a popup now and a trigger flag with backTemp.
            if (!this.iApplication.isBackground) {
                if (!this.iApplication.isRingTone) {
                    // pre records when the first alarm fired; later alarms wait the remind-later
                    // delay from it.
                    saveRemindlaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    uploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                    saveUploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    // Set before playing so overlapping readings do not start a second alarm.
                    this.iApplication.isRingTone = true;
                    // The alarm tone loops until released, as the remind-later confirm does.
                    loadHighTempRingTone();
                    highTemp = temperature;
                    showHighTempPopup(temperature);
                }

            } else {
                if (!this.iApplication.isRingTone) {
                    saveRemindlaterPre(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    uploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);
                    saveUploadStatusWarning(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature);

                    this.iApplication.isRingTone = true;
                    loadHighTempRingTone();
                    // In the background no popup is shown; isTrigger and backTemp are left on the
                    // application object.
                    this.iApplication.isTrigger = true;
                    this.iApplication.backTemp = temperature;

                }

            }
        }

        // Later alarms go through the delay check.
        if (mRemindLaterPreCursor.moveToFirst()) {
            long preTime = mRemindLaterPreCursor.getLong(mRemindLaterPreCursor.getColumnIndex("pre"));
            loadRemindLater(outerDate, outerCurrentTimeMillis, outerFormattedDate, temperature, preTime);
        }
        mRemindLaterPreCursor.close();
    }

    private void saveRemindlaterPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number", this.iApplication.phoneNumber);
        contentValues.put("pre", currentTimeMillis);
        // A result of -1 is treated as a failed insert.
        long result = this.iDBUtils.insert("RemindLaterPre", null, contentValues);
        if (result == -1) {
            Log.i("温柔体贴", "RemindLaterPre（表）插入失败");
        } else {
            Log.i("温柔体贴", "RemindLaterPre（表）插入成功");
        }
    }

    private void updateRemindLaterPre(Date date, long currentTimeMillis, String dateStr, double temperature) {
        ContentValues contentValues = new ContentValues();
        // Only pre moves forward.
        contentValues.put("pre", currentTimeMillis);
        String whereClause = "phone_number = ?";
        String[] args = {iApplication.phoneNumber};
        int result = this.iDBUtils.update("RemindLaterPre", contentValues, whereClause, args);
        if (result == 1) {
            Log.i("温柔体贴", "RemindLaterPre（表）更新成功");
        } else {
            Log.i("温柔体贴", "RemindLaterPre（表）更新失败");
        }
    }

    /**
     * Fires a repeat alarm once the chosen delay has passed since pre; with no saved delay, 15
     * seconds applies.
     */
    private void loadRemindLater(Date date, long currentTimeMillis, String dateStr, double temperature, long preTime) {

        Cursor mRemindLaterCursor = this.iDBUtils.rawQuery("select * from RemindLater where phone_number = ?",
                new String[]{this.iApplication.phoneNumber});
        if (!mRemindLaterCursor.moveToFirst()) {
            // Example: pre at 1000 and no saved delay, so 15 seconds; a reading at 1014 is ignored
            // and one at 1015 rings.
            if (currentTimeMillis - preTime >= getSecByRemindLater("15秒")) {
                if (!this.iApplication.isBackground) {
                    // isRingTone blocks a repeat while one is already ringing.
                    if (!this.iApplication.isRingTone) {
                        uploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        saveUploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        this.iApplication.isRingTone = true;
                        loadHighTempRingTone();

                        highTemp = temperature;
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
            // getColumnIndexOrThrow fails with an exception if the column is missing.
            int columnIndex = mRemindLaterCursor.getColumnIndexOrThrow("remind_later");
            String sec = mRemindLaterCursor.getString(columnIndex);
            // Example: 20分钟 is 1200 seconds, so with pre at 5000 the next alarm can fire from
            // 6200.
            if (currentTimeMillis - preTime >= getSecByRemindLater(sec)) {
                if (!this.iApplication.isBackground) {
                    if (!this.iApplication.isRingTone) {
                        uploadStatusWarning(date, currentTimeMillis, dateStr, temperature);
                        saveUploadStatusWarning(date, currentTimeMillis, dateStr, temperature);

                        this.iApplication.isRingTone = true;
                        loadHighTempRingTone();

                        highTemp = temperature;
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

    /**
     * Same request shape as a normal upload but with isAlarm 1; UploadStatusWarningBR only logs
     * the result.
     */
    private void uploadStatusWarning(Date date, long currentTimeMillis, String dateStr, double temperature) {

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", this.iApplication.x_jwt);
        // Marks this upload as an alarm.
        parameters.put("isAlarm", 1);
        parameters.put("lastUpdateTime", dateStr);
        parameters.put("lat", latitude);
        parameters.put("lng", longitude);
        parameters.put("temperature", temperature);

        iSerializable.setWhat(Constants.WHAT_STATUS_WARNING);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_STATUS_WARNING);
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
		
		// triggerTime, the first ten characters of the passed time, groups warnings by day for
		// loadWarning.
		ContentValues cv = new ContentValues();

		//时间戳用来排序
		cv.put("sorted_key", sortedKey);
		
		// 手机号码
		cv.put("phone_number", iApplication.phoneNumber);
		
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

		// A result of -1 is treated as a failed insert.
		if (iDBUtils.insert("UploadStatusWarning", null, cv) == -1) {
			//认为插入失败
			Log.i("温柔体贴", "UploadStatusWarning（表）插入失败");
		} else {
			//认为插入成功，读取提醒
			Log.i("温柔体贴", "UploadStatusWarning（表）插入成功");
			// A successful insert refreshes today's count and maximum in the banner at once.
			loadWarning(date, sortedKey, lastUpdateTime, temperature, triggerTime);
		}
		
	}

	/**
	 * 根据稍后提醒时间获取对应时间（秒），无匹配时为900秒
	 * @param translation
	 * @return
	 */
	private long getSecByRemindLater(String translation) {
		// Maps the seven picker strings and the literal BBQ to seconds; anything else, including
		// an empty string, gives 900.
		boolean BBQ = translation.equals("BBQ");
		boolean _15second = translation.equals("15秒");
		boolean _5minute = translation.equals("5分钟");
		boolean _10minute = translation.equals("10分钟");
		boolean _15minute = translation.equals("15分钟");
		boolean _20minute = translation.equals("20分钟");
		boolean _30minute = translation.equals("30分钟");
		boolean _60minute = translation.equals("60分钟");
		
		// Default used when no string matches.
		long sec = 900;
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
		// Exact match on the seven picker strings; other strings give 0.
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
		// Limits the low-battery tone to once per 15 minutes per phone number.
		Date date = new Date();
		// 当前时间的秒数
		long nowSec = System.currentTimeMillis() / 1000;		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastUpdateTime = sdf.format(date);
		
		Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTonePre where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber
		});
		//判断无记录（第一次）的情况
		if (cursor.moveToFirst() == false) {
			// First low reading ever: record the time and play at once.
			saveLowBatteryRingTonePre(date, nowSec, lastUpdateTime, 0);
			loadLowBatteryRingTone();
		}
		
		// Example: pre at 2000, low readings at 2600 stay silent, and one at 2900 plays and moves
		// pre to 2900.
		if (cursor.moveToFirst() != false) {
			//判断时间间隔
			if (nowSec - cursor.getLong(cursor.getColumnIndex("pre")) >= getSecByRemindLater("15分钟")) {
				//更新提醒时间，提醒
				Log.i("温柔体贴", "到了呢");
				// The tone plays only after pre has been moved.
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
		// pre is the current second.
		ContentValues cv = new ContentValues();
		// 手机号码
		cv.put("phone_number", iApplication.phoneNumber);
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
		String whereClause = "phone_number = ?";
		String[] whereArgs = new String[] {
				iApplication.phoneNumber 
		};

		int count = iDBUtils.update("LowBatteryRingTonePre", cv, whereClause, whereArgs);
		// One matching row is the expected case.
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
		// Plays the saved low-battery tone once without looping, or the first default tone when
		// none is saved.
		Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber
		});
		
		//0-无设置时
		if (cursor.moveToFirst() == false) {
			//使用初始值
			playerInitialize(lowBatteryOriginSrc.get(0).resourceId, false);
		}
		
		//1-有设置时播放所选铃声
		if (cursor.moveToFirst()) {
			// The saved display name is mapped back to a raw resource.
			playerInitialize(getLowBatteryResourceIdBydisplayName(cursor.getString(cursor.getColumnIndex("display_name"))), false);
		}
		cursor.close();
	}

	/**
	 * 根据文字描述获取低电量铃声的资源id
	 * @param displayName
	 */
	private int getLowBatteryResourceIdBydisplayName(String displayName) {
		// Unmatched names fall back to the first tone.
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
		// Same lookup for the alarm tone, played looping.
		Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber
		});
		//0-无设置时
		if (cursor.moveToFirst() == false) {
			//使用初始值
			playerInitialize(highTempOriginSrc.get(0).resourceId, true);
		}
		
		//1-有设置时播放所选铃声
		if (cursor.moveToFirst()) {
			// Looping is on only for the alarm tone.
			playerInitialize(getHighTempResourceIdBydisplayName(cursor.getString(cursor.getColumnIndex("display_name"))), true);
		}
		cursor.close();
	}

	/**
	 * 根据文字描述获取高温铃声的资源id
	 * @param displayName
	 */
	private int getHighTempResourceIdBydisplayName(String displayName) {
		// Unmatched names fall back to the first alarm tone.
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
		// Same lookup for the disconnect tone, played once.
		Cursor cursor = iDBUtils.rawQuery("select * from BluetoothDisconnectRingTone where phone_number = ?", 
				new String[] {
			iApplication.phoneNumber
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
		// Unmatched names fall back to the first disconnect tone.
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
		
		// Only logs; a null player falls through to creating a new one.
		if (iApplication.mediaPlayer == null) {
			Log.i("温柔体贴", "mediaPlayer 为空");
		}
		
		//播放铃声之前先终止正在播放的(调用pause()、stop()和release()三个方法)
		if (iApplication.mediaPlayer != null) {
			
			// A playing player is stopped first; a paused or finished one is only released.
			if (iApplication.mediaPlayer.isPlaying()) {
				Log.i("温柔体贴", "mediaPlayer 不为空且正在播放");
				iApplication.mediaPlayer.pause();
				iApplication.mediaPlayer.stop();
				iApplication.mediaPlayer.release();
				iApplication.mediaPlayer = null;
			} else {
				// A player that is not playing is released, and the field keeps it until it is
				// overwritten below.
				iApplication.mediaPlayer.release();
			}
		}
		
		// Replaces the shared player on the application object, so any earlier tone is cut off by
		// the next one.
		iApplication.mediaPlayer = MediaPlayer.create(this, resourceId);
		
		//设置循环
		iApplication.mediaPlayer.setLooping(looping);
		// Starts at once; a looping tone keeps playing until released.
		iApplication.mediaPlayer.start();
	}
	
	
	/**
	 * 从 UploadStatus（本地最近上报）中读取数据。然后刷新显示。
	 * 
	 * 网格共7项，前面用空数据补齐，其后按时间从旧到新排列，最后一项为当前记录。
	 */
	private void loadRecently() {
		// Newest first; position 0 is the latest reading and is the one marked current.
		Cursor cursor = iDBUtils.rawQuery("select * from UploadStatus order by sorted_key desc", null);
		//1-无记录时全部显示空数据
		if (cursor.moveToFirst() == false) {
			// With no rows, seven placeholders are shown.
			items.clear();
			for (int i = 0; i < 7; i++) {
				TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
				data.tempStatus = 0;
				// -999 and the dash mark an empty slot.
				data.temp = -999;
				data.isCurr = false;
				data.time = "-";
				items.add(data);
			}
			adapter.notifyDataSetChanged();
		} 
		//2-有记录时按记录数处理显示
		if (cursor.moveToFirst()) {
			// Each count from 1 to 6 pads the front with 7 minus count placeholders, then adds
			// rows oldest to newest; with 3 rows that is 4 placeholders, then positions 2, 1 and
			// 0.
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
				// The single row is the current reading.
				cursor.moveToPosition(0);
				// Temperature is stored as text and parsed with new Double, which throws on a
				// non-numeric value.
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
				// Seven or more rows: only positions 6 down to 0, the newest seven, are shown,
				// oldest first.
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
				items.add(getDataBy(new Double(cursor.getString(cursor.getColumnIndex("temperature"))), true, cursor.getString(cursor.getColumnIndex("last_update_time"))));
				adapter.notifyDataSetChanged();
			}
		}
		// The adapter was notified inside each branch.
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
		// tempStatus bands: 1 below 36, 2 from 36 to 37 inclusive, 3 above 37, so 37.0 is band 2
		// and 37.1 band 3.
		TemperatureMonitoringGridItemData data = new TemperatureMonitoringGridItemData();
		if (temp < 36) {
			data.tempStatus = 1;
		}
		if (temp >= 36 && temp <= 37) {
			data.tempStatus = 2;
		}
		if (temp > 37) {
			data.tempStatus = 3;
		}
		data.temp = temp;
		data.isCurr = isCurr;
		// Characters 11 to 15 of yyyy-MM-dd HH:mm:ss are HH:mm; a time part of 14:05:09 shows as
		// 14:05.
		data.time = lastUpdateTime.substring(11, 16);
		
		return data;
	}


    // 读取数据库中当天的报警记录并显示
    private void loadWarning(Date date, long timestamp, String key_value, double warning, final String day)
    {
        // 查询当天的报警记录
        Cursor warningCursor = iDBUtils.rawQuery("select * from UploadStatusWarning where trigger_time = ? order by sorted_key desc", new String[] {day});
        // 没有报警记录时显示正常
        if (!warningCursor.moveToFirst()) {
            // No warnings today: the normal icon, message and colour.
            highTempiv.setBackgroundResource(R.drawable.temperature_monitoring_normal_temp);
            highTemptv.setText("疫情期间一定要保重身体健康,注意防护");
            highTemptv.setTextColor(getResources().getColor(R.color.cyanGreenColor));
        }
        if (warningCursor.moveToFirst()) {
            warningSrc.clear();
            // Collects every warning temperature of the day before sorting.
            for (int i = 0; i < warningCursor.getCount(); i++) {
                warningCursor.moveToPosition(i);
                double currentTemperature = new Double(warningCursor.getString(warningCursor.getColumnIndex("temperature")));
                warningSrc.add(currentTemperature);
            }
            // 按温度从高到低排序（精确到0.1度）
            Comparator<Double> comparator = new Comparator<Double>() {
                @Override
                public int compare(Double o1, Double o2)
                {
                    // Both values are scaled by ten and truncated toward zero; readings within the
                    // same 0.1 degree (37.56 and 37.51 both become 375) are ordered by their exact
                    // value. Subtracting two such ints cannot overflow for body temperatures.
                    int obj1 = new Double(o1 * 10).intValue();
                    int obj2 = new Double(o2 * 10).intValue();
                    return obj2 != obj1 ? obj2 - obj1 : Double.compare(o2, o1);
                }
            };
            // Sorts warningSrc in place, highest first.
            Collections.sort(warningSrc, comparator);
            highTempiv.setBackgroundResource(R.drawable.temperature_monitoring_high_temp);
            // After sorting, index 0 is the highest; warnings of 38.2, 39.1 and 38.7 give a count
            // of 3 and a maximum of 39.1.
            highTemptv.setText("高温预警:今日高温" + warningSrc.size() + "次,最高温度达" + warningSrc.get(0) + "°C");
            highTemptv.setTextColor(getResources().getColor(R.color.highTempColor__));
        }
        warningCursor.close();
    }

    // 显示HUD
    private void showHud(String text)
    {
        // Updates the tips text, then shows the dialog.
        m_pDialog.setTips(text);
        m_pDialog.show();
    }

    // 隐藏HUD
    private void hideHud()
    {
        // Used by every path that ends a connect, disconnect, check or download.
        m_pDialog.dismiss();
    }

    // 弹Toast消息
    private void showToast(String msg)
    {
        // Short toast on this activity.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // 获取手机状态栏高度
    public static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        // Looks up the platform status_bar_height dimension by name.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    // 获取屏幕宽度
    private int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Full width in pixels of the default display.
        return dm.widthPixels;
    }

    // dip转换像素
    private int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round: 20 dp at density 2.625 is 52.5 and becomes 53 px.
        return (int) (dpValue * scale + 0.5f);
    }

    // 像素转换dip
    private int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds the same way: 53 px at density 2.625 is about 20.19, which becomes 20 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    // 回到上一页
    private void goBack()
    {
        // Removes this activity from the application's list before finishing.
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    // 通过一个页面类和数据进入下一页
    private void gotoNext(Class<?> cls, @Nullable ISerializable isValue)
    {
        Intent intent = new Intent(this, cls);
        // A null value is put as a null extra.
        intent.putExtra("iSerializable", isValue);
        startActivity(intent);
    }

    // 开始网络定位（每10秒、超出1000米更新一次），未授权时提示开启定位权限
    private void location()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only checks the permission; when it is missing a toast is shown and no updates are
            // requested.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showToast("请先开启定位权限！");
            } else {
                // Network provider updates with at least 10 seconds and 1000 metres between them.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 1000, locationListener);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showToast("请先开启定位权限！");
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 1000, locationListener);
            }
        } else {
            // Below Android 6 no check is made.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 1000, locationListener);
        }
    }

    // 停止定位
    private void removeUpdates()
    {
        // Stops the updates started in location.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * 固件服务 - 固件广播接收者
     */
    private class FirmwareBR extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each receiver reads a Bundle under the data extra whose result string is JSON with a
            // state field.
            if (intent == null) {
                return;
            }
            // getExtras() must be non-null here, or this line throws.
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                // Success carries a token and a data object with version and rawPath.
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    // A returned token replaces the session token unless it equals no_x_jwt.
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    JSONObject data = json.getJSONObject("data");
                    serverVersion = data.getString("version");
                    Log.i("温柔体贴", "服务端固件版本 " + serverVersion);
                    rawPath = data.getString("rawPath");
                    Log.i("温柔体贴", "服务端固件地址 " + rawPath);
                    // Moves to the device information phase, where the device's own version is
                    // read and compared.
                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_DEVICE_INFOMATION;
                    loadGatt();
                }
                // failure and error both end the check with the same toast.
                if (json.getString("state").equals("failure")) {
                    hideHud();
                    showToast("检查更新失败");
                }
                if (json.getString("state").equals("error")) {
                    hideHud();
                    showToast("检查更新失败");
                }
            } catch (JSONException e) {
                // A malformed reply is treated like a failed check.
                e.printStackTrace();
                hideHud();
                showToast("检查更新失败");
            }
        }
    }

    /**
     * 固件日志服务 - 固件日志广播接收者
     */
    private class FirmwareUpgradeLogBR extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                // Only the token refresh and a log follow a successful log upload.
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "升级日志@成功/失败~上传成功");
                }
                if (json.getString("state").equals("failure")) {
                    Log.i("温柔体贴", "升级日志@成功/失败~上传失败");
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "升级日志@成功/失败~上传失败");
                }
            } catch (JSONException e) {
                // Malformed replies are only logged.
                Log.i("温柔体贴", "升级日志@成功/失败~上传失败");
            }
        }
    }

    /**
     * 文件工具 - 在外部存储的 temperature 目录下创建文件
     */
    private class FileUtils
    {
        /**
         * Absolute directory under external storage.
         */
        private String path;                        // 文件路径

        public FileUtils()
        {
            // The same directory that download rebuilds for localPath.
            path = Environment.getExternalStorageDirectory().toString() + "/temperature";
            File file = new File(path);
            if(!file.exists()) {
                Log.i("温柔体贴", "创建文件夹 " + path);
                // Creates the directory and any missing parents.
                file.mkdirs();
            }
        }

        public File createFile(String fileName)
        {
            // Only builds the File; the file is created when the output stream opens it.
            File file = new File(path, fileName);
            return file;
        }
    }

    /**
     * 体温计缓存记录 - 普通上报
     */
    private class UploadStatusBR extends BroadcastReceiver {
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
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                // Success only refreshes the token and logs.
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "普通上报成功");
                }
                // failure and error both trigger one resend of the stored last reading.
                if (json.getString("state").equals("failure")) {
                    Log.i("温柔体贴", "普通上报失败");
                    uploadStatusByFailure(lastUploadDate, lastUploadMillis, lastUploadDateStr, lastUploadTemperature);
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "普通上报失败");
                    uploadStatusByFailure(lastUploadDate, lastUploadMillis, lastUploadDateStr, lastUploadTemperature);
                }
            } catch (JSONException e) {
                // A malformed reply is treated like a failure and also resent.
                Log.i("温柔体贴", "普通上报失败");
                uploadStatusByFailure(lastUploadDate, lastUploadMillis, lastUploadDateStr, lastUploadTemperature);
            }
        }
    }

    /**
     * 体温计缓存记录 - 普通上报失败后重发
     */
    private class UploadStatusByFailureBR extends BroadcastReceiver {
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
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                // The resend's result is only logged here.
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "重发@@@普通上报成功");
                }
                if (json.getString("state").equals("failure")) {
                    // No further resend is started from this receiver.
                    Log.i("温柔体贴", "重发@@@普通上报失败");
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "重发@@@普通上报失败");
                }
            } catch (JSONException e) {
                Log.i("温柔体贴", "重发@@@普通上报失败");
            }
        }
    }

    /**
     * 报警上报 - 报警上报广播接收者
     */
    private class UploadStatusWarningBR extends BroadcastReceiver {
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
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                // Alarm upload results only refresh the token and log.
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "报警上报成功");
                }
                if (json.getString("state").equals("failure")) {
                    // A failed alarm upload is not resent.
                    Log.i("温柔体贴", "报警上报失败");
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "报警上报失败");
                }
            } catch (JSONException e) {
                Log.i("温柔体贴", "报警上报失败");
            }
        }
    }
}
