/*
 * Drives one seeded user through the app from end to end: domain check, password login, first sync
 * into the local database, keep-alive on relaunch, and reconnect after the server's socket drops.
 * Each step clicks real views through the driver, then waits on the server's online state, its log
 * or the app's logon flag instead of sleeping. The other end-to-end tests reuse the static helpers
 * that click until a condition holds, read the shown dialog and load strings.
 */
package com.brilerix.e2e;

import android.app.Dialog;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.LoginActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.PermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Company domain, password login, first sync, keep-alive and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void domainPasswordLoginSyncKeepAliveAndReconnect() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver driver = app.driver;
            driver.launchTo(PermissionActivity.class, InputDomainActivity.class);
            // An unknown domain shows the domain error and stays; the company's domain opens the login screen
            app.type(R.id.act_input_domain_input_edit, "unknown.example");
            clickUntil(app, R.id.act_input_domain_confirm_tv, () -> dialog().contains(string(R.string.dialog_domain_error_text)));
            assertEquals(InputDomainActivity.class, driver.current.getClass());
            ShadowDialog.getLatestDialog().dismiss();
            // Mixed case and a trailing space on purpose: the test requires this entry to still
            // open the login screen.
            app.type(R.id.act_input_domain_input_edit, "Brilerix.example ");
            assertEquals(LoginActivity.class, app.clickTo(R.id.act_input_domain_confirm_tv, LoginActivity.class).getClass());

            // A wrong password shows the password error and stays; the right one opens the four tabs
            app.chooseAreaCode(R.id.act_login_account_prefix_tv, "86");
            app.type(R.id.act_login_account_edit, "13800000001");
            app.type(R.id.act_login_password_edit, "alice1234");
            // One character past the seeded password, so this login must fail.
            clickUntil(app, R.id.act_login_bt, () -> dialog().contains(string(R.string.dialog_password_error_text)));
            assertEquals(LoginActivity.class, driver.current.getClass());
            ShadowDialog.getLatestDialog().dismiss();
            app.type(R.id.act_login_password_edit, "alice123");
            assertEquals(MainFrameActivity.class, app.clickTo(R.id.act_login_bt, MainFrameActivity.class).getClass());
            assertTrue(AppDriver.visibleText(driver.current).containsAll(strings(R.string.tab_chats, R.string.tab_contacts, R.string.tab_more, R.string.tab_me)));

            // Logged on, and the contacts, groups and group members are in the local database
            assertTrue(driver.waitFor(() -> app.server.isOnline(10001) && BrilerixApplication.LOGON_STATUS, 20000));
            List<String> names = new ArrayList<>();
            for (TiContactInfo c : TiContactDb.getFriendList())
                names.add(c.contactName);
            // Sorted so the check does not depend on the order the database returns rows.
            Collections.sort(names);
            assertEquals("[Bob Li, Carol Zhang]", names.toString());
            assertEquals("Project Phoenix", TiGroupDb.getGroupList(RuntimeEnvironment.getApplication()).get(0).name);
            assertEquals(3, TiGroupDb.getGroupMembers(RuntimeEnvironment.getApplication(), 20001L).size());

            // Opening the app again starts the service, which keeps the connection alive
            int keepAlives = count(app, "keep-alive: 10001");
            assertEquals(MainFrameActivity.class, driver.launchTo(PermissionActivity.class, MainFrameActivity.class).getClass());
            assertTrue(driver.waitFor(() -> count(app, "keep-alive: 10001") > keepAlives, 10000));
            // the server goes away and comes back: the app notices, reconnects and logs on again
            app.server.stopSocket();
            // Dropping only the socket leaves the server running, so the app must notice the loss
            // and later reconnect on its own.
            assertTrue(driver.waitFor(() -> !BrilerixApplication.LOGON_STATUS && !app.server.isOnline(10001), 10000));
            app.server.startSocket();
            assertTrue(driver.waitFor(() -> app.server.isOnline(10001) && BrilerixApplication.LOGON_STATUS, 20000));
        }
    }

    /**
     * Clicks once, then polls the condition for up to 20 seconds; the assertion fails if it never
     * holds, so a click that does nothing shows up as a failure here.
     */
    static void clickUntil(StandinApp app, int id, java.util.concurrent.Callable<Boolean> shown) {
        app.driver.current.findViewById(id).performClick();
        assertTrue(app.driver.waitFor(shown, 20000));
    }

    /** The texts of the dialog on screen, if any. */
    static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list when no dialog was shown or it was dismissed, so callers can use contains
        // without a null check.
        return d != null && d.isShowing() ? AppDriver.visibleText(d.getWindow().getDecorView()) : Collections.<String>emptyList();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(string(id));
        return texts;
    }

    /**
     * Counts log lines equal to the whole given line, not lines that merely contain it.
     */
    private static int count(StandinApp app, String line) {
        return Collections.frequency(app.server.log(), line);
    }
}
