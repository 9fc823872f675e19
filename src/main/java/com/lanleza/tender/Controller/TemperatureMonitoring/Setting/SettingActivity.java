/*
 * Shows the settings screen: three alarm ring tone rows, a feedback row, and back and quit
 * buttons. onCreate reads the application object, the database helper and the incoming extra, and
 * builds the default tone lists. It then sizes the header and connects the list to an adapter that
 * shares the items list with this activity. On every onResume the four rows are rebuilt, and rows
 * 0, 1 and 2 get the tone name stored for the current phone number, or a default name. Tapping a
 * row opens the ring tone picker with a type code, or the feedback screen.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.Feedback.FeedbackActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneType;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Service.AccessService.BSAccessService.BSAccessHandler;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the back and quit buttons and its own item listener
 * for the list, so onClick dispatches on view id and onItemClick on row position.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /* 全局变量 */
    private IApplication iApplication;
    /**
     * Extra read from the launching intent under the "iSerializable" key, the same key gotoNext
     * uses; it is null when the sender put no such extra.
     */
    private ISerializable iSerializable;
    /**
     * Handler bound to the main looper, created in gConfiguration and emptied of pending callbacks
     * and messages in onDestroy.
     */
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    /**
     * Progress dialog created once in gConfiguration and driven by showHud and hideHud.
     */
    private CustomProgressDialog m_pDialog;

    /**
     * Header spacer whose height setNav sets to the status bar height.
     */
    private View top;
    private LinearLayout left;
    private TextView titletv;
    private LinearLayout right;

    private RelativeLayout backRel;
    private ImageView backiv;

    private LinearLayout userManualLin;

    //  用户手册
    private RelativeLayout userManualRel;
    private ImageView userManualiv;
    private TextView userManualtv;

    //  扫描条形码
    private RelativeLayout scanRel;
    private ImageView scaniv;

    //  设置
    private RelativeLayout settingRel;
    private ImageView settingiv;

    /* 控件 */
    private ListView listView;
    private SettingListViewAdapter adapter;

    /**
     * Backing list for the rows. The adapter holds this same list object, so loadData changes it
     * in place and must call notifyDataSetChanged afterwards. Row order is fixed: 0 low battery, 1
     * high temperature, 2 Bluetooth disconnect, 3 feedback.
     */
    private List<SettingItemData> items = new ArrayList<>();

    private Button quitb;

    /**
     * Default low battery tone choices, built in gConfiguration; the load methods use its first
     * entry as the fallback subtitle.
     */
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    /**
     * Default high temperature tone choices, three entries built the same way in highTemp.
     */
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setNav and initAllViews, since both look up views in it.
        setContentView(R.layout.setting_layout);

        // Runs first so that iApplication, iDBUtils and the default tone lists exist before
        // onResume triggers loadData. initAllViews must also finish in onCreate, because loadData
        // notifies the adapter it creates.
        gConfiguration();
        setNav("设置");
        initAllViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding the rows on every resume makes the list show a tone chosen in the ring tone
        // screen once the user returns.
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops everything still queued on this handler so none of it is delivered after the
        // activity is destroyed.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {
        // The cast requires the app's Application object to be an IApplication; any other type
        // throws ClassCastException here.
        iApplication = (IApplication)getApplication();
        // Registers this screen with the application; goBack removes it again with
        // removeSingleActivity.
        iApplication.addActivity(this);

        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());

        iDBUtils = DBUtils.getSharedInstance();

        iSerializable = (ISerializable)getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);

        // Each of these calls clears its list before adding, so running gConfiguration again does
        // not duplicate entries.
        lowBattery();
        highTemp();
        bluetoothDisconnect();
    }

    /**
     * Builds three entries, none selected, each pairing a display label with a raw audio resource;
     * list order is the order of the additions.
     */
    private void lowBattery() {
        lowBatteryOriginSrc.clear();

        RingToneItemData ringToneItemData1 = new RingToneItemData();
        ringToneItemData1.displayName = "铃声一";
        ringToneItemData1.actualName = "low_battery_ringt_tone_man";
        ringToneItemData1.isSelected = false;
        ringToneItemData1.resourceId = R.raw.low_battery_ring_tone_man;

        lowBatteryOriginSrc.add(ringToneItemData1);

        RingToneItemData ringToneItemData2 = new RingToneItemData();
        ringToneItemData2.displayName = "铃声二";
        ringToneItemData2.actualName = "low_battery_ringt_tone_woman";
        ringToneItemData2.isSelected = false;
        ringToneItemData2.resourceId = R.raw.low_battery_ring_tone_women;

        lowBatteryOriginSrc.add(ringToneItemData2);

        RingToneItemData ringToneItemData3 = new RingToneItemData();
        ringToneItemData3.displayName = "铃声三";
        ringToneItemData3.actualName = "low_battery_ringt_tone_boy";
        ringToneItemData3.isSelected = false;
        ringToneItemData3.resourceId = R.raw.low_battery_ring_tone_boy;

        lowBatteryOriginSrc.add(ringToneItemData3);
    }

    /**
     * Same shape as lowBattery, using the high temperature raw resources.
     */
    private void highTemp() {
        highTempOriginSrc.clear();

        RingToneItemData ringToneItemData1 = new RingToneItemData();
        ringToneItemData1.displayName = "铃声一";
        ringToneItemData1.actualName = "high_temp_ringt_tone_man";
        ringToneItemData1.isSelected = false;
        ringToneItemData1.resourceId = R.raw.high_temp_ring_tone_man;

        highTempOriginSrc.add(ringToneItemData1);

        RingToneItemData ringToneItemData2 = new RingToneItemData();
        ringToneItemData2.displayName = "铃声二";
        ringToneItemData2.actualName = "high_temp_ringt_tone_woman";
        ringToneItemData2.isSelected = false;
        ringToneItemData2.resourceId = R.raw.high_temp_ring_tone_woman;

        highTempOriginSrc.add(ringToneItemData2);

        RingToneItemData ringToneItemData3 = new RingToneItemData();
        ringToneItemData3.displayName = "铃声三";
        ringToneItemData3.actualName = "high_temp_ringt_tone_boy";
        ringToneItemData3.isSelected = false;
        ringToneItemData3.resourceId = R.raw.high_temp_ring_tone_boy;

        highTempOriginSrc.add(ringToneItemData3);
    }

    /**
     * Same shape as lowBattery, using the Bluetooth disconnect raw resources.
     */
    private void bluetoothDisconnect() {
        bluetoothDisconnectOriginSrc.clear();

        RingToneItemData ringToneItemData1 = new RingToneItemData();
        ringToneItemData1.displayName = "铃声一";
        ringToneItemData1.actualName = "bluetooth_disconnect_ringt_tone_man";
        ringToneItemData1.isSelected = false;
        ringToneItemData1.resourceId = R.raw.bluetooth_disconnect_ring_tone_man;

        bluetoothDisconnectOriginSrc.add(ringToneItemData1);

        RingToneItemData ringToneItemData2 = new RingToneItemData();
        ringToneItemData2.displayName = "铃声二";
        ringToneItemData2.actualName = "bluetooth_disconnect_ringt_tone_woman";
        ringToneItemData2.isSelected = false;
        ringToneItemData2.resourceId = R.raw.bluetooth_disconnect_ring_tone_woman;

        bluetoothDisconnectOriginSrc.add(ringToneItemData2);

        RingToneItemData ringToneItemData3 = new RingToneItemData();
        ringToneItemData3.displayName = "铃声三";
        ringToneItemData3.actualName = "bluetooth_disconnect_ringt_tone_boy";
        ringToneItemData3.isSelected = false;
        ringToneItemData3.resourceId = R.raw.bluetooth_disconnect_ring_tone_boy;

        bluetoothDisconnectOriginSrc.add(ringToneItemData3);
    }

    /**
     * Sizes the top spacer, sets the title, inflates the back button layout into the left
     * container and makes this activity its click handler. The right container is looked up but
     * stays empty.
     */
    private void setNav(String title) {
        //  标题
        top = findViewById(R.id.top);
        ViewGroup.LayoutParams params = top.getLayoutParams();
        // Giving the spacer the status bar height pushes the title bar below the system status
        // bar.
        params.height = getStatusBarHeight(this);
        top.setLayoutParams(params);

        titletv = findViewById(R.id.titletv);
        titletv.setText(title);

        LayoutInflater layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //  左边
        left = findViewById(R.id.left);
        // Inflating with a null root drops the inflated root's own layout parameters, so addView
        // gives it the container's default parameters.
        View LL = layoutInflater.inflate(R.layout.mf_nav_left_back_layout, null);
        left.addView(LL);

        // Looked up inside left because backRel exists only in the inflated back layout; its id
        // routes taps to the backRel case of onClick.
        backRel = left.findViewById(R.id.backRel);
        backRel.setOnClickListener(this);

        backiv = left.findViewById(R.id.backiv);

        //  右边
        right = findViewById(R.id.right);
    }

    private void initAllViews() {
        listView = findViewById(R.id.listView);
        // The adapter receives the items field itself, which lets loadData change rows without
        // handing data over again.
        adapter = new SettingListViewAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        quitb = findViewById(R.id.quitb);
        quitb.setOnClickListener(this);
    }

    private void refreshData() {
        loadData();
    }

    /**
     * Rebuilds the four rows with empty subtitles, then lets the three load methods fill the
     * subtitles of rows 0 to 2 from the database. Those methods address rows by fixed index, so
     * this add order must match them and onItemClick.
     */
    private void loadData() {
        items.clear();

        SettingItemData settingItemData1 = new SettingItemData();
        settingItemData1.title = "设备低电量铃声";
        settingItemData1.subTitle = "";
        settingItemData1.resourceId = R.drawable.right_arrow;

        items.add(settingItemData1);

        SettingItemData settingItemData2 = new SettingItemData();
        settingItemData2.title = "高温警报铃声";
        settingItemData2.subTitle = "";
        settingItemData2.resourceId = R.drawable.right_arrow;

        items.add(settingItemData2);

        SettingItemData settingItemData3 = new SettingItemData();
        settingItemData3.title = "蓝牙断开连接铃声";
        settingItemData3.subTitle = "";
        settingItemData3.resourceId = R.drawable.right_arrow;

        items.add(settingItemData3);

        SettingItemData settingItemData4 = new SettingItemData();
        settingItemData4.title = "意见反馈";
        settingItemData4.subTitle = "";
        // The feedback row uses R.drawable.empty instead of the arrow and no load method touches
        // its subtitle.
        settingItemData4.resourceId = R.drawable.empty;

        items.add(settingItemData4);

        // This notify covers the bare rows; each load method notifies again after it replaces its
        // row.
        adapter.notifyDataSetChanged();

        loadLowBattery();
        loadHighTemp();
        loadBluetoothDisconnect();
    }

    /**
     * Writes the stored low battery tone name for the current phone number into row 0's subtitle.
     * If no row matches, the first default tone's label is used; if several match, only the first
     * is read.
     */
    private void loadLowBattery() {
        String phone = iApplication.phoneNumber;
        // The phone number is passed as a bound argument, not joined into the SQL text.
        Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?", new String[]{phone});

        // moveToFirst returns false on an empty result, which selects the fallback branch.
        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "LowBatteryRingTone 表无数据");
            RingToneItemData ringToneItemData = lowBatteryOriginSrc.get(0);

            SettingItemData settingItemData = items.get(0);

            SettingItemData newItemData = new SettingItemData();
            newItemData.title = settingItemData.title;
            newItemData.subTitle = ringToneItemData.displayName;
            newItemData.resourceId = settingItemData.resourceId;

            // A new object replaces row 0, keeping its title and icon and changing only the
            // subtitle; removing and re-adding at the same index leaves the other rows where they
            // are.
            items.remove(0);
            items.add(0, newItemData);
        }

        // moveToFirst is called again, so exactly one of the two branches runs for a given cursor.
        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "LowBatteryRingTone 表有数据");

            // getColumnIndex returns -1 when the result has no display_name column.
            int display_name = cursor.getColumnIndex("display_name");
            String d_name = cursor.getString(display_name);

            SettingItemData settingItemData = items.get(0);

            SettingItemData newItemData = new SettingItemData();
            newItemData.title = settingItemData.title;
            newItemData.subTitle = d_name;
            newItemData.resourceId = settingItemData.resourceId;

            items.remove(0);
            items.add(0, newItemData);
        }

        cursor.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Same flow as loadLowBattery against HighTempRingTone, writing the subtitle of row 1.
     */
    private void loadHighTemp() {
        String phone = iApplication.phoneNumber;
        Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?", new String[]{phone});

        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "HighTempRingTone 表无数据");
            RingToneItemData ringToneItemData = lowBatteryOriginSrc.get(0);

            SettingItemData settingItemData = items.get(1);

            SettingItemData newItemData = new SettingItemData();
            newItemData.title = settingItemData.title;
            newItemData.subTitle = ringToneItemData.displayName;
            newItemData.resourceId = settingItemData.resourceId;

            items.remove(1);
            items.add(1, newItemData);
        }

        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "HighTempRingTone 表有数据");

            int display_name = cursor.getColumnIndex("display_name");
            String d_name = cursor.getString(display_name);

            SettingItemData settingItemData = items.get(1);

            SettingItemData newItemData = new SettingItemData();
            newItemData.title = settingItemData.title;
            newItemData.subTitle = d_name;
            newItemData.resourceId = settingItemData.resourceId;

            items.remove(1);
            items.add(1, newItemData);
        }

        cursor.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Same flow as loadLowBattery against BluetoothDisconnectRingTone, writing the subtitle of row
     * 2.
     */
    private void loadBluetoothDisconnect() {
        String phone = iApplication.phoneNumber;
        Cursor cursor = iDBUtils.rawQuery("select * from BluetoothDisconnectRingTone where phone_number = ?", new String[]{phone});

        if (!cursor.moveToFirst()) {
            Log.i("温柔体贴", "BluetoothDisconnectRingTone 表无数据");
            RingToneItemData ringToneItemData = lowBatteryOriginSrc.get(0);

            SettingItemData settingItemData = items.get(2);

            SettingItemData newItemData = new SettingItemData();
            newItemData.title = settingItemData.title;
            newItemData.subTitle = ringToneItemData.displayName;
            newItemData.resourceId = settingItemData.resourceId;

            items.remove(2);
            items.add(2, newItemData);
        }

        if (cursor.moveToFirst()) {
            Log.i("温柔体贴", "BluetoothDisconnectRingTone 表有数据");

            int display_name = cursor.getColumnIndex("display_name");
            String d_name = cursor.getString(display_name);

            SettingItemData settingItemData = items.get(2);

            SettingItemData newItemData = new SettingItemData();
            newItemData.title = settingItemData.title;
            newItemData.subTitle = d_name;
            newItemData.resourceId = settingItemData.resourceId;

            items.remove(2);
            items.add(2, newItemData);
        }

        cursor.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backRel: {
                goBack();
                break;
            }
            case R.id.quitb: {
                // Both buttons leave through goBack. Quit differs only in setting the
                // application's isChange flag first.
                iApplication.isChange = true;
                goBack();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions follow the row order built in loadData. The ringToneType sent is the row
        // position, 0 to 2, telling the ring tone screen which alarm it edits.
        switch (i) {
            case 0: {
                ISerializable iSerializable = new ISerializable();
                iSerializable.ringToneType = RingToneType.RING_TONE_TYPE_LOW_BATTERY;

                gotoNext(RingToneActivity.class, iSerializable);
                break;
            }
            case 1: {
                ISerializable iSerializable = new ISerializable();
                iSerializable.ringToneType = RingToneType.RING_TONE_TYPE_HIGH_TEMP;

                gotoNext(RingToneActivity.class, iSerializable);
                break;
            }
            case 2: {
                ISerializable iSerializable = new ISerializable();
                iSerializable.ringToneType = RingToneType.RING_TONE_TYPE_BLUETOOTH_DISCONNECT;

                gotoNext(RingToneActivity.class, iSerializable);
                break;
            }
            case 3: {
                // The feedback screen gets a null extra under the same key.
                gotoNext(FeedbackActivity.class, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the dialog text before showing it; hideHud dismisses this same instance from
     * gConfiguration.
     */
    private void showHud(String title) {
        m_pDialog.setTips(title);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    //  获得状态栏的高度
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no platform dimension named status_bar_height exists, and
        // getDimensionPixelSize then throws Resources.NotFoundException.
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * Returns the default display's width in pixels, read from its DisplayMetrics.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
        // 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, so 21 px.
        return (int)(dpValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: at density 1.5, 25 px gives 16.67 + 0.5 = 17.17,
        // so 17 dp.
        return (int)(pxValue / scale + 0.5f);
    }

    /* -------------  业务逻辑  ------------- */
    /**
     * 返回
     */
    private void goBack() {
        // Unregisters the screen before finishing, matching the addActivity call in
        // gConfiguration.
        iApplication.removeSingleActivity(this);

        // Both exit paths return RESULT_CANCELED, so the result code alone does not tell back from
        // quit.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 跳转所有界面
     */
    private void gotoNext(Class<?> cls, @Nullable ISerializable value) {
        Intent intent = new Intent(this, cls);
        // The key matches the one read in gConfiguration, so a screen that reads the same key gets
        // this ISerializable; value may be null.
        intent.putExtra("iSerializable", value);
        startActivity(intent);
    }

}
