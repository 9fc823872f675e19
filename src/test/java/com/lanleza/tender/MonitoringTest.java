/*
 * Drives the monitoring screen end to end with the backend in Host.backend and Thermometer
 * objects. Each test signs in first and usually connects a device through the search dialog. It
 * then feeds readings, battery levels, link drops or upgrade answers, and checks the screen, the
 * dialogs, the app's flags, the local tables and the lines recorded by the backend. Time limits
 * are tested by moving a stored pre time back with passSeconds instead of waiting. The upgrade
 * tests share connectForUpgrade, and the two download failure tests share
 * downloadFailureStartsReadings.
 */
package com.lanleza.tender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanleza.tender.Controller.Login.LoginActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.Setting.SettingActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringGridItemData;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.HighTempPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.HighTemp.RemindLaterPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.TempWarningPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualAllPopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualFirstStepPopupDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import host.Host;
import host.Thermometer;

/** Jobs 7, 8, 10 to 17, 20 and 21: the monitoring screen with a thermometer. */
public class MonitoringTest extends AppTest {
    @Test
    public void emptyDatabaseShowsEmptyGridSummaryAndFirstStep() throws Exception {
        signIn();
        GridView grid = view(R.id.gridView);
        // With no stored readings the grid still has seven cells, each showing - as its time, and
        // the summary line keeps its default text.
        assertEquals(7, grid.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals("-", ((TemperatureMonitoringGridItemData) grid.getAdapter().getItem(i)).time);
        }
        assertEquals("疫情期间一定要保重身体健康,注意防护", text(R.id.highTemptv));
        awaitDialog(UserManualFirstStepPopupDialog.class);
    }

    @Test
    public void gridShowsNewestSevenReadingsOldestFirstWithTheirRange() throws Exception {
        // Eight readings are stored, one more than the grid holds, so the oldest one (39.9) must
        // be left out.
        double[] temps = {39.9, 35.9, 36.0, 37.0, 37.1, 36.5, 35.0, 38.2};
        for (int i = 0; i < temps.length; i++) {
            ContentValues values = new ContentValues();
            values.put("sorted_key", 1000 + i);
            values.put("phone_number", PHONE);
            values.put("last_update_time", "2026-12-18 10:0" + i + ":00");
            values.put("temperature", String.valueOf(temps[i]));
            db().insert("UploadStatus", null, values);
        }
        signIn();
        GridView grid = view(R.id.gridView);
        // Expected statuses for the seven shown temperatures: 35.9 and 35.0 give 1; 36.0, 37.0 and
        // 36.5 give 2; 37.1 and 38.2 give 3.
        int[] statuses = {1, 2, 2, 3, 2, 1, 3};
        for (int i = 0; i < 7; i++) {
            TemperatureMonitoringGridItemData item = (TemperatureMonitoringGridItemData) grid.getAdapter().getItem(i);
            // Cell i shows reading i + 1, oldest first, with its time cut to hours and minutes;
            // only the last cell is marked current.
            assertEquals(temps[i + 1], item.temp, 0);
            assertEquals(statuses[i], item.tempStatus);
            assertEquals("10:0" + (i + 1), item.time);
            assertEquals(i == 6, item.isCurr);
        }
    }

    @Test
    public void userManualOpensAndCloses() throws Exception {
        signIn();
        click(view(R.id.userManualLin));
        awaitDialog(UserManualAllPopupDialog.class);
        Dialog manual = dialog();
        // The manual closes through its gotItb button.
        manual.findViewById(R.id.gotItb).performClick();
        assertFalse(manual.isShowing());
    }

