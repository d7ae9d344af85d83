package com.brilerix.e2e;

import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponseCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Messages, recalls and group mute in the seeded group "Project Phoenix" with Bob and Carol as peers. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void groupMessagesRecallsAndMute() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot()); Peer bob = new Peer(app.server, "8613800000002", "bob123");
             Peer carol = new Peer(app.server, "8613800000003", "carol123")) {
            ChatSteps s = new ChatSteps(app);
            app.logIn("13800000001", "alice123");

            // Carol writes to the group; the chat list shows the group with her message
            TiRequest morning = Peer.message(20001, true, "Morning all");
            long time = carol.call(morning).getHeader((byte) 8, 0L);
            s.see("Carol Zhang:Morning all");
            s.openFromList("Project Phoenix");
            s.see("Morning all");

            // In a group: every member gets Alice's message as 0x08 from the group
            s.say("Hi team");
            for (Peer p : new Peer[] { bob, carol }) {
                TiRequest m = s.received(p, 8, r -> r.getBody() != null && "Hi team".equals(r.getBody().getString()));
                assertEquals(20001, m.getHeader((byte) 1).getLong());
                assertEquals(10001, m.getHeader((byte) 3).getLong());
            }

            // Carol recalls hers; the open chat names her
            assertEquals(TiResponseCode.OK, carol.recall(morning, time).getResponseCode());
            s.see("Carol Zhang recalled a message");

            // In a group: Alice recalls hers; the others are told
            s.menu("Hi team", "Recall");
            s.received(bob, 8, r -> r.getHeader((byte) 11, 0) == -1);
            s.see("You recalled a message");

            // Muting the group in its settings goes to the server
            app.driver.current.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            s.open().findViewById(R.id.act_chatsetting_mute_sb).performClick();
            assertTrue(app.driver.waitFor(() -> {
                synchronized (app.server) {
                    Integer set = app.server.store.groups.get(20001L).settings.get(10001L);
                    return set != null && set != 0;
                }
            }, 20000));
        }
    }
}
