/*
 * Lets the user pick one of three tones for one alarm kind and stores the choice per signed-in
 * phone number. onCreate reads the kind from the "iSerializable" extra, and that number then
 * indexes every table below, so the title, the table queried and the tone files all follow from
 * it. loadData marks the stored choice in the items list the adapter shows. A tap rewrites the
 * flags, upserts the row through saveRingTone and plays the tone once through the application-wide
 * mediaPlayer, which other screens also use.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Utils.DBUtils.DBUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 铃声选择页面：按 ringToneType 显示三种铃声，选中的保存到对应的表并试听一次
 */
public class RingToneActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // 按 RingToneType 排列：低电量、高温报警、蓝牙断开
    private static final String[] TITLES = {"设备低电量铃声", "高温警报铃声", "蓝牙断开连接铃声"};
    /**
     * TABLES[ringToneType] names the table that is read and written. All four arrays have three
     * rows, so a ringToneType outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TABLES = {"LowBatteryRingTone", "HighTempRingTone", "BluetoothDisconnectRingTone"};
    /**
     * Column i of ACTUAL_NAMES and RESOURCE_IDS belongs to DISPLAY_NAMES[i]. The display name is
     * what loadData matches against the stored row, so renaming an entry leaves rows saved under
     * the old text unselected.
     */
    private static final String[] DISPLAY_NAMES = {"铃声一", "铃声二", "铃声三"};
    private static final String[][] ACTUAL_NAMES = {
            {"low_battery_ringt_tone_man", "low_battery_ringt_tone_woman", "low_battery_ringt_tone_boy"},
            {"high_temp_ringt_tone_man", "high_temp_ringt_tone_woman", "high_temp_ringt_tone_boy"},
            {"bluetooth_disconnect_ringt_tone_man", "bluetooth_disconnect_ringt_tone_woman", "bluetooth_disconnect_ringt_tone_boy"}};
    /**
     * Raw resources to play, laid out in the same rows and columns as ACTUAL_NAMES.
     */
    private static final int[][] RESOURCE_IDS = {
            {R.raw.low_battery_ring_tone_man, R.raw.low_battery_ring_tone_women, R.raw.low_battery_ring_tone_boy},
            {R.raw.high_temp_ring_tone_man, R.raw.high_temp_ring_tone_woman, R.raw.high_temp_ring_tone_boy},
            {R.raw.bluetooth_disconnect_ring_tone_man, R.raw.bluetooth_disconnect_ring_tone_woman, R.raw.bluetooth_disconnect_ring_tone_boy}};

    private IApplication iApplication;
    private DBUtils iDBUtils;
    private ISerializable iSerializable;
    /**
     * Kept when the intent carries no ISerializable, so the screen then shows the low-battery
     * tones.
     */
    private int ringToneType = RingToneType.RING_TONE_TYPE_LOW_BATTERY;

    private View top;
    private LinearLayout left;
    private TextView titletv;
    private LinearLayout right;
    private RelativeLayout backRel;
    private ImageView backiv;

    private ListView listView;
    private RingToneListViewAdapter adapter;
    private List<RingToneItemData> items = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_tone_layout);
        // Must run before setNav, because the title is picked with ringToneType, and before
        // refreshData, which needs iApplication and iDBUtils.
        gConfiguration();
        setNav(TITLES[ringToneType]);
        initAllViews();
        refreshData();
    }

    private void gConfiguration() {
        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);
        iDBUtils = DBUtils.getSharedInstance();
        iSerializable = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        if (iSerializable != null) {
            ringToneType = iSerializable.ringToneType;
        }
    }

    private void setNav(String title) {
        top = findViewById(R.id.top);
        ViewGroup.LayoutParams params = top.getLayoutParams();
        // The top view is sized to the status bar height so the title bar starts below it.
        params.height = getStatusBarHeight(this);
        top.setLayoutParams(params);
        titletv = findViewById(R.id.titletv);
        titletv.setText(title);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        left = findViewById(R.id.left);
        // The back button layout is inflated into the left slot at runtime; its backRel is then
        // found inside left and routed to onClick.
        left.addView(layoutInflater.inflate(R.layout.mf_nav_left_back_layout, null));
        backRel = left.findViewById(R.id.backRel);
        backRel.setOnClickListener(this);
        backiv = left.findViewById(R.id.backiv);
        right = findViewById(R.id.right);
    }

    private void initAllViews() {
        listView = findViewById(R.id.listView);
        // The adapter holds this same items list, so loadData and onItemClick change rows by
        // mutating the list and calling notifyDataSetChanged.
        adapter = new RingToneListViewAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void refreshData() {
        loadData();
    }

    /**
     * 三种铃声，当前手机号保存的那一项被选中，没有保存时选中第一项
     */
    private void loadData() {
        // Fallback when the table has no row for this phone number. Example: a stored display_name
        // of 铃声二 marks index 1, and a stored value matching none of the three names leaves every
        // item unselected.
        String selected = DISPLAY_NAMES[0];
        Cursor cursor = iDBUtils.rawQuery("select * from " + TABLES[ringToneType] + " where phone_number = ?", new String[]{iApplication.phoneNumber});
        if (cursor.moveToFirst()) {
            selected = cursor.getString(cursor.getColumnIndex("display_name"));
        }
        cursor.close();
        // Cleared first so a repeated call rebuilds the three rows instead of appending to them.
        items.clear();
        for (int i = 0; i < DISPLAY_NAMES.length; i++) {
            RingToneItemData data = new RingToneItemData();
            data.displayName = DISPLAY_NAMES[i];
            data.actualName = ACTUAL_NAMES[ringToneType][i];
            data.resourceId = RESOURCE_IDS[ringToneType][i];
            data.isSelected = data.displayName.equals(selected);
            items.add(data);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the tapped row ends up selected before the adapter redraws.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isSelected = i == position;
        }
        adapter.notifyDataSetChanged();
        RingToneItemData data = items.get(position);
        saveRingTone(data);
        playerInitialize(data.resourceId);
    }

    /**
     * 第一次选择时插入，之后更新
     */
    private void saveRingTone(RingToneItemData data) {
        String table = TABLES[ringToneType];
        ContentValues values = new ContentValues();
        values.put("display_name", data.displayName);
        values.put("actual_name", data.actualName);
        String[] whereArgs = {iApplication.phoneNumber};
        // This lookup decides between update and insert, which keeps one row per phone number in
        // the table.
        Cursor cursor = iDBUtils.rawQuery("select * from " + table + " where phone_number = ?", whereArgs);
        if (cursor.moveToFirst()) {
            iDBUtils.update(table, values, "phone_number = ?", whereArgs);
        } else {
            // phone_number is added only for the insert, since the update already filters on it.
            values.put("phone_number", iApplication.phoneNumber);
            // insert returns -1 on failure, and here that is only logged.
            if (iDBUtils.insert(table, null, values) == -1) {
                Log.i("温柔体贴", table + "（表）插入失败");
            }
        }
        cursor.close();
    }

    /**
     * 用 Application 中的全局 mediaPlayer 试听一次
     */
    private void playerInitialize(int resourceId) {
        // A player is stopped and released here only while it is still playing, before the
        // reference is replaced.
        if (iApplication.mediaPlayer != null && iApplication.mediaPlayer.isPlaying()) {
            iApplication.mediaPlayer.pause();
            iApplication.mediaPlayer.stop();
            iApplication.mediaPlayer.release();
            iApplication.mediaPlayer = null;
        }
        // The new player is stored on the application, so the next preview, or other code holding
        // iApplication, reaches the same instance.
        iApplication.mediaPlayer = MediaPlayer.create(this, resourceId);
        // Not looping, so the preview plays the tone once and stops.
        iApplication.mediaPlayer.setLooping(false);
        iApplication.mediaPlayer.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backRel:
                goBack();
                break;
            default:
                break;
        }
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform dimension status_bar_height by name and returns its size in
        // pixels.
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    private void goBack() {
        // Undoes the addActivity from gConfiguration before finishing; the caller receives
        // RESULT_CANCELED.
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }
}
