/*
 * Walks seeded user 10004, who has no password yet, through SMS login, then sets a password and
 * changes it from the settings after a current-password check. The test reads SMS codes straight
 * from the server and changes the server's code lifetime mid-test to produce an expired code. Each
 * password change is verified on the server's stored user by comparing against an MD5 of the
 * domain, a colon and the password.
 */
package com.brilerix.e2e;

import android.app.Dialog;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiUtil;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.InputVerificationCodeActivity;
import com.brilerix.ui.activities.LoginActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.MySettingActivity;
import com.brilerix.ui.activities.PermissionActivity;
import com.brilerix.ui.activities.SMSVerificationActivity;
import com.brilerix.ui.activities.SetPasswordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.brilerix.e2e.AccountJobsTest.clickUntil;
import static com.brilerix.e2e.AccountJobsTest.dialog;
import static com.brilerix.e2e.AccountJobsTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** SMS login of a user without a password (Dave), setting it, and changing it from the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordJobsTest {
    /**
     * Calling code 86 followed by the phone number, the form the server uses to key sent codes.
     */
    private static final String DAVE = "8613800000004";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void smsLoginSetAndChangePassword() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver driver = app.driver;
            driver.launchTo(PermissionActivity.class, InputDomainActivity.class);
            app.type(R.id.act_input_domain_input_edit, app.server.store.domain);
            app.clickTo(R.id.act_input_domain_confirm_tv, LoginActivity.class);
            assertEquals(SMSVerificationActivity.class, app.clickTo(R.id.act_login_sms_verification_tv, SMSVerificationActivity.class).getClass());
            app.chooseAreaCode(R.id.act_sms_verification_area_code_tv, "86");
            app.type(R.id.act_sms_verification_password_edit, "13800000004");
            assertEquals(InputVerificationCodeActivity.class, app.clickTo(R.id.act_sms_verification_next_tv, InputVerificationCodeActivity.class).getClass());

            // A wrong code and an expired one show the code error and stay; resend sends a new code
            String code = app.server.lastSmsCode(DAVE);
            // Any value other than the real code: if the real one is 000000, 111111 is typed
            // instead.
            app.type(R.id.act_input_verification_code_input_edit, code.equals("000000") ? "111111" : "000000");
            clickUntil(app, R.id.act_input_verification_code_confirm_tv, () -> dialog().contains(string(R.string.dialog_smscode_error_text)));
            ShadowDialog.getLatestDialog().dismiss();
            // A negative lifetime makes the next code sent already expired, so the resent code
            // below must be refused.
            app.server.smsLifetimeMillis = -1;
            code = resend(app);
            app.type(R.id.act_input_verification_code_input_edit, code);
            clickUntil(app, R.id.act_input_verification_code_confirm_tv, () -> dialog().contains(string(R.string.dialog_smscode_error_text)));
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(app.server.log().contains("SMS code expired: " + DAVE));
            assertEquals(InputVerificationCodeActivity.class, driver.current.getClass());
            // Restored before the next resend, so that code is valid and the login goes through.
            app.server.smsLifetimeMillis = 60000;
            app.type(R.id.act_input_verification_code_input_edit, resend(app));
            assertEquals(SetPasswordActivity.class, app.clickTo(R.id.act_input_verification_code_confirm_tv, SetPasswordActivity.class).getClass());
            // The SMS login must log user 10004 on, both at the server and in the app.
            assertTrue(driver.waitFor(() -> app.server.isOnline(10004) && BrilerixApplication.LOGON_STATUS, 20000));

            // Dave sets a password, then changes it in the settings after the current one is checked
            setPassword(app, "dave12345");
            // Setting the first password finishes that screen and returns to the main screen.
            assertEquals(MainFrameActivity.class, driver.followTo(MainFrameActivity.class).getClass());
            assertTrue(isPassword(app, "dave12345"));
            assertEquals(MySettingActivity.class, app.clickTo(R.id.frag_my_setting_layout, MySettingActivity.class).getClass());
            // A wrong current password must bring up its error dialog.
            checkCurrentPassword(app, "dave00000");
            assertTrue(driver.waitFor(() -> dialog().contains(string(R.string.dialog_current_password_error_text)), 20000));
            ShadowDialog.getLatestDialog().dismiss();
            checkCurrentPassword(app, "dave12345");
            assertEquals(SetPasswordActivity.class, driver.followTo(SetPasswordActivity.class).getClass());
            setPassword(app, "dave67890");
            assertTrue(isPassword(app, "dave67890"));
        }
    }

    /** Lets the resend timer run out, clicks resend and returns the new code. */
    private static String resend(StandinApp app) {
        // Advances the main looper's clock by 30 seconds so the countdown that disables resend can
        // end.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(app.driver.current.findViewById(R.id.act_input_verification_code_resend_tv).isEnabled());
        String before = app.server.lastSmsCode(DAVE);
        // Clicked until resend is disabled again, which shows the countdown restarted; the code
        // must then differ from the one before.
        clickUntil(app, R.id.act_input_verification_code_resend_tv, () -> !app.driver.current.findViewById(R.id.act_input_verification_code_resend_tv).isEnabled());
        assertNotEquals(before, app.server.lastSmsCode(DAVE));
        return app.server.lastSmsCode(DAVE);
    }

    private static void setPassword(StandinApp app, String password) {
        // The log size before the click, so only lines logged for this change are searched.
        int set = app.server.log().size();
        app.type(R.id.act_set_password_input_edit, password);
        app.type(R.id.act_set_password_reinput_edit, password);
        // The set-password screen finishing marks the request as done.
        clickUntil(app, R.id.act_set_password_confirm_tv, () -> app.driver.current.isFinishing());
        assertTrue(app.server.log().subList(set, app.server.log().size()).contains("password set for 10004"));
    }

    /**
     * Opens the current-password dialog from the settings screen, types the password and confirms
     * it. It does not wait, so callers wait for the error dialog or the next screen.
     */
    private static void checkCurrentPassword(StandinApp app, String password) {
        app.driver.current.findViewById(R.id.act_my_setting_set_pasword_layout).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        // Lets queued main-thread work run so the dialog's views are in place before typing.
        app.driver.pump();
        ((android.widget.EditText) check.findViewById(R.id.dialog_check_password_input_edit)).setText(password);
        check.findViewById(R.id.dialog_check_password_right_tv).performClick();
    }

    private static boolean isPassword(StandinApp app, String password) {
        // Depends on the server's domain as well as the password, so the same password under
        // another domain would not match.
        return Arrays.equals(app.server.store.users.get(10004L).s1, TiHelperDigest.md5(TiUtil.getBytes(app.server.store.domain + ":" + password)));
    }
}