    @Test
    public void searchListsStrongestFirstAndConnectsTappedDevice() throws Exception {
        signIn();
        // Two devices advertise with different signal strengths, and the stronger one at -40 must
        // be listed first.
        new Thermometer("Tender-A", "11:22:33:44:55:66").advertise(-70);
        new Thermometer("Tender-B", "AA:BB:CC:DD:EE:FF").advertise(-40);
        click(view(R.id.switchtv));
        awaitDialog(SearchDevicePopupDialog.class);
        ListView list = dialog().findViewById(R.id.listView);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2, 8000));
        // A row title is the device name, a space, and the MAC without colons.
        assertEquals("Tender-B AABBCCDDEEFF", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titletv)).getText());

        list.performItemClick(null, 0, 0);
        awaitText(R.id.statustv, "已连接");
        // After connecting, the screen shows the name plus the last four hex digits of the MAC,
        // and the MAC is stored without colons in ConnectedPeripheral.
        assertEquals("Tender-B EEFF", text(R.id.deviceNametv));
        assertEquals(1, count("select * from ConnectedPeripheral where mac = ?", "AABBCCDDEEFF"));
    }

    @Test
    public void rememberedDeviceConnectsAtStartAndAfterADrop() throws Exception {
        Thermometer thermometer = new Thermometer("Tender-R", "A1:B2:C3:D4:E5:F6");
        thermometer.firmwareVersion = "1.0.1";
        // A ConnectedPeripheral row for PHONE makes this device the remembered one before sign-in.
        ContentValues values = new ContentValues();
        values.put("sorted_key", 1);
        values.put("phone_number", PHONE);
        values.put("uuid", "");
        values.put("mac", "A1B2C3D4E5F6");
        db().insert("ConnectedPeripheral", null, values);
        signIn();
        awaitText(R.id.statustv, "已连接");
        assertEquals("Tender-R E5F6", text(R.id.deviceNametv));

        thermometer.dropLink();
        // connections reaching 2 shows that the app reconnected by itself after the drop; the
        // disconnect tone must also have played.
        assertTrue(Host.waitFor(() -> thermometer.connections == 2 && "已连接".equals(text(R.id.statustv)), 8000));
        assertTrue(Host.played().contains(R.raw.bluetooth_disconnect_ring_tone_man));
    }

    @Test
    public void readingIsShownSavedAndUploadedOncePerMinute() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-T", "10:20:30:40:50:60");
        // The firmware version 1.0.1 set by connectBySearch makes the app report that the device
        // is up to date.
        awaitToast("已是最新版本");
        awaitReading(thermometer, 36.5);
        // The first reading is uploaded once, stored in UploadStatus and placed in the last grid
        // cell.
        assertTrue(Host.waitFor(() -> records("status " + PHONE) == 1, 8000));
        assertTrue(Host.backend.records.get(Host.backend.records.size() - 1).contains("36.5"));
        assertEquals(1, count("select * from UploadStatus where temperature = ?", "36.5"));
        GridView grid = view(R.id.gridView);
        assertEquals(36.5, ((TemperatureMonitoringGridItemData) grid.getAdapter().getItem(6)).temp, 0);

        awaitReading(thermometer, 36.7);
        // After 36.7, a value of 60 is sent. Half a second later the screen still shows 36.7, and
        // UploadStatus still has one row because 36.7 arrived within the same minute.
        thermometer.sendTemperature(60);
        Host.waitFor(() -> false, 500);
        assertEquals("36.7°C", text(R.id.currTemptv));
        assertEquals(1, count("select * from UploadStatus"));

        // With uploads refused and the last upload moved 61 s back, the next reading is still
        // stored locally. The backend must record exactly two refused attempts, and still only two
        // after another half second.
        Host.backend.refuseStatus = true;
        passSeconds("UploadStatusPre", 61);
        awaitReading(thermometer, 36.9);
        assertTrue(Host.waitFor(() -> records("refused status") == 2, 8000));
        Host.waitFor(() -> false, 500);
        assertEquals(2, records("refused status"));
        assertEquals(2, count("select * from UploadStatus"));
    }

    @Test
    public void batteryIsShownAndLowBatteryToneWaitsFifteenMinutes() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-P", "10:20:30:40:50:61");
        assertTrue(Host.waitFor(() -> {
            // A battery value of 120 is shown capped at 100%.
            thermometer.sendBattery(120);
            return "100%".equals(text(R.id.batteryPercentagetv));
        }, 8000));
        thermometer.sendBattery(20);
        awaitText(R.id.batteryPercentagetv, "20%");
        // Dropping to 20% plays the low battery tone once; 19% shortly after plays nothing more.
        List<Integer> tones = Arrays.asList(R.raw.low_battery_ring_tone_man);
        assertTrue(Host.waitFor(() -> Host.played().equals(tones), 2000));
        thermometer.sendBattery(19);
        awaitText(R.id.batteryPercentagetv, "19%");
        assertEquals(1, Host.played().size());

        // Moving the last tone time back 900 s (fifteen minutes) lets 18% play the tone again.
        passSeconds("LowBatteryRingTonePre", 900);
        thermometer.sendBattery(18);
        assertTrue(Host.waitFor(() -> Host.played().size() == 2, 8000));
    }

    @Test
    public void highTemperatureAlarmsAndRemindLaterHoldsTheNextOne() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-H", "10:20:30:40:50:62");
        awaitReading(thermometer, 38.5);
        // With the default threshold, 38.5 opens the alarm dialog and plays the man's high
        // temperature tone on a loop, with isRingTone set.
        awaitDialog(HighTempPopupDialog.class);
        assertEquals("38.5°C", ((TextView) dialog().findViewById(R.id.temptv)).getText().toString().replace(" ", ""));
        assertTrue(app.isRingTone);
        assertEquals(R.raw.high_temp_ring_tone_man, app.mediaPlayer == null ? 0 : shadowOf(app.mediaPlayer).getSourceResId());
        assertTrue(app.mediaPlayer.isLooping());
        // Waits until the backend has status lines for PHONE and at least one recorded line
        // mentions isAlarm.
        assertTrue(Host.waitFor(() -> records("status " + PHONE + ": {\"isAlarm\"") + records("status " + PHONE) >= 2
                && Host.backend.records.stream().anyMatch(line -> line.contains("isAlarm")), 8000));
        // The summary line gives today's count of high readings and the highest value.
        assertEquals("高温预警:今日高温1次,最高温度达38.5°C", text(R.id.highTemptv));

        dialog().findViewById(R.id.remindLaterb).performClick();
        awaitDialog(RemindLaterPopupDialog.class);
        NumberPicker picker = dialog().findViewById(R.id.remindLaterNumberPicker);
        // The listener is called directly to move the picker from 1 to 2, which the test expects
        // to be stored as 5分钟.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
        dialog().findViewById(R.id.configb).performClick();
        Host.pump();
        // Confirming the remind-later choice stops the ringing.
        assertFalse(app.isRingTone);
        assertEquals(1, count("select * from RemindLater where remind_later = ?", "5分钟"));

        // The number of players created so far, used to check whether another tone starts.
        int tones = Host.players.size();
        awaitReading(thermometer, 39.0);
        // A reading of 39.0 inside the remind-later wait starts no new player. After
        // RemindLaterPre is moved back 300 s, 39.1 starts exactly one.
        assertEquals(tones, Host.players.size());
        passSeconds("RemindLaterPre", 300);
        awaitReading(thermometer, 39.1);
        assertTrue(Host.waitFor(() -> app.isRingTone && Host.players.size() == tones + 1, 8000));
    }

    @Test
    public void alarmInBackgroundWaitsForNextScreen() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-G", "10:20:30:40:50:63");
        awaitReading(thermometer, 36.6);
        // In the background, a high reading only sets isTrigger; no alarm dialog appears until the
        // app returns to the foreground.
        Host.background();
        assertTrue(app.isBackground);
        thermometer.sendTemperature(38.8);
        assertTrue(Host.waitFor(() -> app.isTrigger, 8000));
        assertFalse(dialog() instanceof HighTempPopupDialog);

        Host.foreground();
        awaitDialog(HighTempPopupDialog.class);
        assertEquals("38.8°C", ((TextView) dialog().findViewById(R.id.temptv)).getText().toString().replace(" ", ""));
    }

    @Test
    public void backgroundAlarmAfterItsScreenClosedShowsOnTheOpenScreen() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-D", "10:20:30:40:50:72");
        awaitReading(thermometer, 36.6);
        // Closes the dialog left over from connecting before the settings screen is opened.
        dialog().dismiss();
        click(view(R.id.settingRel));
        awaitScreen(SettingActivity.class);
        // Round 0 alarms while SettingActivity is on top, and round 1 after that screen has been
        // closed. Each time, the alarm and remind-later dialogs must belong to the screen on top.
        for (int round = 0; round < 2; round++) {
            Host.background();
            thermometer.sendTemperature(38.8 + round);
            assertTrue(Host.waitFor(() -> app.isTrigger, 8000));
            Host.foreground();
            awaitDialog(HighTempPopupDialog.class);
            assertSame(top(), ((ContextWrapper) dialog().getContext()).getBaseContext());
            dialog().findViewById(R.id.remindLaterb).performClick();
            awaitDialog(RemindLaterPopupDialog.class);
            assertSame(top(), ((ContextWrapper) dialog().getContext()).getBaseContext());
            dialog().findViewById(R.id.configb).performClick();
            if (round == 0) {
                click(view(R.id.backRel));
                awaitScreen(TemperatureMonitoringActivity.class);
                // Moves the remind-later time back so that the second round's reading can alarm
                // again.
                passSeconds("RemindLaterPre", 60);
            }
        }
    }

    @Test
    public void chosenThresholdIsStoredAndUsed() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-W", "10:20:30:40:50:64");
        click(view(R.id.setb));
        awaitDialog(TempWarningPopupDialog.class);
        NumberPicker picker = dialog().findViewById(R.id.tempNumberPicker);
        // Moving the picker from 3 to 5 sets the threshold that is stored as 39.0°C. After that,
        // 38.5 no longer rings while 39.2 does.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 3, 5);
        dialog().findViewById(R.id.configb).performClick();
        Host.pump();
        assertEquals(1, count("select * from TempWarning where warning_temp = ?", "39.0°C"));

        awaitReading(thermometer, 38.5);
        Host.waitFor(() -> false, 300);
        assertFalse(app.isRingTone);
        awaitReading(thermometer, 39.2);
        assertTrue(Host.waitFor(() -> app.isRingTone, 8000));
    }

    @Test
    public void switchDisconnectsAndReopensSearch() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-S", "10:20:30:40:50:65");
        dialog().dismiss();
        // Tapping switch while connected must disconnect, show 未连接, play the disconnect tone and
        // reopen the search dialog.
        click(view(R.id.switchtv));
        awaitText(R.id.statustv, "未连接");
        assertFalse(thermometer.isConnected());
        awaitDialog(SearchDevicePopupDialog.class);
        assertTrue(Host.played().contains(R.raw.bluetooth_disconnect_ring_tone_man));
    }

    private Thermometer connectForUpgrade(String mac) throws Exception {
        signIn();
        // firmwareVersion is not set here, unlike in connectBySearch, and the helper waits for an
        // AlertDialog after the tap.
        Thermometer thermometer = new Thermometer("Tender-U", mac);
        thermometer.advertise(-50);
        thermometer.expectImage(64);
        click(view(R.id.switchtv));
        awaitDialog(SearchDevicePopupDialog.class);
        ListView list = dialog().findViewById(R.id.listView);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 0, 8000));
        list.performItemClick(null, 0, 0);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 8000));
        return thermometer;
    }

    @Test
    public void upgradeSendsImageBlockByBlockAndLogsSuccess() throws Exception {
        Thermometer thermometer = connectForUpgrade("10:20:30:40:50:66");
        thermometer.askAgain = 1;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("固件升级完成，设备正在重启");
        // The image the device received must equal the firmware file byte for byte, and the
        // backend must get an upgrade_log line with status 1.
        byte[] image = Files.readAllBytes(Paths.get("stubs/host/firmware/1.0.1.bin"));
        assertTrue(Arrays.equals(image, thermometer.image));
        assertTrue(Host.waitFor(() -> Host.backend.records.stream().anyMatch(line ->
                line.startsWith("upgrade_log " + PHONE) && line.contains("\"status\":1")), 8000));
    }

    @Test
    public void upgradeFailureStateIsLogged() throws Exception {
        Thermometer thermometer = connectForUpgrade("10:20:30:40:50:67");
        // failUpgrade is repeated on every poll until the failure toast appears; the log line must
        // then carry status 2.
        thermometer.expectImage(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> {
            thermometer.failUpgrade();
            return ShadowToast.showedToast("固件升级失败");
        }, 8000));
        assertTrue(Host.waitFor(() -> Host.backend.records.stream().anyMatch(line ->
                line.startsWith("upgrade_log " + PHONE) && line.contains("\"status\":2")), 8000));
    }

    @Test
    public void upgradeCancelledStartsReadings() throws Exception {
        Thermometer thermometer = connectForUpgrade("10:20:30:40:50:68");
        // Declining the upgrade must start the readings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitReading(thermometer, 36.4);
    }

    private void downloadFailureStartsReadings(String mac) throws Exception {
        Thermometer thermometer = connectForUpgrade(mac);
        // Accepting while the download is broken or refused must show 固件下载失败, and readings must
        // still flow afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("固件下载失败");
        awaitReading(thermometer, 36.3);
    }

    @Test
    public void failedDownloadStartsReadings() throws Exception {
        Host.backend.breakDownloads = true;
        downloadFailureStartsReadings("10:20:30:40:50:69");
    }

    @Test
    public void refusedDownloadStartsReadings() throws Exception {
        Host.backend.refuseDownloads = true;
        downloadFailureStartsReadings("10:20:30:40:50:73");
    }

    @Test
    public void logOutDisconnectsAndOpensLogin() throws Exception {
        signIn();
        Thermometer thermometer = connectBySearch("Tender-L", "10:20:30:40:50:70");
        dialog().dismiss();
        click(view(R.id.settingRel));
        awaitScreen(SettingActivity.class);
        // Logging out from settings must open the login screen and disconnect the device.
        click(view(R.id.quitb));
        awaitScreen(LoginActivity.class);
        assertTrue(Host.waitFor(() -> !thermometer.isConnected(), 8000));
    }

    @Test
    public void locationGoesWithTheNextUpload() throws Exception {
        signIn();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        // A network location set before connecting must appear as lat and lng in a later status
        // upload.
        shadowOf(locationManager).simulateLocation(location);
        Thermometer thermometer = connectBySearch("Tender-N", "10:20:30:40:50:71");
        awaitReading(thermometer, 36.8);
        assertTrue(Host.waitFor(() -> Host.backend.records.stream().anyMatch(line ->
                line.startsWith("status " + PHONE) && line.contains("\"lat\":31.23") && line.contains("\"lng\":121.47")), 8000));
    }
}
