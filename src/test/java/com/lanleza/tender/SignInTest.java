/*
 * Covers launch, the SMS code, SMS login, setting a password, password login and the two policy
 * pages against the backend in Host.backend. A test makes a number registered by seeding
 * Host.backend.passwords, and reads the SMS code the backend generated from Host.backend.codes.
 * Results are checked on the screen reached, the app's token and phone fields, the UserInfo table
 * and the passwords the backend stores. Host.setUp between the phases of one test clears the
 * opened screens, but the backend's passwords and codes carry over.
 */
package com.lanleza.tender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanleza.tender.Controller.LaunchActivity;
import com.lanleza.tender.Controller.Login.LoginActivity;
import com.lanleza.tender.Controller.Login.Privacy.PrivacyActivity;
import com.lanleza.tender.Controller.Login.Protocal.ProtocalActivity;
import com.lanleza.tender.Controller.Login.SetPass.SetPassActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;

import org.junit.Test;

import host.Host;

/** Jobs 1 to 6: launch, SMS code, SMS login, set password, password login, the policy pages. */
public class SignInTest extends AppTest {

    @Test
    public void launchWithoutUserCountsDownToLogin() throws Exception {
        Host.launch();
        assertTrue(top() instanceof LaunchActivity);
        // The launch screen is stopped and restarted before the move to login; that move must
        // still happen after the app returns to the foreground.
        Host.background();
        Host.foreground();
        awaitScreen(LoginActivity.class);
    }

    @Test
    public void launchSignsStoredUserIn() throws Exception {
        Host.backend.passwords.put("13800000001", "secret1");
        storeUser("13800000001", "secret1");
        Host.launch();
        awaitScreen(TemperatureMonitoringActivity.class);
        // A sign-in the backend accepts comes back with a session token, which ends up in
        // app.x_jwt.
        assertTrue(app.x_jwt.length() > 0);
    }

    @Test
    public void launchSendsRefusedStoredUserToLogin() throws Exception {
        Host.backend.passwords.put("13800000001", "secret1");
        // The stored password differs from the backend's, so the sign-in at launch is refused and
        // the login screen opens.
        storeUser("13800000001", "wrong");
        Host.launch();
        awaitScreen(LoginActivity.class);
    }

    @Test
    public void smsCodeIsSentAndButtonCountsDown() throws Exception {
        open(LoginActivity.class);
        // With the phone field empty, no code is requested and a toast asks for the number.
        click(view(R.id.qGetVerificationtv));
        awaitToast("请输入手机号");

        type(R.id.qPhoneNumberet, "13800000002");
        click(view(R.id.qGetVerificationtv));
        TextView button = view(R.id.qGetVerificationtv);
        // The button must show 60 within eight seconds and 59 within three more. Host.waitFor
        // idles the main looper by elapsed real time, so the one-second tick comes in real time,
        // and the button stays unclickable meanwhile.
        assertTrue(Host.waitFor(() -> "已发送(60)s".equals(button.getText().toString()), 8000));
        assertNotNull(Host.backend.codes.get("13800000002"));
        assertTrue(Host.waitFor(() -> "已发送(59)s".equals(button.getText().toString()), 3000));
        assertTrue(!button.isClickable());
    }

    private void requestCodeAndLogin(String phone, boolean rightCode) throws Exception {
        open(LoginActivity.class);
        type(R.id.qPhoneNumberet, phone);
        click(view(R.id.qGetVerificationtv));
        // The code request also returns a session token. The SMS login is refused without a
        // session, so the wait covers both the stored code and the token in the app.
        assertTrue(Host.waitFor(() -> Host.backend.codes.containsKey(phone) && app.x_jwt.length() > 0, 8000));
        // 000000x has seven characters and a letter, so it can never equal the backend's six-digit
        // code.
        type(R.id.qVerificationtf, rightCode ? Host.backend.codes.get(phone) : "000000x");
        // selectedRel ticks the terms box, which login requires, as
        // passwordLoginNeedsTheTermsTicked shows.
        click(view(R.id.selectedRel));
        click(view(R.id.loginb));
    }

    @Test
    public void smsLoginOpensMonitoringForRegisteredNumberAndSetPasswordForNewOne() throws Exception {
        Host.backend.passwords.put("13800000003", "secret3");
        // A number with a backend password counts as registered: the SMS login opens monitoring
        // and saves a UserInfo row.
        requestCodeAndLogin("13800000003", true);
        awaitScreen(TemperatureMonitoringActivity.class);
        Cursor cursor = db().rawQuery("select * from UserInfo where phone_number = ?", new String[]{"13800000003"});
        assertTrue(cursor.moveToFirst());
        cursor.close();

        Host.setUp();
        // A new number is sent to set a password, and its phone is kept in app.phoneNumber.
        requestCodeAndLogin("13800000004", true);
        awaitScreen(SetPassActivity.class);
        assertEquals("13800000004", app.phoneNumber);

        Host.setUp();
        // A wrong code is refused with a toast, and the login screen stays on top.
        requestCodeAndLogin("13800000005", false);
        awaitToast("登录失败");
        assertTrue(top() instanceof LoginActivity);
    }

    @Test
    public void setPasswordRegistersAndSavesUser() throws Exception {
        requestCodeAndLogin("13800000006", true);
        awaitScreen(SetPassActivity.class);
        type(R.id.passwordet, "abc123");
        type(R.id.veriPasswordet, "abc124");
        click(view(R.id.doneb));
        // Different entries stop registration with a toast.
        awaitToast("请输入相同的密码");

        type(R.id.veriPasswordet, "abc123");
        click(view(R.id.doneb));
        awaitScreen(TemperatureMonitoringActivity.class);
        // The backend keeps the registered password under the session's phone, and the app saves
        // the same password in UserInfo.
        assertEquals("abc123", Host.backend.passwords.get("13800000006"));
        Cursor cursor = db().rawQuery("select * from UserInfo where phone_number = ?", new String[]{"13800000006"});
        assertTrue(cursor.moveToFirst());
        assertEquals("abc123", cursor.getString(cursor.getColumnIndex("password")));
        cursor.close();
    }

    @Test
    public void passwordLoginNeedsTheTermsTicked() throws Exception {
        Host.backend.passwords.put("13800000007", "secret7");
        open(LoginActivity.class);
        // switchb turns the form to username and password.
        click(view(R.id.switchb));
        type(R.id.pUsernameet, "13800000007");
        type(R.id.pPasswordet, "secret7");
        click(view(R.id.loginb));
        // Without the terms ticked, login stops with a toast.
        awaitToast("请勾选用户协议和隐私政策");

        click(view(R.id.selectedRel));
        click(view(R.id.loginb));
        awaitScreen(TemperatureMonitoringActivity.class);
        assertEquals("13800000007", app.phoneNumber);
        Cursor cursor = db().rawQuery("select * from UserInfo where phone_number = ?", new String[]{"13800000007"});
        assertTrue(cursor.moveToFirst());
        cursor.close();
    }

    @Test
    public void policyPagesLoadTheirAssets() throws Exception {
        open(LoginActivity.class);
        click(view(R.id.protocaltv));
        awaitScreen(ProtocalActivity.class);
        // Each policy page loads a bundled HTML file through the android_asset file URL.
        assertEquals("file:///android_asset/Protocal.html", shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
        click(view(R.id.backRel));
        awaitScreen(LoginActivity.class);

        click(view(R.id.privacytv));
        awaitScreen(PrivacyActivity.class);
        assertEquals("file:///android_asset/Privacy.html", shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
    }
}
