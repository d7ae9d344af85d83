/*
 * Covers several accounts on one device for seeded users 10001 and 10003: add a second account
 * from the account list, switch back, remove one, log out, then get kicked offline by the server.
 * Each switch is checked on the server, which must show exactly one of the two users online. The
 * account list is read and clicked through its attached rows, after pumping the driver so the list
 * is laid out.
 */
package com.brilerix.e2e;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.ui.activities.AccountActivity;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.LoginActivity;
import com.brilerix.ui.activities.MainFrameActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.brilerix.e2e.AccountJobsTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Add a second account, switch, remove one, log out; kicked offline by the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void addSwitchRemoveLogOutAndKicked() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver driver = app.driver;
            // logIn returns the screen it ended on, so reaching the main screen here means the
            // login succeeded.
            assertEquals(MainFrameActivity.class, app.logIn("13800000001", "alice123").getClass());

            // Add Carol's account from the account list; the app logs on as Carol
            app.clickTo(R.id.frag_my_account_layout, AccountActivity.class);
            // The logged-in account comes first and the add-account row last.
            assertEquals("[Alice Wang, " + string(R.string.add_account) + "]", rows(app).toString());
            clickRow(app, string(R.string.add_account), InputDomainActivity.class);
            app.type(R.id.act_input_domain_input_edit, app.server.store.domain);
            app.clickTo(R.id.act_input_domain_confirm_tv, LoginActivity.class);
            app.chooseAreaCode(R.id.act_login_account_prefix_tv, "86");
            app.type(R.id.act_login_account_edit, "13800000003");
            app.type(R.id.act_login_password_edit, "carol123");
            assertEquals(MainFrameActivity.class, app.clickTo(R.id.act_login_bt, MainFrameActivity.class).getClass());
            // Logging on as the added account must take the first one offline at the server.
            assertTrue(driver.waitFor(() -> app.server.isOnline(10003) && !app.server.isOnline(10001), 30000));

            // switch back to Alice: the current account is listed first
            app.clickTo(R.id.frag_my_account_layout, AccountActivity.class);
            assertEquals("[Carol Zhang, Alice Wang, " + string(R.string.add_account) + "]", rows(app).toString());
            clickRow(app, "Alice Wang", MainFrameActivity.class);
            assertTrue(driver.waitFor(() -> app.server.isOnline(10001) && !app.server.isOnline(10003), 30000));

            // remove Carol's account
            app.clickTo(R.id.frag_my_account_layout, AccountActivity.class);
            // The toolbar icon is clicked before a row is picked and deleted; each pump lets the
            // screen redraw before the next click.
            driver.current.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            driver.pump();
            // A null screen class: picking the row opens nothing, so only the click is made.
            clickRow(app, "Carol Zhang", null);
            driver.current.findViewById(R.id.act_account_delete_tv).performClick();
            driver.pump();
            assertEquals("[Alice Wang, " + string(R.string.add_account) + "]", rows(app).toString());

            // log out: after confirming, the domain screen opens and the app is offline
            driver.current.findViewById(R.id.act_account_logout_tv).performClick();
            // Confirms in the dialog that the log-out button opened.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_right_tv).performClick();
            assertEquals(InputDomainActivity.class, driver.followTo(InputDomainActivity.class).getClass());
            assertTrue(driver.waitFor(() -> !app.server.isOnline(10001), 20000));

            // Logged in again, Alice is kicked offline by the server and the app returns to the domain screen
            assertEquals(MainFrameActivity.class, app.logIn("13800000001", "alice123").getClass());
            // The kick must succeed at the server; the app then has to go to the domain screen and
            // show the forced-offline toast.
            assertTrue(app.server.kick(10001));
            assertEquals(InputDomainActivity.class, driver.followTo(InputDomainActivity.class).getClass());
            assertEquals(string(R.string.off_line_forced), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The names on the rows of the account list. */
    private static List<String> rows(StandinApp app) {
        // Pumps first so rows added or removed by the last action are laid out.
        app.driver.pump();
        RecyclerView list = app.driver.current.findViewById(R.id.act_account_rv);
        List<String> names = new ArrayList<>();
        // Reads the child views now attached to the list, in display order.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.holder_account_name_tv)).getText().toString());
        return names;
    }

    private static void clickRow(StandinApp app, String name, Class<? extends android.app.Activity> opens) {
        RecyclerView list = app.driver.current.findViewById(R.id.act_account_rv);
        // Clicks every row whose name matches exactly, not only the first.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.holder_account_name_tv)).getText().toString().equals(name))
                row.performClick();
        }
        // With a screen class given, follows the screens until that one opens and asserts it did.
        if (opens != null)
            assertEquals(opens, app.driver.followTo(opens).getClass());
    }
}
