package com.lanleza.tender;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.Utils.DBUtils.DBUtils;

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

    protected DBUtils db() {
        return DBUtils.getSharedInstance();
    }

    protected Activity top() {
        return Host.top();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) Host.top().findViewById(id);
    }

    protected void open(Class<? extends Activity> screen) throws Exception {
        Host.open(new Intent(app, screen));
        Host.pump();
    }

    protected void click(View view) throws Exception {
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
        values.put("sorted_key", System.currentTimeMillis() / 1000);
        values.put("phone_number", phone);
        values.put("password", password);
        db().insert("UserInfo", null, values);
    }
}
