package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Scan.ScanActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.SettingActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.R;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that picks, connects and disconnects the monitored BLE device. Every path that scans or
 * opens ScanActivity first checks for a runtime permission, then that BLE is supported and that
 * Bluetooth is on.
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    private IApplication iApplication;

    private RelativeLayout scanRel,settingRel;
    private TextView switchtv;
    private LinearLayout userManualLin;
    private Button setb;

    /**
     * Null until a device has been chosen. Once set, its current connect state from BleManager
     * decides whether a tap starts a new search, waits, or disconnects.
     */
    private BleDevice bleDevice__ = null;//監測的設備

    private SearchDevicePopupDialog searchDevicePopupDialog;
    private List<SearchDevicePopupItemData> items__ = new ArrayList<>();
    /**
     * Written just before a disconnect is requested so the disconnect result can tell which
     * control started it. It is reset to 0 whenever a fresh scan or search is started, so an older
     * value does not apply to a later disconnect.
     */
    private int disconnectFrom = 0; /* 1: disconnect started from switchtv, 2: from scanRel, 0: otherwise */


    @Override
    public void onClick(View view) {
        // scanRel and switchtv run the same state machine over the device's connect state. scanRel
        // moves to ScanActivity, while switchtv scans in place with a popup list. The two differ
        // only in the screen used to find a device and the value stored in disconnectFrom.
        switch (view.getId()){
            case R.id.setb:
                showTempWarningPopup();
                break;
            case R.id.scanRel:
            {
                // The camera permission is requested first, and location is requested only after
                // it is granted. A denial at either step stops the flow with a toast, and nothing
                // is scanned.
                AndPermission.with(this)
                        .runtime()
                        .permission("android.permission.CAMERA")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permisstons) {
                                Log.i("温柔体贴","Permission.CAMERA & onGranted");
                                // On SDK 29 and above this branch asks for fine location, on 23 to
                                // 28 for coarse location, and below 23 it asks nothing because
                                // runtime permissions do not exist there. The three branches hold
                                // the same body and must be edited together.
                                if(Build.VERSION.SDK_INT >= 29){
                                    AndPermission.with(TemperatureMonitoringActivity.this)
                                            .runtime()
                                            .permission("android.permission.ACCESS_FINE_LOCATION")
                                            .onGranted(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permisstons) {
                                                    Log.i("温柔体贴","Permission.ACCESS_FINE_LOCATION & onGranted");
                                                    // The support check comes before the enabled check,
                                                    // so a device without BLE reports "not supported"
                                                    // and not "Bluetooth off".
                                                    if (!BleManager.getInstance().isSupportBle()) {
                                                        showToast("不支持蓝牙");
                                                        return;
                                                    }
                                                    if (!BleManager.getInstance().isBlueEnable()) {
                                                        showToast("蓝牙未开启");
                                                        return;
                                                    }
                                                    Log.i("温柔体贴","蓝牙已开启");

                                                    // A null device and connect state 0 are treated the
                                                    // same way: there is nothing to disconnect, so the
                                                    // user is sent to pick a device.
                                                    if(bleDevice__ == null){
                                                        Log.i("温柔体贴","没有连接过");
                                                        disconnectFrom = 0;
                                                        // Set before the activity is launched, so that it is
                                                        // already in place when ScanActivity starts.
                                                        iApplication.isScanBackByMonitor = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                        // Request code 101 must match the code checked where
                                                        // the result from ScanActivity is handled.
                                                        startActivityForResult(intent,101);
                                                    }
                                                    else{
                                                        Log.i("温柔体贴","连接过");
                                                        // getConnectState is read again in each else-if. If
                                                        // the state changes between two reads, none of the
                                                        // branches may match and the tap does nothing.
                                                        if(BleManager.getInstance().getConnectState(bleDevice__) == 0){
                                                            Log.i("温柔体贴","已经断开了");
                                                            disconnectFrom = 0;
                                                            iApplication.isScanBackByMonitor = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                            startActivityForResult(intent,101);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 1){
                                                            Log.i("温柔体贴","连接中...");
                                                            showToast("连接中，请稍等...");
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 2){
                                                            Log.i("温柔体贴","已连接");
                                                            // 2 marks this disconnect as started from scanRel.
                                                            // It is set before disconnect() is called so the
                                                            // value is in place when the disconnect result
                                                            // arrives.
                                                            disconnectFrom = 2;
                                                            // The progress indicator is shown before the
                                                            // disconnect request and is left for the disconnect
                                                            // result to dismiss.
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 3){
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
                                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 29){//系统高于/等于 6.0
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

                                                    if(bleDevice__ == null){
                                                        Log.i("温柔体贴","没有连接过");
                                                        disconnectFrom = 0;
                                                        iApplication.isScanBackByMonitor = true;
                                                        Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                        startActivityForResult(intent,101);
                                                    }
                                                    else{
                                                        Log.i("温柔体贴","连接过");
                                                        if(BleManager.getInstance().getConnectState(bleDevice__) == 0){
                                                            Log.i("温柔体贴","已经断开了");
                                                            disconnectFrom = 0;
                                                            iApplication.isScanBackByMonitor = true;
                                                            Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                                            startActivityForResult(intent,101);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 1){
                                                            Log.i("温柔体贴","连接中...");
                                                            showToast("连接中，请稍等...");
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 2){
                                                            Log.i("温柔体贴","已连接");
                                                            disconnectFrom = 2;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                        }
                                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 3){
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
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("温柔体贴","蓝牙已开启");

                                    if(bleDevice__ == null){
                                        Log.i("温柔体贴","没有连接过");
                                        disconnectFrom = 0;
                                        iApplication.isScanBackByMonitor = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                        startActivityForResult(intent,101);
                                    }
                                    else{
                                        Log.i("温柔体贴","连接过");
                                        if(BleManager.getInstance().getConnectState(bleDevice__) == 0){
                                            Log.i("温柔体贴","已经断开了");
                                            disconnectFrom = 0;
                                            iApplication.isScanBackByMonitor = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this,ScanActivity.class);
                                            startActivityForResult(intent,101);
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 1){
                                            Log.i("温柔体贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 2){
                                            Log.i("温柔体贴","已连接");
                                            disconnectFrom = 2;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(bleDevice__);
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 3){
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
                                  showToast("请先开启相机权限");


                              }
                          }).start();
            }
                break;
            case R.id.userManualLin:
            {
                showUserManualAllPopup();
            }
                break;
            case R.id.switchtv:
            {
                // Same permission split by SDK level as in scanRel, without the camera step,
                // because this path never opens ScanActivity.
                if(Build.VERSION.SDK_INT >= 29){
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

                                    if(bleDevice__ == null){
                                        Log.i("温柔体贴","没有连接过");
                                        disconnectFrom = 0;
                                        // The popup is shown before its list is cleared and
                                        // rebound, so searchDevicePopupDialog already exists when
                                        // setListViewDataSource is called on it. Clearing items__
                                        // drops devices from an earlier search.
                                        showSearchDevicePopup();
                                        items__.clear();
                                        searchDevicePopupDialog.setListViewDataSource(items__);

                                        // A scan that is already running is left alone, and its
                                        // results keep arriving through bleScanCallback. Starting
                                        // a second scan is avoided.
                                        if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                            Log.i("温柔体贴","正在扫描中...");
                                        }
                                        else{
                                            BleManager.getInstance().scan(bleScanCallback);
                                        }
                                    }
                                    else{
                                        Log.i("温柔体贴","连接过");
                                        if(BleManager.getInstance().getConnectState(bleDevice__) == 0){
                                            Log.i("温柔体贴","已经断开了");
                                            disconnectFrom = 0;
                                            showSearchDevicePopup();
                                            items__.clear();
                                            searchDevicePopupDialog.setListViewDataSource(items__);

                                            if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                                Log.i("温柔体贴","正在扫描中...");
                                            }
                                            else{
                                                BleManager.getInstance().scan(bleScanCallback);
                                            }
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 1){
                                            Log.i("温柔体贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 2){
                                            Log.i("温柔体贴","已连接");
                                            // 1 marks this disconnect as started from switchtv, so
                                            // the disconnect result can be handled for this
                                            // control and not for scanRel.
                                            disconnectFrom = 1;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(bleDevice__);

                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 3){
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
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 29){//系统高于/等于 6.0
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

                                    if(bleDevice__ == null){
                                        Log.i("温柔体贴","没有连接过");
                                        disconnectFrom = 0;
                                        showSearchDevicePopup();
                                        items__.clear();
                                        searchDevicePopupDialog.setListViewDataSource(items__);

                                        if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                            Log.i("温柔体贴","正在扫描中...");
                                        }
                                        else{
                                            BleManager.getInstance().scan(bleScanCallback);
                                        }
                                    }
                                    else{
                                        Log.i("温柔体贴","连接过");
                                        if(BleManager.getInstance().getConnectState(bleDevice__) == 0){
                                            Log.i("温柔体贴","已经断开了");
                                            disconnectFrom = 0;
                                            showSearchDevicePopup();
                                            items__.clear();
                                            searchDevicePopupDialog.setListViewDataSource(items__);

                                            if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){
                                                Log.i("温柔体贴","正在扫描中...");
                                            }
                                            else{
                                                BleManager.getInstance().scan(bleScanCallback);
                                            }
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 1){
                                            Log.i("温柔体贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 2){
                                            Log.i("温柔体贴","已连接");
                                            disconnectFrom = 1;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(bleDevice__);

                                        }
                                        else if(BleManager.getInstance().getConnectState(bleDevice__) == 3){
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
                    // Below API 23 this runs synchronously on the click, with no permission
                    // callback.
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
                        showSearchDevicePopup();
                        items__.clear();
                        searchDevicePopupDialog.setListViewDataSource(items__);

                        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                            Log.i("温柔体贴", "正在扫描中...");
                        } else {
                            BleManager.getInstance().scan(bleScanCallback);
                        }
                    } else {
                        Log.i("温柔体贴", "连接过");
                        if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {
                            Log.i("温柔体贴", "已经断开了");
                            disconnectFrom = 0;
                            showSearchDevicePopup();
                            items__.clear();
                            searchDevicePopupDialog.setListViewDataSource(items__);

                            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                Log.i("温柔体贴", "正在扫描中...");
                            } else {
                                BleManager.getInstance().scan(bleScanCallback);
                            }
                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {
                            Log.i("温柔体贴", "连接中...");
                            showToast("连接中，请稍等...");
                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {
                            Log.i("温柔体贴", "已连接");
                            disconnectFrom = 1;
                            showHud("断开中...");
                            BleManager.getInstance().disconnect(bleDevice__);

                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {
                            Log.i("温柔体贴", "断开中...");
                            showToast("断开中，请稍等...");
                        }
                    }
                }
            }
            break;
            case R.id.settingRel:
                // Opens settings with no data and no connection checks. It is reachable whatever
                // the device state is.
                gotoNext(SettingActivity.class,null);
                break;
        }
    }

}
