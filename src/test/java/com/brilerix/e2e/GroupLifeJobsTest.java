package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.standin.Store.Group;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.MyGroupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Alice creates, dissolves and quits groups; Bob (a peer) changes groups she is in. */
@RunWith(RobolectricTestRunner.class)
public class GroupLifeJobsTest {
    /**
     * A fresh directory per test, removed by JUnit afterwards; its root holds the app's data.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void groupsComeAndGo() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            CloudScreens s = new CloudScreens(app);
            app.logIn("13800000001", "alice123");
            // Bob logs in as a second client; try-with-resources closes his connection when the
            // block ends.
            try (Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
                // The screen current after login, from which the new-chat menu is opened.
                Activity main = d.current;

                // One contact picked opens a one-to-one chat
                Intent pick = newChat(d, main);
                // Bob stays selected on this picker after the first confirm, so picking Carol
                // later makes two picks, and the group then has three members counting Alice.
                Activity choice = s.show(pick);
                ContactSteps.clickRow(s, "Bob Li");
                choice.findViewById(R.id.act_multiple_choice_confirm_tv).performClick();
                // The chat is only inspected as an intent, not shown.
                Intent chat = d.nextActivity(40);
                assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
                // For one pick the session is Bob's id, 10002; is_group is read with a default of
                // true, so the check passes only if the app puts false.
                assertEquals(10002L, chat.getLongExtra("session_id", 0));
                assertFalse(chat.getBooleanExtra("is_group", true));

                // Two make a group, which opens
                ContactSteps.clickRow(s, "Carol Zhang");
                choice.findViewById(R.id.act_multiple_choice_confirm_tv).performClick();
                Activity groupChat = s.open();
                // The new group's id arrives as the chat's session_id and keys the server's group
                // map.
                long mine = groupChat.getIntent().getLongExtra("session_id", 0);
                assertTrue(groupChat.getIntent().getBooleanExtra("is_group", false));
                Group created = app.server.store.groups.get(mine);
                assertEquals(3, created.members.size());
                // Waits until Bob has a group notice with event 16, dropping any other notices
                // queued before it; it fails if none comes within 20 seconds of the last.
                ContactSteps.groupEvent(bob, 16);

                // Bob renames it and adds Dave, then leaves; Alice's app follows
                assertEquals(TiResponseCode.OK, bob.call(ContactSteps.group(34, mine, ContactSteps.named("Bob's name"))).getResponseCode());
                // The user id given here is sent as a repeated header after the group id, as
                // ContactSteps.group builds it.
                assertEquals(TiResponseCode.OK, bob.call(ContactSteps.group(32, mine, null, 10004L)).getResponseCode());
                assertEquals(TiResponseCode.OK, bob.call(ContactSteps.group(63, mine, null)).getResponseCode());
                // One wait checks both changes in the app's member table: 10004 present and Bob,
                // 10002, gone.
                assertTrue(d.waitFor(() -> TiGroupDb.getGroupMember(app(), mine, 10004L) != null && TiGroupDb.getGroupMember(app(), mine, 10002L) == null, 20000));
                assertTrue(d.waitFor(() -> TiGroupDb.getGroupInfo(app(), mine).name.equals("Bob's name"), 20000));
                // myGroups returns the same CloudScreens, so the check chains onto it.
                myGroups(d, s).see("Bob's name");

                // Alice, its creator, dissolves it
                openSettings(d, s, "Bob's name");
                // For the creator this button ends the group on the server, so the wait checks
                // that the store lost its key rather than one member.
                d.current.findViewById(R.id.act_chat_setting_quit_group_tv).performClick();
                s.click(R.id.dialog_confirm_right_tv);
                assertTrue(d.waitFor(() -> !app.server.store.groups.containsKey(mine), 20000));
                assertEquals(MainFrameActivity.class, s.open().getClass());
                // getGroupInfo returns an object flagged isNull for a group the app no longer has,
                // not null.
                assertTrue(TiGroupDb.getGroupInfo(app(), mine).isNull);

                // Added to Bob's groups; one she quits, one she is removed from, one Bob dissolves
                long quit = ContactSteps.createGroup(bob, "To quit", 10001L, 10003L);
                // Each group Bob creates lists Alice, 10001, as a member, so each should reach her
                // app.
                long removed = ContactSteps.createGroup(bob, "Removed", 10001L);
                long dissolved = ContactSteps.createGroup(bob, "Dissolved", 10001L);
                // All three groups must be in the app's tables before any screen is opened for
                // them.
                assertTrue(d.waitFor(() -> !TiGroupDb.getGroupInfo(app(), quit).isNull && !TiGroupDb.getGroupInfo(app(), removed).isNull
                        && !TiGroupDb.getGroupInfo(app(), dissolved).isNull, 20000));
                myGroups(d, s).see("Dissolved");
                s.see("To quit");
                openSettings(d, s, "Removed");
                // The mute switch is taken while this group's settings are open, before Bob
                // removes Alice, so the click below is made after the removal.
                CompoundButton mute = d.current.findViewById(R.id.act_chatsetting_mute_sb);
                assertEquals(TiResponseCode.OK, bob.call(ContactSteps.group(33, removed, null, 10001L)).getResponseCode());
                assertTrue(d.waitFor(() -> TiGroupDb.getGroupInfo(app(), removed).isNull, 20000));

                // error path: muting the group she was just removed from is refused; the switch goes back, and stays
                mute.performClick();
                // The refusal shows as the switch going back and as at least one matching request
                // in the server log.
                assertTrue(d.waitFor(() -> !mute.isChecked() && refusedSettings(app) > 0, 20000));
                // The count is kept so that later it can show that no further request was sent.
                long refused = refusedSettings(app);
                assertEquals(TiResponseCode.OK, bob.call(ContactSteps.group(15, dissolved, null)).getResponseCode());
                assertTrue(d.waitFor(() -> TiGroupDb.getGroupInfo(app(), dissolved).isNull, 20000));
                // After another group is dissolved, the switch is still off and the log count
                // unchanged, so nothing re-sent the mute request.
                assertFalse(mute.isChecked());
                assertEquals(refused, refusedSettings(app));
                myGroups(d, s).notSee("Removed");
                s.notSee("Dissolved");

                // A member quits
                openSettings(d, s, "To quit");
                d.current.findViewById(R.id.act_chat_setting_quit_group_tv).performClick();
                s.click(R.id.dialog_confirm_right_tv);
                // A member's quit keeps the group on the server and removes only 10001 from its
                // members, unlike the creator's dissolve above.
                assertTrue(d.waitFor(() -> !app.server.store.groups.get(quit).members.containsKey(10001L), 20000));
                // The last notice Bob receives must carry event 6.
                assertEquals(6, lastEvent(bob, 20000));

                // while she is away, Bob makes a group with her and renames it; back online, the notice names him
                app.server.stopSocket();
                // Waits until both the app and the server see Alice as offline.
                assertTrue(d.waitFor(() -> !BrilerixApplication.LOGON_STATUS && !app.server.isOnline(10001), 10000));
                app.server.startSocket();
                // A fresh Peer logs Bob in again over the restarted socket.
                try (Peer back = new Peer(app.server, "8613800000002", "bob123")) {
                    long away = ContactSteps.createGroup(back, "While away", 10001L);
                    assertEquals(TiResponseCode.OK, back.call(ContactSteps.group(34, away, ContactSteps.named("Renamed"))).getResponseCode());
                    // The rename reaching the app's table shows that it caught up after
                    // reconnecting.
                    assertTrue(d.waitFor(() -> "Renamed".equals(TiGroupDb.getGroupInfo(app(), away).name), 20000));
                }
                myGroups(d, s);
                ContactSteps.clickRow(s, "Renamed");
                s.open();
                // The chat shows a notice naming Bob as the one who changed the group.
                s.see("Bob Li changed the group info");
                System.out.println(d.report());
            }
        }
    }

    /** The chat list's "+" menu, "new chat": the contact picker it starts. */
    static Intent newChat(AppDriver d, Activity main) {
        // The search is scoped to the chat list's toolbar, because the same button id is used on
        // other toolbars, such as the contact card's.
        main.findViewById(R.id.frag_chatlist_toolbar).findViewById(R.id.toolbar_right_tag2_iv).performClick();
        // The menu is a PopupWindow outside the activity's views, so it is fetched from the shadow
        // application.
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.popwindow_chat_list_new_chat_tv).performClick();
        // The picker is returned as an intent; the caller shows it.
        Intent pick = d.nextActivity(40);
        assertNotNull(pick);
        return pick;
    }

    /**
     * Opens My groups by intent from whatever screen is current and returns s, so checks can chain
     * on it.
     */
    static CloudScreens myGroups(AppDriver d, CloudScreens s) {
        s.show(new Intent(d.current, MyGroupActivity.class));
        return s;
    }

    /** My groups, the group's chat, its settings. */
    static void openSettings(AppDriver d, CloudScreens s, String group) {
        myGroups(d, s);
        ContactSteps.clickRow(s, group);
        // The first open() is the group's chat, the second the settings screen its toolbar button
        // starts.
        s.open().findViewById(R.id.toolbar_right_tag2_iv).performClick();
        s.open();
    }

    static int lastEvent(Peer peer, long millis) throws InterruptedException {
        // -1 is returned if no notice arrives within the first wait.
        int event = -1;
        // The first wait uses millis and each later one 500 ms, so the loop ends once the queue
        // stays quiet for half a second; with notices 5 then 6 queued it returns 6.
        for (com.brilerix.ticommon.timessage.TiRequest r; (r = peer.next(com.brilerix.ticommon.timessage.TiRequestMethod.GroupNotify, millis)) != null; millis = 500) event = r.getEvent();
        return event;
    }

    static long refusedSettings(StandinApp app) {
        // Counts server log lines starting with the prefix; the trailing space keeps a line such
        // as "group request 500" from counting.
        return app.server.log().stream().filter(line -> line.startsWith("group request 50 ")).count();
    }

    /**
     * The app singleton, which the TiGroupDb lookups take.
     */
    static BrilerixApplication app() {
        return BrilerixApplication.getInstance();
    }
}
