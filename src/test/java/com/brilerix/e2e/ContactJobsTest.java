/*
 * Drives the app end to end under Robolectric, logged in as the user stored as 10001, against a
 * StandinApp whose server store the test reads directly. Each step acts through the screens via
 * AppDriver and CloudScreens. It then checks both what the screens show and how the server's
 * record for that user changed, polling with waitFor for up to 20 seconds because those changes
 * arrive later. The steps depend on their order: the alias set earlier becomes the phone-book
 * name, and the switches fetched once from one settings screen are clicked again after returning
 * to it.
 */
package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.CompoundButton;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.standin.Store.User;
import com.brilerix.ui.activities.BlockContactListActivity;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.activities.ContactSettingActivity;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.activities.OrganizationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Alice browses the organisation to Dave's card and keeps him as favourite, alias, blocked. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * A fresh directory for each test, which JUnit removes afterwards; its root holds the app's
     * data.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void organisationCardFavouriteAliasBlock() throws Exception {
        // try-with-resources closes the app when the test ends, also when an assertion fails.
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            CloudScreens s = new CloudScreens(app);
            app.logIn("13800000001", "alice123");
            // The server's own record for this user: the waits below poll its contacts, alias and
            // blocked fields, so they pass only on what the server itself stored.
            User alice = app.server.store.users.get(10001L);
            // The screen current right after login, kept so later checks can read its contact list
            // while other screens are on top.
            Activity main = d.current;

            // The tree, department by department
            d.current.findViewById(R.id.act_mainframe_tab_contacts_rl).performClick();
            d.current.findViewById(R.id.frag_contacts_organization_rl).performClick();
            assertEquals(OrganizationActivity.class, s.open().getClass());
            // clickRow waits up to 20 seconds for the row, scrolling every list down by half its
            // height on each try until the text shows.
            ContactSteps.clickRow(s, "Brilerix Ltd");
            s.see("Engineering");
            ContactSteps.clickRow(s, "Sales");
            s.see("Alice Wang");
            // notSee confirms that opening Sales replaced the level that showed Engineering
            // instead of adding to it.
            s.notSee("Engineering");

            // Dave's card, as the server holds it
            ContactSteps.clickRow(s, "Dave Chen");
            Activity card = s.open();
            assertEquals(ContactInfoActivity.class, card.getClass());
            s.see("dave@brilerix.example");
            s.see("8613800000004");

            // Call and mail him from the card
            ContactSteps.clickText(card, "8613800000004");
            // The number first opens a confirm dialog; the dial intent is started only after its
            // right button.
            s.click(R.id.dialog_confirm_right_tv);
            // getNextStartedActivity takes the recorded intent off the queue, so the mail check
            // below reads the next one.
            Intent call = Shadows.shadowOf(card).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            assertEquals("tel:8613800000004", call.getDataString());
            ContactSteps.clickText(card, "dave@brilerix.example");
            Intent mail = Shadows.shadowOf(card).getNextStartedActivity();
            // The address opens the app's own mail screen with the address as an extra, not an
            // outside mail app.
            assertEquals(NewEmailActivity.class.getName(), mail.getComponent().getClassName());
            assertEquals("dave@brilerix.example", mail.getStringExtra(NewEmailActivity.SEND_MAIL_ADDRESS));

            // Favourite on the settings screen
            card.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            Activity setting = s.open();
            assertEquals(ContactSettingActivity.class, setting.getClass());
            // Both switches are fetched once here and clicked again later, after returning to this
            // same settings screen.
            CompoundButton favourite = setting.findViewById(R.id.act_contactsetting_favorite_switch);
            CompoundButton block = setting.findViewById(R.id.act_contactsetting_block_switch);
            favourite.performClick();
            // 10004 is Dave's id; the favourite counts once the server adds it to Alice's
            // contacts.
            assertTrue(d.waitFor(() -> alice.contacts.contains(10004L), 20000));
            // The alias row is waited for, since the test expects it to show only once he is a
            // favourite.
            assertTrue(d.waitFor(() -> setting.findViewById(R.id.act_contactsetting_alias_rl).isShown(), 20000));

            // An alias for him, shown on the settings screen and in the contact list
            setting.findViewById(R.id.act_contactsetting_alias_rl).performClick();
            s.type(R.id.dialog_et, "Davey");
            s.click(R.id.dialog_create_tv);
            assertTrue(d.waitFor(() -> "Davey".equals(alice.alias.get(10004L)), 20000));
            s.see("Davey");
            assertTrue(d.waitFor(() -> AppDriver.visibleText(main).contains("Davey"), 20000));

            // Copy him into the phone book
            setting.findViewById(R.id.act_contactsetting_download_to_phone_layout).performClick();
            // The insert intent must carry the alias "Davey", not "Dave Chen", so this step relies
            // on the alias set above.
            s.click(R.id.dialog_download_to_phone_new_tv);
            Intent insert = Shadows.shadowOf(setting).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSERT, insert.getAction());
            assertEquals("8613800000004", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
            assertEquals("Davey", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

            // Blocked, he is on the blocked list and no longer a favourite
            block.performClick();
            // Both conditions sit in one wait: the block must also drop him from the contacts,
            // which is why the favourite switch is off below.
            assertTrue(d.waitFor(() -> alice.blocked.contains(10004L) && !alice.contacts.contains(10004L), 20000));
            s.show(new Intent(setting, BlockContactListActivity.class));
            s.see("Dave Chen");
            assertTrue(alice.blocked.contains(10004L));
            assertFalse(favourite.isChecked());

            // Unblocked again
            s.back(setting);
            // Back on the same settings screen, the block switch held from before now unblocks
            // him.
            block.performClick();
            assertTrue(d.waitFor(() -> !alice.blocked.contains(10004L), 20000));
            s.show(new Intent(setting, BlockContactListActivity.class));
            s.notSee("Dave Chen");

            // A favourite again, then removed from the favourites
            s.back(setting);
            favourite.performClick();
            // Each toggle is checked on the server and on the main screen's list, where his alias
            // shows only while he is a favourite.
            assertTrue(d.waitFor(() -> alice.contacts.contains(10004L) && AppDriver.visibleText(main).contains("Davey"), 20000));
            favourite.performClick();
            assertTrue(d.waitFor(() -> !alice.contacts.contains(10004L) && !AppDriver.visibleText(main).contains("Davey"), 20000));

            // error path: the server refuses a favourite it does not know; the switch springs back
            Activity unknown = s.show(new Intent(setting, ContactSettingActivity.class).putExtra("userid", 99999L));
            // 99999 is an id the test expects the server to refuse.
            CompoundButton fav2 = unknown.findViewById(R.id.act_contactsetting_favorite_switch);
            fav2.performClick();
            // The wait matches the exact toast text the app shows when the setting fails; the
            // switch must then be unchecked again.
            assertTrue(d.waitFor(() -> "设置失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
            assertFalse(fav2.isChecked());

            // A person whose card was never stored here is blocked from his settings screen, and the block is kept
            synchronized (app.server) {
                // The user is added while holding app.server's monitor, so the edit cannot
                // interleave with code synchronising on that same object; addUser returns the new
                // user, whose card gets a nickname.
                app.server.store.addUser(10005L, "8613800000005").card.nickName = "Erin Wu";
            }
            Activity erin = s.show(new Intent(setting, ContactSettingActivity.class).putExtra("userid", 10005L));
            erin.findViewById(R.id.act_contactsetting_block_switch).performClick();
            // The block must reach both the server and the app's local block list before the wait
            // passes.
            assertTrue(d.waitFor(() -> alice.blocked.contains(10005L)
                    && TiContactDb.getBlockList().stream().anyMatch(c -> c.userId == 10005L), 20000));
            // The driver's report goes to standard output, to be read after a run.
            System.out.println(d.report());
        }
    }
}
