/*
 * Checks the choice of alarm tones and the feedback form. A tone is chosen either through the
 * settings list (openSettingsRow) or by opening the tone screen directly with an ISerializable
 * extra (chooseTone). The result is read in three ways: the tone list's selected flags, the tones
 * played (Host.played()), and the per-type tone tables in the app's database, which storedTone
 * reads. Feedback is typed into the feedback screen, checked against its 150-character counter,
 * and then found among the lines the backend records.
 */
package com.lanleza.tender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.Feedback.FeedbackActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone.RingToneItemData;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.SettingActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.SettingItemData;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.HighTempPopupDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import host.Thermometer;

/** Jobs 18 and 19: the tone of each alarm, and feedback. */
public class SettingsTest extends AppTest {

    private void openSettingsRow(int row) throws Exception {
        click(view(R.id.settingRel));
        awaitScreen(SettingActivity.class);
        ListView list = view(R.id.listView);
        // performItemClick with a null view fires the list's item click for that position and id.
        // Host.pump then opens whatever activity the click started: row 1 leads to the
        // high-temperature tone screen and row 3 to feedback.
        list.performItemClick(null, row, row);
        Host.pump();
    }

    private String[] storedTone(String table) {
        // The table name is concatenated because SQL parameters bind only values, not table names;
        // the phone number is bound.
        Cursor cursor = db().rawQuery("select * from " + table + " where phone_number = ?", new String[]{PHONE});
        // Returns display name, actual name and the number of rows for PHONE, so the joined result
        // reads like 铃声三 high_temp_ringt_tone_boy 1, where the trailing 1 shows a single stored
        // row. No row gives null.
        String[] row = cursor.moveToFirst() ? new String[]{cursor.getString(cursor.getColumnIndex("display_name")),
                cursor.getString(cursor.getColumnIndex("actual_name")), String.valueOf(cursor.getCount())} : null;
        cursor.close();
        return row;
    }

    @Test
    public void chosenHighTemperatureToneShowsInSettingsAndRingsTheAlarm() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-X", "10:20:30:40:50:80");
        awaitReading(thermometer, 36.5);
        openSettingsRow(1);
        awaitScreen(RingToneActivity.class);
        assertEquals("高温警报铃声", text(R.id.titletv));
        ListView tones = view(R.id.listView);
        // Before any choice, the first tone is the one marked.
        assertTrue(((RingToneItemData) tones.getAdapter().getItem(0)).isSelected);
        // Position 2 is the third tone. Clicking it marks it, plays it without looping as a
        // preview and stores it in HighTempRingTone.
        tones.performItemClick(null, 2, 2);
        Host.pump();
        assertTrue(((RingToneItemData) tones.getAdapter().getItem(2)).isSelected);
        assertEquals(R.raw.high_temp_ring_tone_boy, (int) Host.played().get(Host.played().size() - 1));
        assertFalse(app.mediaPlayer.isLooping());
        assertEquals("铃声三 high_temp_ringt_tone_boy 1", String.join(" ", storedTone("HighTempRingTone")));

        click(view(R.id.backRel));
        awaitScreen(SettingActivity.class);
        ListView rows = view(R.id.listView);
        // Back on the settings screen, row 1's subtitle shows the chosen tone's display name.
        assertEquals("铃声三", ((SettingItemData) rows.getAdapter().getItem(1)).subTitle);

        click(view(R.id.backRel));
        awaitScreen(TemperatureMonitoringActivity.class);
        // A 38.6 reading raises the high-temperature dialog. Its alarm plays the chosen tone and,
        // unlike the preview, loops.
        awaitReading(thermometer, 38.6);
        awaitDialog(HighTempPopupDialog.class);
        assertEquals(R.raw.high_temp_ring_tone_boy, shadowOf(app.mediaPlayer).getSourceResId());
        assertTrue(app.mediaPlayer.isLooping());
    }

    /**
     * Collects, across the chooseTone calls of one test, the index of each tone shown as selected
     * when the tone screen opens. JUnit builds a new instance for each test method, so the list
     * starts empty in every test.
     */
    private final List<Integer> marked = new ArrayList<>();

    private void chooseTone(int type, int position) throws Exception {
        ISerializable iSerializable = new ISerializable();
        iSerializable.ringToneType = type;
        // The tone type travels in the iSerializable extra, and Host.open sets the screen up
        // directly, without passing through settings.
        Host.open(new Intent(app, RingToneActivity.class).putExtra("iSerializable", iSerializable));
        Host.pump();
        ListView tones = view(R.id.listView);
        for (int i = 0; i < tones.getAdapter().getCount(); i++) {
            if (((RingToneItemData) tones.getAdapter().getItem(i)).isSelected) {
                marked.add(i);
            }
        }
        tones.performItemClick(null, position, position);
        // No pump follows the back click; Host closes the finishing screen on its next pump.
        click(view(R.id.backRel));
    }

    @Test
    public void eachToneTypeWritesItsOwnTableOnce() throws Exception {
        // The phone number is set directly instead of by signing in, so stored rows carry PHONE,
        // which storedTone queries by.
        app.phoneNumber = PHONE;
        chooseTone(0, 1);
        chooseTone(0, 2);
        chooseTone(2, 1);
        // Type 0 opens with index 0 marked and 1 is chosen. Type 0 reopens with 1 marked and 2 is
        // chosen. Type 2 opens with 0 marked, so type 0's choice did not carry over, and 1 is
        // chosen.
        assertEquals(Arrays.asList(0, 1, 0), marked);
        // Type 0 writes LowBatteryRingTone, and its second choice replaces the first as the one
        // row. Type 2 writes BluetoothDisconnectRingTone, and HighTempRingTone stays empty.
        assertEquals("铃声三 low_battery_ringt_tone_boy 1", String.join(" ", storedTone("LowBatteryRingTone")));
        assertEquals("铃声二 bluetooth_disconnect_ringt_tone_woman 1", String.join(" ", storedTone("BluetoothDisconnectRingTone")));
        assertEquals(null, storedTone("HighTempRingTone"));
        // Index 2 is the third media player created, the preview of the third choice.
        assertEquals(R.raw.bluetooth_disconnect_ring_tone_woman, (int) Host.played().get(2));
    }

    @Test
    public void feedbackReachesServerAndCounterCutsAt150() throws Exception {
        signIn();
        dialog().dismiss();
        openSettingsRow(3);
        awaitScreen(FeedbackActivity.class);
        EditText suggestion = view(R.id.suggestionet);
        suggestion.setText("宝宝体温计很好用");
        // The counter shows the characters typed out of 150: eight characters give 8/150.
        assertEquals("8/150", text(R.id.numLimittv));
        StringBuilder full = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            full.append('字');
        }
        suggestion.setText(full);
        suggestion.setSelection(150);
        // With the cursor at the end of 150 characters, the extra character is refused, so both
        // the length and the counter stay at 150.
        suggestion.getText().append("多");
        assertEquals(150, suggestion.getText().length());
        assertEquals("150/150", text(R.id.numLimittv));

        suggestion.setText("宝宝体温计很好用");
        click(view(R.id.submitb));
        awaitToast("提交成功");
        awaitScreen(SettingActivity.class);
        // The backend records each feedback as feedback, the phone and the JSON body. Counting
        // exact matches shows the text arrived once, and the record list is printed if the count
        // is wrong.
        assertEquals(Host.backend.records.toString(), 1, Host.backend.records.stream().filter(line -> line.equals("feedback " + PHONE + ": {\"feedback\":\"宝宝体温计很好用\"}")).count());
    }
}
