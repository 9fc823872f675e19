package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Scan.ScanActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualAllPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualFirstStepPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualSecondStepPopupDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity drives the temperature-monitoring user guide dialogs. It also starts the device
 * search or the scan from the first guide step.
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This is the last device seen by this activity, and null until one is set. The scan button
     * branches on it.
     */
    private BleDevice bleDevice__;

    private SearchDevicePopupDialog searchDevicePopupDialog;
    private UserManualAllPopupDialog userManualAllPopupDialog;
    private UserManualFirstStepPopupDialog userManualFirstStepPopupDialog;
    private UserManualSecondStepPopupDialog userManualSecondStepPopupDialog;

    // 定义数据源
    private List<SearchDevicePopupItemData> items__ = new ArrayList<>();

    // 点击后的类型
    private int disconnectFrom = 0;

    private IApplication iApplication;

    // 第一步用户手册
    private void showUserManualFirstStepPopup() {
        // This must run before show, or the buttons will not respond on the first display.
        userManualFirstStepPopupDialog.setClickAction();
        userManualFirstStepPopupDialog.setOnPopUpDialogButtonClickListener(new UserManualFirstStepPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void searchDeviceButtonClick() {
                // 搜索设备
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The string permission names go through AndPermission. The granted callback
                    // runs only after the user allows it, so everything after the permission check
                    // is deferred.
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
                            items__.clear();
                            searchDevicePopupDialog.setListViewDataSource(items__);
                            // A second scan is not started while one is in progress. The running
                            // scan keeps feeding the same callback into the list that was just
                            // cleared.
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
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Below Android 10 the coarse location permission is enough for the scan here.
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
                            items__.clear();
                            searchDevicePopupDialog.setListViewDataSource(items__);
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
                    items__.clear();
                    searchDevicePopupDialog.setListViewDataSource(items__);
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
                        // Location is asked for only after the camera is granted. A denied camera
                        // stops the flow before any location prompt, and each permission has its
                        // own refusal toast.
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
                                    // A null device means nothing has been connected in this
                                    // activity yet. The only path then is to open the scan screen.
                                    if (bleDevice__ == null) {
                                        Log.i("温柔体贴", "没有连接过");
                                        disconnectFrom = 0;
                                        // 关闭第一步弹窗
                                        userManualFirstStepPopupDialog.dismiss();
                                        // 跳转扫描界面
                                        iApplication.isScanBackByFirstStep = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                        // The result comes back tagged with 102. Changing this
                                        // number means changing the matching result handling too.
                                        startActivityForResult(intent, 102);
                                    } else {
                                        Log.i("温柔体贴", "连接过");
                                        // The connection state is re-read in each branch, so it
                                        // can change between checks. The log texts mark 0 as
                                        // disconnected, 1 as connecting, 2 as connected and 3 as
                                        // disconnecting. Any other value falls through every
                                        // branch and nothing happens.
                                        if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {
                                            Log.i("温柔体贴", "已经断开了");
                                            // A device that was connected before but is now
                                            // disconnected is handled the same as no device at
                                            // all. The flag is reset to 0 and the user goes
                                            // straight to the scan screen.
                                            disconnectFrom = 0;
                                            // 关闭第一步弹窗
                                            userManualFirstStepPopupDialog.dismiss();
                                            // 跳转扫描界面
                                            iApplication.isScanBackByFirstStep = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, 102);
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {
                                            Log.i("温柔体贴", "连接中...");
                                            // While a connection is in progress, the only response
                                            // is a toast. The dialog stays open and the state is
                                            // left alone.
                                            showToast("连接中，请稍等...");
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {
                                            Log.i("温柔体贴", "已连接");
                                            // This is set before disconnect is called, so it
                                            // already holds 3 when the disconnect finishes. That
                                            // marks the disconnect as started from the scan button
                                            // rather than as a drop.
                                            disconnectFrom = 3;
                                            // 显示 加载中框
                                            showHud("断开中...");
                                            // The scan screen is not opened here. The user is
                                            // shown a loading box and must tap again once the
                                            // state reads 0.
                                            BleManager.getInstance().disconnect(bleDevice__);
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {
                                            Log.i("温柔体贴", "断开中...");
                                            // While a disconnect is in progress, a toast asks the
                                            // user to wait. Nothing else changes.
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
                                    if (bleDevice__ == null) {
                                        Log.i("温柔体贴", "没有连接过");
                                        disconnectFrom = 0;
                                        // 关闭第一步弹窗
                                        userManualFirstStepPopupDialog.dismiss();
                                        // 跳转扫描界面
                                        iApplication.isScanBackByFirstStep = true;
                                        Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, 102);
                                    } else {
                                        Log.i("温柔体贴", "连接过");
                                        if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {
                                            Log.i("温柔体贴", "已经断开了");
                                            disconnectFrom = 0;
                                            // 关闭第一步弹窗
                                            userManualFirstStepPopupDialog.dismiss();
                                            // 跳转扫描界面
                                            iApplication.isScanBackByFirstStep = true;
                                            Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, 102);
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {
                                            Log.i("温柔体贴", "连接中...");
                                            showToast("连接中，请稍等...");
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {
                                            Log.i("温柔体贴", "已连接");
                                            disconnectFrom = 3;
                                            // 显示 加载中框
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(bleDevice__);
                                        } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {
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
                            if (bleDevice__ == null) {
                                Log.i("温柔体贴", "没有连接过");
                                disconnectFrom = 0;
                                // 关闭第一步弹窗
                                userManualFirstStepPopupDialog.dismiss();
                                // 跳转扫描界面
                                iApplication.isScanBackByFirstStep = true;
                                Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                startActivityForResult(intent, 102);
                            } else {
                                Log.i("温柔体贴", "连接过");
                                if (BleManager.getInstance().getConnectState(bleDevice__) == 0) {
                                    Log.i("温柔体贴", "已经断开了");
                                    disconnectFrom = 0;
                                    // 关闭第一步弹窗
                                    userManualFirstStepPopupDialog.dismiss();
                                    // 跳转扫描界面
                                    iApplication.isScanBackByFirstStep = true;
                                    Intent intent = new Intent(TemperatureMonitoringActivity.this, ScanActivity.class);
                                    startActivityForResult(intent, 102);
                                } else if (BleManager.getInstance().getConnectState(bleDevice__) == 1) {
                                    Log.i("温柔体贴", "连接中...");
                                    showToast("连接中，请稍等...");
                                } else if (BleManager.getInstance().getConnectState(bleDevice__) == 2) {
                                    Log.i("温柔体贴", "已连接");
                                    disconnectFrom = 3;
                                    // 显示 加载中框
                                    showHud("断开中...");
                                    BleManager.getInstance().disconnect(bleDevice__);
                                } else if (BleManager.getInstance().getConnectState(bleDevice__) == 3) {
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
                        // Without the camera permission the dialog stays open, and neither
                        // location nor Bluetooth is checked.
                        showToast("请先开启相机权限");
                    }
                }).start();
            }
        });
        // The dialog is only shown here. It stays open until a successful path dismisses it.
        userManualFirstStepPopupDialog.show();
    }

    // 第二步用户手册
    private void showUserManualSecondStepPopup() {
        userManualSecondStepPopupDialog.setClickAction();
        userManualSecondStepPopupDialog.setOnPopUpDialogButtonClickListener(new UserManualSecondStepPopupDialog.OnPopUpDialogButtonClickListener() {
            @Override
            public void gotItButtonClick() {
                // 了解了
                userManualSecondStepPopupDialog.dismiss();
            }
        });
        userManualSecondStepPopupDialog.show();
    }

    // 用户手册（某一个界面）
    private void showUserManualAllPopup() {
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

}
