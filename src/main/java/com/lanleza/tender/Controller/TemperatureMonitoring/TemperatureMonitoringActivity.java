package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Scan.ScanActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.HighTempPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.RemindLaterPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.TempWarningPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualAllPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualFirstStepPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualSecondStepPopupDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {
    public static final int REQUEST_CODE_BY_MONITOR_SCAN = 101;
    public static final int REQUEST_CODE_BY_FIRST_STEP_SCAN = 102;
    public static final int REQUEST_CODE_BY_SEARCH_DEVICE_SCAN = 103;

    // region 各种弹窗
    private TempWarningPopupDialog tempWarningPopupDialog;
    private HighTempPopupDialog highTempPopupDialog;
    private RemindLaterPopupDialog remindLaterPopupDialog;
    private UserManualAllPopupDialog userManualAllPopupDialog;
    private UserManualFirstStepPopupDialog userManualFirstStepPopupDialog;
    private UserManualSecondStepPopupDialog userManualSecondStepPopupDialog;
    private SearchDevicePopupDialog searchDevicePopupDialog;
    // endregion

    private GridView gridView;
    private TextView statustv, switchtv, deviceNametv, batteryPercentagetv, titletv, currTemptv, currTempBottomtv, highTemptv, userManualtv;
    private ImageView scaniv, highTempiv, userManualiv, backiv, settingiv;
    private Button setb;
    private RelativeLayout userManualRel, scanRel, backRel, settingRel;
    private LinearLayout left, right, userManualLin;
    private View top;

    private BSAccessHandler iBSAccessHandler;
    private IApplication iApplication;
    private CustomProgressDialog m_pDialog;
    private Date date__;

    private TemperatureMonitoringGridViewAdapter adapter;
    private List<TemperatureMonitoringGridItemData> items = new ArrayList<>();

    private String tempWarningTemp, remindLater, tempRemindLater, warningTemp;
    private List<Double> warningSrc = new ArrayList<>();
    /**
     * Choices for the warning threshold, from 37.0°C to 40.0°C in 0.5°C steps.
     */
    private String[] tempWarningList = new String[]{"37.0°C", "37.5°C", "38.0°C", "38.5°C", "39.0°C", "39.5°C", "40.0°C"};
    private double highTemp__ = 0.0;
    /**
     * Choices for the remind-later delay. The first is 15 seconds and the rest are minutes.
     */
    private String[] remindLaterList = new String[]{"15秒", "5分钟", "10分钟", "15分钟", "20分钟", "30分钟", "60分钟"};

    private List<SearchDevicePopupItemData> items__ = new ArrayList<>();

    private BluetoothGatt gatt__;
    private BleDevice bleDevice__;
    private ISerializable iSerializable__;
    private DBUtils iDBUtils;

    private FirmwareUpgradeLogBR firmwareUpgradeLogBR;
    private FirmwareBR firmwareBR;

    private UploadStatusBR uploadStatusBR;
    private UploadStatusWarningBR uploadStatusWarningBR;
    private UploadStatusByFailureBR uploadStatusByFailureBR;

    private LocationManager locationManager;

    /**
     * Both stay 0.0 until the first location fix arrives through locationListener.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<>();

    /**
     * Reason code for the next disconnect. 0 means passive, which triggers a reconnect. 1 to 6
     * mean it was started by a known action and are handled once in onDisConnected.
     */
    private int disconnectFrom = 0;

    /**
     * uuid__ and mac__ start empty. An empty pair means there is no known device to reconnect to
     * in onDisConnected.
     */
    private String uuid__ = "", mac__ = "", serverVersion = "", rawPath = "", localVersion = "", localPath = "";
    private byte[] localData = null;
    private int bluetoothServices = 0;
    private boolean isStartWriteTo = false;
    /**
     * The firmware data is sent in packages of packageSize bytes. currPackage counts up to
     * totalPackages.
     */
    private int currPackage = 0, packageSize = 16, totalPackages = 0;
    private String number__ = "";
    private long currentTimeMillis__ = 0;
    private String dateStr__ = "";
    private double temperature__ = 0.0;

    // region 内部类

    // 扫描回调
    private BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            // Devices without an advertised name are dropped before anything else, because the
            // title and the ':' filter below both call getName().
            if (bleDevice.getName() == null) return;

            SearchDevicePopupItemData data = new SearchDevicePopupItemData();
            data.resourceId = R.drawable.search_device_bluetooth;
            data.title = bleDevice.getName() + " " + getMac(bleDevice.getMac());
            data.bleDevice = bleDevice;
            data.rssi = bleDevice.getRssi();
            data.uuid = "";
            data.mac = TemperatureMonitoringActivity.this.getMac(bleDevice.getMac());
            // Names containing ':' are not added to the list. The list is still re-sorted and
            // pushed to the popup on every callback.
            if (!bleDevice.getName().contains(":")) {
                // Each scan callback adds a new entry and nothing removes duplicates. A device
                // reported more than once can appear several times until items__ is cleared.
                items__.add(data);
            }
            // 按信号强度从强到弱排序
            Comparator<SearchDevicePopupItemData> comp = new Comparator<SearchDevicePopupItemData>() {
                @Override
                public int compare(SearchDevicePopupItemData o1, SearchDevicePopupItemData o2) {
                    // Subtracting sorts in descending RSSI, strongest first. For example, -40 and
                    // -70 give -70 - (-40) = -30, so -40 comes first. RSSI values are small
                    // negative ints, so the subtraction can't overflow.
                    return (o2.rssi - o1.rssi);
                }
            };
            Collections.sort(items__, comp);

            searchDevicePopupDialog.setListViewDataSource(items__);
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
        }
    };

    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            Log.i("温柔体贴", "开始连接");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // On failure the status, device name, temperature and battery go back to the default
            // text, so values from an earlier device are not shown.
            Log.i("温柔体贴", "连接失败 " + exception.getDescription());
            hideHud();
            showToast("连接失败");
            statustv.setText("未连接");
            deviceNametv.setText(getResources().getText(R.string.default_text));
            currTemptv.setText(getResources().getText(R.string.default_text));
            batteryPercentagetv.setText(getResources().getText(R.string.default_text));
            // If a scan is still running after a failed connect, it is stopped so it doesn't keep
            // filling the search list.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int i) {
            Log.i("温柔体贴", "连接成功");
            hideHud();
            showToast("连接成功");
            // Closing the search popup assumes it was created before any connect, since this
            // callback uses it without a null check.
            searchDevicePopupDialog.dismiss();
            statustv.setText("已连接");
            String name = bleDevice.getName() == null ? "未命名" : bleDevice.getName();
            deviceNametv.setText(name + " " + number__);
            // The scan is cancelled once connected so no more search results arrive after the
            // popup is dismissed.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // bleDevice__ is kept so a later passive disconnect can reconnect to this same device.
            // It is assigned before loadConnectedPeripheral() and before gatt__ is set, and
            // loadFirmwareUpgrade() runs last, after both are stored.
            bleDevice__ = bleDevice;
            loadConnectedPeripheral();
            gatt__ = bluetoothGatt;
            loadFirmwareUpgrade();
        }

        @Override
        public void onDisConnected(boolean isActiveDisconnect, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
            Log.i("温柔体贴", "断开连接");
            hideHud();
            showToast("断开连接");
            statustv.setText("未连接");
            deviceNametv.setText(getResources().getText(R.string.default_text));
            currTemptv.setText(getResources().getText(R.string.default_text));
            batteryPercentagetv.setText(getResources().getText(R.string.default_text));
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // disconnectFrom records why the link dropped, and every branch except 0 resets it to
            // 0, so the next unplanned drop is treated as passive and triggers a reconnect. A
            // value outside 0 to 6 matches no case: there is no reconnect and no reset.
            switch (disconnectFrom) {
                case 0:
                    // 被动断开时尝试重连上次连接的设备
                    Log.i("温柔体贴", "被动断开连接");
                    if (bleDevice__ == null) {
                        Log.i("温柔体贴", "没有连接过");
                        break;
                    }
                    Log.i("温柔体贴", "连接过");
                    // A reconnect needs at least one stored identifier. With both uuid__ and mac__
                    // empty it gives up even though bleDevice__ is set.
                    if (uuid__.equals("") && mac__.equals("")) {
                        Log.i("温柔体贴", "信息不全");
                        break;
                    }
                    // From API 29 a BLE scan or connect needs the fine location permission. The
                    // break keeps the API 23 to 28 branch and the no-permission path below from
                    // also running.
                    if (Build.VERSION.SDK_INT >= 29) {
                        AndPermission.with(TemperatureMonitoringActivity.this).runtime()
                                .permission("android.permission.ACCESS_FINE_LOCATION")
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
                                        BleManager.getInstance().connect(bleDevice__, TemperatureMonitoringActivity.this.bleGattCallback);
                                    }
                                }).onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                showToast("请先开启定位权限！");
                            }
                        }).start();
                        break;
                    }
                    // API 23 to 28 only needs coarse location at runtime. If the user denies it,
                    // there is no reconnect, only a toast.
                    if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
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
                                        BleManager.getInstance().connect(bleDevice__, TemperatureMonitoringActivity.this.bleGattCallback);
                                    }
                                }).onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                showToast("请先开启定位权限！");
                            }
                        }).start();
                        break;
                    }
                    // Below API 23, location is granted at install time, so the reconnect runs
                    // directly. The early returns here leave onDisConnected entirely, so the ring
                    // tone check below is skipped when BLE is unsupported or off.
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
                    BleManager.getInstance().connect(bleDevice__, TemperatureMonitoringActivity.this.bleGattCallback);
                    break;
                // Case 1 reopens the device search. The list is cleared before a new scan so
                // entries from the old device are not shown again. A scan is only started when
                // none is running, because starting a second one while one is running is avoided
                // here.
                case 1:
                    disconnectFrom = 0;
                    showSearchDevicePopup();
                    items__.clear();
                    searchDevicePopupDialog.setListViewDataSource(items__);
                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                        Log.i("温柔体贴", "正在扫描中...");
                    } else {
                        BleManager.getInstance().scan(bleScanCallback);
                    }
                    break;
                // Cases 2 to 4 open ScanActivity with different request codes and set a matching
                // flag on iApplication, so the result can be sent back to the popup or screen that
                // started it.
                case 2:
                    disconnectFrom = 0;
                    iApplication.isScanBackByMonitor = true;
                    Intent intent1 = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                    startActivityForResult(intent1, REQUEST_CODE_BY_MONITOR_SCAN);
                    break;
                case 3:
                    disconnectFrom = 0;
                    // The first-step guide popup is dismissed before the scan screen opens on top
                    // of it.
                    userManualFirstStepPopupDialog.dismiss();
                    iApplication.isScanBackByFirstStep = true;
                    Intent intent2 = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                    startActivityForResult(intent2, REQUEST_CODE_BY_FIRST_STEP_SCAN);
                    break;
                case 4:
                    disconnectFrom = 0;
                    searchDevicePopupDialog.dismiss();
                    iApplication.isScanBackBySearchDevice = true;
                    Intent intent3 = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                    startActivityForResult(intent3, REQUEST_CODE_BY_SEARCH_DEVICE_SCAN);
                    break;
                case 5:
                    disconnectFrom = 0;
                    Log.i("温柔体贴", "超时断开连接");
                    break;
                case 6:
                    disconnectFrom = 0;
                    Log.i("温柔体贴", "退出登录断开连接");
                    break;
            }

            // While an alarm ring tone is playing, the disconnect tone is held back so the two
            // don't overlap.
            if (iApplication.isRingTone) {
                Log.i("温柔体贴", "有报警铃声时，屏蔽其他提示音");
            } else {
                loadBluetoothDisconnectRingTone();
            }

        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix overwrites the stored coordinates. No history is kept.
            Log.i("温柔体贴", "lat " + location.getLatitude() + " lng " + location.getLongitude());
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
}
