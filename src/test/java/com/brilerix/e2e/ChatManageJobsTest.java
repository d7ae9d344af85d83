package com.brilerix.e2e;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.standin.Store;
import com.brilerix.standin.Store.Group;
import com.brilerix.ticommon.timessage.TiRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Resend; delete, clear a chat, clear all; read, pin, delete a conversation; global search. */
@RunWith(RobolectricTestRunner.class)
public class ChatManageJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void resendDeleteClearPinReadAndSearch() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot()); Peer bob = new Peer(app.server, "8613800000002", "bob123");
             Peer carol = new Peer(app.server, "8613800000003", "carol123")) {
            ChatSteps s = new ChatSteps(app);
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");
            Activity main = d.current;
            bob.call(Peer.message(10001, false, "One"));
            bob.call(Peer.message(10001, false, "Two"));

            // Marked read from the chat list's menu, then pinned
            assertTrue(d.waitFor(() -> AppDriver.visibleText(s.row("Two")).contains("2"), 20000));
            s.row("Two").performLongClick();
            s.click(R.id.dialog_chat_list_unread_tv);
            assertTrue(d.waitFor(() -> !AppDriver.visibleText(s.row("Two")).contains("2"), 20000));
            s.row("Two").performLongClick();
            s.click(R.id.dialog_chat_list_top_tv);
            assertTrue(d.waitFor(() -> s.row("Two").isSelected(), 20000));

            // One message deleted from its menu, then the chat's history cleared in its settings
            Activity chat = s.openFromList("Bob Li");
            s.menu("One", "Delete");
            s.confirm();
            s.notSee("One");
            s.see("Two");
            chat.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            s.open().findViewById(R.id.act_chat_setting_delete_history_tv).performClick();
            s.confirm();
            s.back(chat);
            s.notSee("Two");

            // Refused by the server (Alice is out of the group there), marked failed, resent by hand once she is back
            carol.call(Peer.message(20001, true, "Team meeting"));
            s.back(main);
            s.openFromList("Project Phoenix");
            Store.Member alice;
            synchronized (app.server) {
                alice = app.server.store.groups.get(20001L).members.remove(10001L);
            }
            s.say("Coming");
            assertTrue(d.waitFor(() -> failed(s, "Coming"), 20000));
            synchronized (app.server) {
                Group g = app.server.store.groups.get(20001L);
                g.members.put(10001L, alice);
            }
            s.row("Coming").findViewById(R.id.holder_chat_message_self_state).performClick();
            s.confirm();
            s.received(bob, 8, r -> r.getBody() != null && "Coming".equals(r.getBody().getString()));
            assertTrue(d.waitFor(() -> !failed(s, "Coming"), 20000));

            // Sent while the server is away, the message is marked failed and goes once it is back
            s.back(main);
            chat = s.openFromList("Bob Li");
            bob.call(Peer.message(10001, false, "Crane 4 is down"));
            s.see("Crane 4 is down");
            app.server.stopSocket();
            s.say("While away");
            assertTrue(d.waitFor(() -> failed(s, "While away"), 20000));
            app.server.startSocket();
            assertTrue(d.waitFor(() -> !failed(s, "While away"), 30000));
            try (Peer back = new Peer(app.server, "8613800000002", "bob123")) {
                TiRequest late = s.received(back, 1, r -> r.getBody() != null && "While away".equals(r.getBody().getString()));
                assertEquals(10001, late.getHeader((byte) 1).getLong());
            }

            // Global search finds a contact, the group, a group message and one Bob sent
            s.back(main);
            main.findViewById(R.id.fragment_contacts_toolbar).findViewById(R.id.toolbar_right_tag1_iv).performClick();
            Activity search = s.open();
            EditText key = ChatSteps.views(search.getWindow().getDecorView(), EditText.class).get(0);
            key.setText("Zhang");
            s.see("Carol Zhang");
            key.setText("Phoenix");
            s.see("Project Phoenix");
            key.setText("meeting");
            s.see("Team meeting");
            key.setText("Crane 4");
            s.see("Crane 4 is down");

            // Bob's conversation deleted from the chat list's menu
            s.back(main);
            s.row("While away").performLongClick();
            s.click(R.id.dialog_chat_list_delete_tv);
            s.notSee("While away");

            // All chats cleared in the settings
            main.findViewById(R.id.frag_my_setting_layout).performClick();
            s.open().findViewById(R.id.act_my_setting_clean_chat_history_layout).performClick();
            s.confirm();
            s.back(main);
            s.notSee("Coming");
        }
    }

    /** The row of a message of Alice's shows the failed mark. */
    private static boolean failed(ChatSteps s, String text) {
        View state = s.row(text).findViewById(R.id.holder_chat_message_self_state);
        return state.getVisibility() == View.VISIBLE && state.hasOnClickListeners();
    }
}
