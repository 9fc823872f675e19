package com.lanleza.tender.Controller.TemperatureMonitoring;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.Login.LoginActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * 实测数据页面
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    private CustomProgressDialog m_pDialog;
    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;
    private String tempWarningTemp;
    private String warningTemp;
    private String tempRemindLater;
    private String remindLater;
    private BleDevice bleDevice__;
    private LocationManager locationManager;
    private FirmwareBR firmwareBR;
    private FirmwareUpgradeLogBR firmwareUpgradeLogBR;
    private UploadStatusBR uploadStatusBR;
    private UploadStatusByFailureBR uploadStatusByFailureBR;
    private UploadStatusWarningBR uploadStatusWarningBR;

    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();

    // 断开蓝牙连接的来源标记
    private int disconnectFrom = 0;

    private String uuid__ = "";
    private String mac__ = "";
    private String number__ = "";

    /**
     * 生命周期start
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temperature_monitoring_layout);
        gConfiguration();
        setNav("");
        initAllViews();
        refreshData();
        // The upload-status receivers live from onCreate to onDestroy, so status broadcasts are
        // still received while the page is paused. They must be unregistered in onDestroy.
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
        location__();
        // isChange is a flag on the application that means the user logged out elsewhere. It is
        // cleared straight away so the next onResume does not redirect to login again.
        if(iApplication.isChange){
            Log.i("温柔体贴", "退出登录");
            iApplication.isChange = false;
            if(bleDevice__ == null){
                // 没有连接过
                Log.i("温柔体贴", "没有连接过");
            }else{
                if(BleManager.getInstance().getConnectState(bleDevice__) == 0){
                    // 已经断开了
                    Log.i("温柔体贴", "已经断开了");
                }else if(BleManager.getInstance().getConnectState(bleDevice__) == 1){
                    // 正在连接中
                    Log.i("温柔体贴", "连接中...");
                    // The source tag 6 is set before disconnect() so that whatever handles the
                    // disconnect can tell it came from a logout. It has to be set first because
                    // the disconnect callback can run before this method returns.
                    disconnectFrom = 6;
                    BleManager.getInstance().disconnect(bleDevice__);
                }else if(BleManager.getInstance().getConnectState(bleDevice__) == 2){
                    // 已经连接了
                    Log.i("温柔体贴", "已连接");
                    disconnectFrom = 6;
                    BleManager.getInstance().disconnect(bleDevice__);
                }else if(BleManager.getInstance().getConnectState(bleDevice__) == 3){
                    // 断开中...
                    Log.i("温柔体贴", "断开中...");
                }
            }
            // All tracked activities are cleared before going to login, so Back cannot return to
            // pages from the logged-out session. The firmware receivers below are still registered
            // on this pass, because onPause unregisters them without any check.
            iApplication.removeAllActivities();
            gotoNext(LoginActivity.class, null);
        }
        // These two receivers are registered in onResume and unregistered in onPause, so they stay
        // paired. Moving either side to another lifecycle method would make unregisterReceiver
        // throw, or leak the receiver.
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
        removeUpdates__();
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
        // Pending messages for this handler are dropped so that none run against a destroyed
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
        this.iApplication = (IApplication) TemperatureMonitoringActivity.this.getApplication();
        this.iApplication.addActivity(this);
        // The handler is bound to the main looper so its callbacks can touch views.
        this.iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        this.iDBUtils = DBUtils.getSharedInstance();
        // This may be null if the launching intent did not carry the "iSerializable" extra.
        this.iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(TemperatureMonitoringActivity.this);
        // Each working value starts empty and its temp copy starts equal to it, so the two only
        // differ once an edit is made.
        this.tempWarningTemp = "";
        this.warningTemp = this.tempWarningTemp;
        this.tempRemindLater = "";
        this.remindLater = this.tempRemindLater;
        // BleManager is a singleton, so this init and configuration apply to the whole app, not
        // just this page. The setting allows one reconnect attempt after 5000 ms and a 5000 ms
        // operation timeout.
        BleManager.getInstance().init(TemperatureMonitoringActivity.this.getApplication());
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The ring-tone lists are built here, so they exist before any view or setting code reads
        // them.
        lowBattery();
        highTemp();
        bluetoothDisconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three request codes share one scan-result flow and differ only in which flag they
        // clear and which popup they reopen: 101 is the monitor page scan, 102 is manual step one,
        // 103 is search device. When 102 or 103 fail, their popup is shown again so the user can
        // retry.
        switch (requestCode){
            case 101:{
                Log.i("温柔体贴", "@@@REQUEST_CODE_BY_MONITOR_SCAN");
                if(data == null){
                    Log.i("温柔体贴", "data 为空");
                    iApplication.isScanBackByMonitor = false;
                    showToast("未扫描到有效的二维码");
                }
                if(data != null){
                    Bundle extras = data.getExtras();
                    if(extras == null){
                        Log.i("温柔体贴", "bundle 为空");
                        iApplication.isScanBackByMonitor = false;
                        showToast("未扫描到有效的二维码");
                    }else{
                        // result_type 1 means a decoded string and 2 means decoding failed. Any
                        // other value is ignored, and in that case the scan flag stays set.
                        if (extras.getInt("result_type") == 1) {
                            String id = extras.getString("result_string");
                            // Both checks require the scan flag. A result that arrives without the
                            // flag set is dropped silently and no toast is shown.
                            if(iApplication.isScanBackByMonitor && id.length() == 0){
                                Log.i("温柔体贴", "监测页面的扫一扫 # 从扫一扫返回但未扫描到信息：不处理");
                                iApplication.isScanBackByMonitor = false;
                                showToast("未扫描到有效的二维码");
                            }
                            if(iApplication.isScanBackByMonitor && id.length() > 0){
                                Log.i("温柔体贴", "监测页面的扫一扫 # 从扫一扫返回且扫描到信息：处理 " + id);
                                iApplication.isScanBackByMonitor = false;
                                // Only a 12-character code is taken as a device MAC without
                                // separators. Its characters are not validated, so any
                                // 12-character string goes on to the connect call.
                                if(id.length() == 12){
                                    Log.i("温柔体贴", "正确的二维码");
                                    uuid__ = "";
                                    mac__ = id;
                                    // number__ is the last four characters of the code. For
                                    // example, "A1B2C3D4E5F6" gives "E5F6".
                                    number__ = mac__.substring(8);
                                    char[] macChar = id.trim().toCharArray();
                                    StringBuilder builder = new StringBuilder();
                                    // A colon is inserted after every second character, and the
                                    // trailing colon is then deleted. For example, "A1B2C3D4E5F6"
                                    // becomes "A1:B2:C3:D4:E5:F6". The loop works on the trimmed
                                    // id but the length check used the untrimmed one, so a padded
                                    // id would give a shorter address.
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
                                    // The HUD is shown before the connect call. bleGattCallback is
                                    // expected to dismiss it on both success and failure.
                                    BleManager.getInstance().connect(builder.toString(), bleGattCallback);
                                }else{
                                    Log.i("温柔体贴", "不正确的二维码");
                                    iApplication.isScanBackByMonitor = false;
                                    showToast("无法匹配");
                                }
                            }
                        } else if(extras.getInt("result_type") == 2) {
                            iApplication.isScanBackByMonitor = false;
                            showToast("读取二维码失败");
                        }
                    }
                }
            }break;
            case 102:{
                Log.i("温柔体贴", "@@@REQUEST_CODE_BY_FIRST_STEP_SCAN");
                if(data == null){
                    Log.i("温柔体贴", "data 为空");
                    iApplication.isScanBackByFirstStep = false;
                    showToast("未扫描到有效的二维码");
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
                                // This is the same 12-character MAC handling as the monitor scan
                                // case. Any change must be made in all three copies.
                                if(id.length() == 12){
                                    Log.i("温柔体贴", "正确的二维码");
                                    uuid__ = "";
                                    mac__ = id;
                                    number__ = mac__.substring(8);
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
            case 103:{
                Log.i("温柔体贴", "@@@REQUEST_CODE_BY_SEARCH_DEVICE_SCAN");
                if(data == null){
                    Log.i("温柔体贴", "data 为空");
                    iApplication.isScanBackBySearchDevice= false;
                    showToast("未扫描到有效的二维码");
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
                                showSearchDevicePopup();
                            }
                            if(iApplication.isScanBackBySearchDevice && id.length() > 0){
                                // 从扫一扫进来
                                Log.i("温柔体贴", "搜索设备的扫一扫 # 从扫一扫返回且扫描到信息：处理 " + id);
                                iApplication.isScanBackBySearchDevice = false;
                                // This is the same 12-character MAC handling as the monitor scan
                                // case. Any change must be made in all three copies.
                                if(id.length() == 12){
                                    Log.i("温柔体贴", "正确的二维码");
                                    uuid__ = "";
                                    mac__ = id;
                                    number__ = mac__.substring(8);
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
        // The list is cleared first so that rebuilding it never duplicates entries. Order matters:
        // index 0, 1 and 2 map to the display names 铃声一, 铃声二 and 铃声三. Every entry starts
        // unselected, and selection is applied elsewhere.
        lowBatteryOriginSrc.clear();
        RingToneItemData man = new RingToneItemData();
        man.displayName = "铃声一";
        man.actualName = "low_battery_ringt_tone_man";
        man.isSelected = false;
        man.resourceId = R.raw.low_battery_ring_tone_man;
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
        // The list is cleared first so that rebuilding it never duplicates entries. Entries stay
        // in the same index order as the low-battery list, and every entry starts unselected.
        highTempOriginSrc.clear();
        RingToneItemData man = new RingToneItemData();
        man.displayName = "铃声一";
        man.actualName = "high_temp_ringt_tone_man";
        man.isSelected = false;
        man.resourceId = R.raw.high_temp_ring_tone_man;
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

}
