package com.brilerix.e2e;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2.1, 2.2, 2.22, 2.25: text both ways between Alice (the app) and Bob (a Peer). */
@RunWith(RobolectricTestRunner.class)
public class ChatTextJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void textBothWays() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot()); Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");
            Activity main = d.current;

            // 2.22, 2.25: Bob writes first; the chat list shows the message and one unread
            assertEquals(-16, bob.call(Peer.message(10001, false, "Hi Alice")).getResponseCode());
            assertTrue(d.report(), d.waitFor(() -> AppDriver.visibleText(main).contains("Hi Alice"), 20000));
            System.out.println(d.report());

            // 2.1: the row opens the conversation with its history
            RecyclerView list = main.findViewById(R.id.frag_chatlist_rv);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            d.follow();
            assertEquals(ChatActivity.class, d.current.getClass());
            assertTrue(AppDriver.visibleText(d.current).contains("Hi Alice"));

            // 2.2: Alice answers through the input bar; Bob's connection gets it from the server
            app.type(R.id.inputbar_message_editor, "Hello Bob");
            app.click(R.id.inputbar_send_button);
            TiRequest got = bob.next(1, 20000);
            assertNotNull(got);
            assertEquals("Hello Bob", got.getBody().getString());
            assertEquals(10001, got.getHeader((byte) 1).getLong());

            // 2.22: a message arriving while the chat is open is shown in it
            bob.call(Peer.message(10001, false, "Second"));
            Activity chat = d.current;
            assertTrue(d.waitFor(() -> AppDriver.visibleText(chat).contains("Second"), 20000));
        }
    }
}
