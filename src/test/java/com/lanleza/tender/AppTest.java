/*
 * Base class for the Robolectric tests. Host is set up before each test and torn down after it,
 * and the helpers drive the top screen the way a user would. Actions such as open, click and type
 * are each followed by Host.pump(). The await helpers poll a condition through Host.waitFor for up
 * to 8000 ms and fail with a message showing what was seen instead. The database helpers use the
 * app's shared DBUtils, and several of them key rows on PHONE, the number that signIn registers.
 */
package com.lanleza.tender;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import org.robolectric.shadows.ShadowDialog;
import host.Thermometer;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.Utils.DBUtils.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** Shared steps: the host is set up before each test, and screens are driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected IApplication app;

    @Before
    public void setUpHost() throws Exception {
        app = (IApplication) Host.setUp();
    }

    @After
    public void tearDownHost() throws Exception {
        Host.tearDown();
    }

    protected DBUtils db() {
        return DBUtils.getSharedInstance();
    }

    protected Activity top() {
        return Host.top();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // Unchecked cast: the caller's declared type decides T, so a mismatched view type fails
        // with ClassCastException at the call site.
        return (T) Host.top().findViewById(id);
    }

    protected void open(Class<? extends Activity> screen) throws Exception {
        Host.open(new Intent(app, screen));
        Host.pump();
    }

    protected void click(View view) throws Exception {
        // performClick returns false when the view has no click listener, so this also asserts
        // that the view is wired up.
        assertTrue("click handled", view.performClick());
        Host.pump();
    }

    protected void type(int id, String text) throws Exception {
        ((EditText) view(id)).setText(text);
        Host.pump();
    }

    protected void awaitScreen(Class<? extends Activity> screen) throws Exception {
        assertTrue("reached " + screen.getSimpleName() + ", top is " + top(),
                Host.waitFor(() -> screen.isInstance(top()), 8000));
    }

    protected void awaitToast(String text) throws Exception {
        assertTrue("toast " + text + ", latest " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> ShadowToast.showedToast(text), 8000));
    }

    /** A stored user whose password the backend knows. */
    protected void storeUser(String phone, String password) {
        ContentValues values = new ContentValues();
        // sorted_key is in whole seconds since the epoch.
        values.put("sorted_key", System.currentTimeMillis() / 1000);
        values.put("phone_number", phone);
        values.put("password", password);
        db().insert("UserInfo", null, values);
    }

    protected static final String PHONE = "13900000001";

    protected void signIn() throws Exception {
        // The backend and the stored user get the same password, and the launch is then expected
        // to reach the monitoring screen.
        Host.backend.passwords.put(PHONE, "pw");
        storeUser(PHONE, "pw");
        Host.launch();
        awaitScreen(TemperatureMonitoringActivity.class);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void awaitDialog(Class<? extends Dialog> type) throws Exception {
        assertTrue("dialog " + type.getSimpleName() + ", latest " + dialog(),
                Host.waitFor(() -> type.isInstance(dialog()) && dialog().isShowing(), 8000));
    }

    protected void awaitText(int id, String expected) throws Exception {
        assertTrue("text " + expected + ", shown " + text(id), Host.waitFor(() -> expected.equals(text(id)), 8000));
    }

    protected int count(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected long records(String prefix) {
        return Host.backend.records.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** Time passes for a stored "last time" column: the row is moved back by the given seconds. */
    protected void passSeconds(String table, long seconds) {
        ContentValues values = new ContentValues();
        // Requires a row for PHONE in the table, or the assertion fails. Example: a pre of 1000
        // with seconds 61 is stored as 939, as if 61 seconds had passed since that time.
        Cursor cursor = db().rawQuery("select pre from " + table + " where phone_number = ?", new String[]{PHONE});
        assertTrue(cursor.moveToFirst());
        values.put("pre", cursor.getLong(0) - seconds);
        cursor.close();
        db().update(table, values, "phone_number = ?", new String[]{PHONE});
    }

    /** A thermometer on the current firmware, found by a search and tapped. */
    protected Thermometer connectBySearch(String name, String mac) throws Exception {
        Thermometer thermometer = new Thermometer(name, mac);
        // Set to 1.0.1 so that the connection brings no upgrade prompt, unlike connectForUpgrade
        // in MonitoringTest, which leaves it unset.
        thermometer.firmwareVersion = "1.0.1";
        thermometer.advertise(-50);
        click(view(R.id.switchtv));
        awaitDialog(SearchDevicePopupDialog.class);
        ListView list = dialog().findViewById(R.id.listView);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 0, 8000));
        // Row 0 is tapped as soon as any device is listed.
        list.performItemClick(null, 0, 0);
        awaitText(R.id.statustv, "已连接");
        return thermometer;
    }

    /** Readings flow once the notifications are on (phase 1 subscribes after 1 s and 2 s). */
    protected void awaitReading(Thermometer thermometer, double celsius) throws Exception {
        // Built from Java's text for a double, so 36.5 is expected as 36.5°C and 39.0 as 39.0°C.
        String shown = celsius + "°C";
        assertTrue(Host.waitFor(() -> {
            // The reading is sent again on every poll, because readings sent before the
            // notifications are on are not shown.
            thermometer.sendTemperature(celsius);
            try {
                Host.pump();
            } catch (Exception e) {
                // Wrapped because the lambda cannot throw a checked exception.
                throw new RuntimeException(e);
            }
            return shown.equals(text(R.id.currTemptv));
        }, 8000));
    }
}
