package com.brilerix.e2e;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.ui.input.TiInput_Panel_Grid_Emotion;
import com.brilerix.im.ui.input.TiInput_Panel_Grid_Emotion_Gif;
import com.brilerix.im.ui.input.TiInput_Pannel_EmotionItem;
import com.brilerix.standin.Store.Msg;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiEmotionMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text, emotions and recalls between Alice (the app) and Bob (a Peer). */
@RunWith(RobolectricTestRunner.class)
public class ChatTextJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void textEmotionsAndRecalls() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot()); Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
            ChatSteps s = new ChatSteps(app);
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");

            // Bob writes first; the chat list shows his message with one unread
            assertEquals(TiResponseCode.OK, bob.call(Peer.message(10001, false, "Hi Alice")).getResponseCode());
            s.see("Hi Alice");
            assertTrue(ChatSteps.visible(d.current), AppDriver.visibleText(s.row("Hi Alice")).contains("1"));
            NotificationManager notices = (NotificationManager) d.current.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(d.waitFor(() -> Shadows.shadowOf(notices).getNotification(Long.valueOf(10002).hashCode()) != null, 20000));

            // The row opens the conversation and its history
            Activity chat = s.openFromList("Bob Li");
            s.see("Hi Alice");

            // Alice answers through the input bar; the server stores it and delivers it to Bob
            s.say("Hello Bob");
            TiRequest got = s.received(bob, 1);
            assertEquals("Hello Bob", got.getBody().getString());
            assertEquals(10001, got.getHeader((byte) 1).getLong());
            assertEquals("Hello Bob", s.sent(10001).get(0).body);

            // Alice recalls her text from its menu; Bob is told, both sides show the recall
            s.menu("Hello Bob", "Recall");
            TiRequest recall = s.received(bob, 1);
            assertEquals(-1, recall.getHeader((byte) 11, 0));
            s.see("You recalled a message");
            assertTrue(s.sent(10001).get(0).recalled);

            // A message arriving while the chat is open is shown in it
            TiRequest second = Peer.message(10001, false, "Second");
            long secondTime = bob.call(second).getHeader((byte) 8, 0L);
            s.see("Second");

            // Bob recalls his message; the open chat shows it
            assertEquals(TiResponseCode.OK, bob.recall(second, secondTime).getResponseCode());
            s.see("Bob Li recalled a message");

            // An emotion icon picked from the panel goes into the text and out with it
            chat.findViewById(R.id.inputbar_emotion_button).performClick();
            d.pump();
            List<TiInput_Pannel_EmotionItem> icons = ChatSteps.views(ChatSteps.views(chat.getWindow().getDecorView(), TiInput_Panel_Grid_Emotion.class).get(0), TiInput_Pannel_EmotionItem.class);
            icons.get(0).findViewById(R.id.input_pannel_emoticon).performClick();
            chat.findViewById(R.id.inputbar_send_button).performClick();
            assertEquals("[" + TiEmotionMap.getString(0) + "]", s.received(bob, 1).getBody().getString());

            // An emotion GIF goes as type 10 with its name; the file server has it
            chat.findViewById(R.id.input_pannel_bottom_emotion_gif).performClick();
            d.pump();
            ChatSteps.views(ChatSteps.views(chat.getWindow().getDecorView(), TiInput_Panel_Grid_Emotion_Gif.class).get(0), TiInput_Pannel_EmotionItem.class)
                    .get(1).findViewById(R.id.input_pannel_emoticon).performClick();
            TiRequest gif = s.received(bob, 1);
            assertEquals(10, gif.getHeader((byte) 11, 0));
            assertEquals("emotion_gif0002.gif", gif.getHeader((byte) 10).getString());
            assertEquals("GIF8", new String(s.get(Consts.PREFIX_EMOTION_GIF_URL + "emotion_gif0002.gif"), 0, 4, "US-ASCII"));
            chat.findViewById(R.id.inputbar_emotion_button).performClick();

            // Past the server's time limit the recall is refused and the app says so
            app.server.recallLimitMillis = 0;
            s.say("Too late");
            s.received(bob, 1);
            s.menu("Too late", "Recall");
            assertTrue(d.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog, 20000));
            assertEquals("The message could not be recalled",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_content_tv)).getText().toString());
            Msg late = s.sent(10001).get(s.sent(10001).size() - 1);
            assertEquals("Too late", late.body);
            assertTrue(!late.recalled);
        }
    }
}
