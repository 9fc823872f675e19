package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.R;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for one connected temperature device: shows current and high readings, a grid of items,
 * the nav buttons, and the warning, manual and device-search popups. On load it reconnects over
 * Bluetooth LE to the most recently stored device.
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    private TextView currTemptv, currTempBottomtv, statustv, deviceNametv, batteryPercentagetv, switchtv, highTemptv;
    private ImageView highTempiv;
    private Button setb;
    private GridView gridView;

    private View top;
    private TextView titletv;
    private LinearLayout left, right;
    private RelativeLayout userManualRel, scanRel, settingRel;
    private LinearLayout userManualLin;
    private ImageView userManualiv, scaniv, settingiv;
    private TextView userManualtv;

    private List<TemperatureMonitoringGridItemData> items = new ArrayList<TemperatureMonitoringGridItemData>();
    private TemperatureMonitoringGridViewAdapter adapter;//适配器

    private TempWarningPopupDialog tempWarningPopupDialog;

    //高温 弹窗
    private HighTempPopupDialog highTempPopupDialog;
    //稍后提醒 弹窗
    private RemindLaterPopupDialog remindLaterPopupDialog;

    //使用方法-第一步 弹窗
    private UserManualFirstStepPopupDialog userManualFirstStepPopupDialog;
    //使用方法-第二步 弹窗
    private UserManualSecondStepPopupDialog userManualSecondStepPopupDialog;
    //使用方法-全文 弹窗
    private UserManualAllPopupDialog userManualAllPopupDialog;

    //搜索设备 弹窗
    private SearchDevicePopupDialog searchDevicePopupDialog;

    private DBUtils iDBUtils;

    //蓝牙断开铃声
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<RingToneItemData>();

    private String uuid__ = "";
    private String mac__ = "";
    private String number__ = "";

    /**
     * Clears the list first so repeated calls rebuild the same three disconnect tones instead of
     * appending duplicates. All three start unselected.
     */
    private void bluetoothDisconnect() {
        bluetoothDisconnectOriginSrc.clear();

        RingToneItemData firstRingToneItemData = new RingToneItemData();
        firstRingToneItemData.displayName = "铃声一";
        firstRingToneItemData.actualName = "bluetooth_disconnect_ringt_tone_man";
        firstRingToneItemData.isSelected = false;
        firstRingToneItemData.resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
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
        top = (View) findViewById(R.id.top);

        ViewGroup.LayoutParams topLp = top.getLayoutParams();
        // The top spacer is sized to the status bar height so the custom nav bar sits below it.
        topLp.height = getStatusBarHeight(this);
        top.setLayoutParams(topLp);

        titletv = (TextView) findViewById(R.id.titletv);
        titletv.setText(title);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        left = (LinearLayout) findViewById(R.id.left);
        // Inflated without a parent and then added, so the layout's root layout params are not
        // applied from the XML. Each call adds another copy, so setNav must run only once per
        // activity.
        View leftView = inflater.inflate(R.layout.mf_nav_left_user_manual_layout, null);
        left.addView(leftView);
        userManualLin = (LinearLayout) left.findViewById(R.id.userManualLin);
        userManualLin.setOnClickListener(this);
        userManualRel = (RelativeLayout) left.findViewById(R.id.userManualRel);
        userManualiv = (ImageView) left.findViewById(R.id.userManualiv);
        userManualtv = (TextView) left.findViewById(R.id.userManualtv);

        right = (LinearLayout) findViewById(R.id.right);
        View rightScanView = inflater.inflate(R.layout.mf_nav_right_scan_layout, null);
        right.addView(rightScanView);
        scanRel = (RelativeLayout) right.findViewById(R.id.scanRel);
        scanRel.setOnClickListener(this);
        scaniv = (ImageView) right.findViewById(R.id.scaniv);

        View rightSettingView = inflater.inflate(R.layout.mf_nav_right_setting_layout, null);
        right.addView(rightSettingView);
        // Looked up after both right-side views are added. Lookups search the whole right
        // container, so ids must differ between the scan and setting layouts.
        settingRel = (RelativeLayout) right.findViewById(R.id.settingRel);
        settingRel.setOnClickListener(this);
        settingiv = (ImageView) right.findViewById(R.id.settingiv);
    }

    private void initAllViews() {
        currTemptv = (TextView) findViewById(R.id.currTemptv);
        currTempBottomtv = (TextView) findViewById(R.id.currTempBottomtv);
        statustv = (TextView) findViewById(R.id.statustv);
        deviceNametv = (TextView) findViewById(R.id.deviceNametv);
        batteryPercentagetv = (TextView) findViewById(R.id.batteryPercentagetv);
        switchtv = (TextView) findViewById(R.id.switchtv);
        switchtv.setOnClickListener(this);
        highTempiv = (ImageView) findViewById(R.id.highTempiv);
        highTemptv = (TextView) findViewById(R.id.highTemptv);

        gridView = (GridView) findViewById(R.id.gridView);
        // The adapter holds this same items list, so changes to items show after the adapter is
        // notified. Replacing the list object would detach the adapter from it.
        adapter = new TemperatureMonitoringGridViewAdapter(TemperatureMonitoringActivity.this, items);
        gridView.setAdapter(adapter);

        // Splits the screen width minus four 20dp gaps into seven equal columns. For example, on a
        // 1080px screen at density 3, 20dp is 60px, so (1080 - 240) / 7 = 120px per column.
        int width = (getScreenWidth(TemperatureMonitoringActivity.this) - dip2px(TemperatureMonitoringActivity.this, 20) * 4) / 7;
        gridView.setColumnWidth(width);

        setb = (Button) findViewById(R.id.setb);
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
     * Refreshing simply reloads everything, which includes a reconnect attempt.
     */
    private void refreshData() {
        loadData();
    }

    /**
     * Order matters here. Recent data and warnings load first, then the stored device decides
     * between opening the manual and reconnecting.
     */
    private void loadData() {
        loadRecently();

        Date date = new Date();
        // Current time in whole seconds, taken alongside the Date so the two values describe the
        // same moment.
        long millis = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = simpleDateFormat.format(date);

        // substring(0, 10) of "yyyy-MM-dd HH:mm:ss" yields the date part, for example
        // "2000-01-31". The 0 is passed through unchanged.
        loadWarning(date, millis, currentDateTime, 0, currentDateTime.substring(0, 10));

        // Rows are ordered by sorted_key descending, so the first row is treated as the most
        // recent device, and only that one is reconnected.
        Cursor cursor = iDBUtils.rawQuery("select * from ConnectedPeripheral order by sorted_key desc", null);

        // With no rows the user has never connected a device, so the manual opens at step one.
        // This check and the next are mutually exclusive, and the empty case falls through to
        // close the cursor.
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

                                // Each early exit hides the "连接中..." hud shown above, so the
                                // spinner never stays up after a refusal. The same applies to the
                                // denied callback.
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

                                // These fields are written only after permission is granted and
                                // Bluetooth is confirmed on. They run later, inside the callback,
                                // so they keep the previous device until then. uuid and mac were
                                // copied out of the cursor earlier, which is why closing the
                                // cursor before this callback runs does no harm.
                                uuid__ = uuid;
                                mac__ = mac;
                                // Keeps everything from index 8 onward, so the stored mac must
                                // have at least 8 characters or this throws. Only the two
                                // runtime-permission branches set number__; the pre-6.0 branch
                                // leaves it as it was.
                                number__ = mac__.substring(8);

                                char[] macChars = mac__.trim().toCharArray();

                                //每两个字符后插入“:”，转成蓝牙地址格式
                                StringBuilder addressStringBuilder = new StringBuilder();
                                // Puts a colon after every second character to build the
                                // colon-separated address BleManager expects. For example,
                                // "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6:" here, and the
                                // trailing colon is then removed. This assumes an even number of
                                // hex digits with no separators.
                                for (int i = 0; i < macChars.length; i++) {
                                    if (i % 2 == 0) {
                                        addressStringBuilder.append(macChars[i]);
                                    } else {
                                        addressStringBuilder.append(macChars[i]);
                                        addressStringBuilder.append(":");
                                    }
                                }
                                // Drops the colon left after the last pair. On an empty mac the
                                // builder is empty and this call throws.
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

                                uuid__ = uuid;
                                mac__ = mac;
                                number__ = mac__.substring(8);

                                char[] macChars = mac__.trim().toCharArray();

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
                // This branch runs synchronously, so an early return would skip the close at the
                // end. The cursor is therefore closed before each return here.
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

                uuid__ = uuid;
                mac__ = mac;

                char[] macChars = mac__.trim().toCharArray();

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
        // In the permission branches, start() returns before the user answers, so the cursor is
        // closed while the request is still pending. This is fine because the callbacks use only
        // the copied strings.
        cursor.close();
    }
}
