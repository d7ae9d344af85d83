package com.brilerix.e2e;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.standin.Store.Card;
import com.brilerix.standin.Store.Entry;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.ExclusiveChoiceActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cloud file and folder, card, location, shared from another app, forward. */
@RunWith(RobolectricTestRunner.class)
public class ChatShareJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void cardLocationSharedCloudAndForward() throws Exception {
        File phone = data.newFolder("phone");
        File budget = CloudScreens.file(phone, "budget.xlsx", 20000), notes = CloudScreens.file(phone, "notes.txt", 3000);
        // Set before the app starts and cleared in the finally block, so the value does not leak
        // into later tests in the same JVM.
        System.setProperty("brilerix.location", "31.25,121.5");
        try (StandinApp app = new StandinApp(data.newFolder("server")); Peer bob = new Peer(app.server, "8613800000002", "bob123");
             Peer carol = new Peer(app.server, "8613800000003", "carol123")) {
            ChatSteps s = new ChatSteps(app);
            AppDriver d = app.driver;
            // The store is changed under the server's monitor, as every other access to it in
            // these tests is. The file entry gets its blob and size by hand so the drive can list
            // budget.xlsx, and "Designs" is created with the flag set to true.
            synchronized (app.server) {
                Entry file = app.server.store.entry(1, 10001, 0, false, "budget.xlsx", 10001);
                file.blob = budget;
                file.size = budget.length();
                app.server.store.entry(1, 10001, 0, true, "Designs", 10001);
            }
            app.logIn("13800000001", "alice123");
            Activity main = d.current;
            // Bob's message puts the conversation in the chat list, so openFromList can find "Bob
            // Li".
            bob.call(Peer.message(10001, false, "Hi"));
            Activity chat = s.openFromList("Bob Li");
            chat.findViewById(R.id.inputbar_attachment_button).performClick();
            // Pumping lets the attachment panel lay out before its tiles are clicked.
            d.pump();

            // A contact card picked from the contact list
            chat.findViewById(R.id.input_attachment_layout_contact).performClick();
            // nextActivity(40) takes the intent the chat started; show launches it by hand, and
            // after a row is picked, relay is given the chat, that intent and the picker.
            Intent pick = d.nextActivity(40);
            Activity choice = s.show(pick);
            s.clickRow("Carol Zhang");
            ContactSteps.relay(chat, pick, choice);
            s.back(chat);
            TiRequest card = s.received(bob, 1);
            assertEquals(6, card.getHeader((byte) 11, 0));
            // The card header decodes to a Card whose userId is 10003, the one expected for Carol.
            assertEquals(10003, TiObjectConverter.getObject(Card.class, card.getHeader((byte) 10).getValue()).userId);

            // The place the map stand-in locates
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            chat.findViewById(R.id.input_attachment_layout_location).performClick();
            pick = d.nextActivity(40);
            choice = s.show(pick);
            choice.findViewById(R.id.toolbar_right_nor_tv).performClick();
            // Waits until the toolbar action finishes the location screen, so its result is set
            // before it is relayed.
            Activity located = choice;
            assertTrue(d.waitFor(located::isFinishing, 20000));
            ContactSteps.relay(chat, pick, choice);
            s.back(chat);
            assertEquals(8, s.received(bob, 1).getHeader((byte) 11, 0));

            // A file and a folder picked from the cloud drive; the folder is copied to the chat area
            chat.findViewById(R.id.input_attachment_layout_file).performClick();
            // This dialog item takes the cloud drive route, where the local route in the media
            // test used dialog_trash_tv.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_transmission_tv).performClick();
            s.open();
            s.clickRow("My drive");
            Activity drive = s.open();
            s.see("budget.xlsx");
            drive.findViewById(R.id.toolbar_right_nor_tv).performClick();
            drive.findViewById(R.id.act_myclouddrive_bottombar_done_tv).performClick();
            // The drive ends by starting ChatActivity again, and bringBack delivers that intent to
            // the open chat.
            bringBack(s, chat, d.nextActivity(40));
            // Both pushes are taken unfiltered, in arrival order.
            TiRequest folder = s.received(bob, 1), file = s.received(bob, 1);
            if (folder.getHeader((byte) 11, 0) != 1) { // the folder's copy to the chat area may end after the file is sent
                TiRequest first = folder;
                folder = file;
                file = first;
            }
            // After the swap, the folder push must be type 1 and decode to a TiCloudDirectoryInfo
            // named "Designs", and the file push must be type 2.
            assertEquals(1, folder.getHeader((byte) 11, 0));
            assertEquals("Designs", TiObjectConverter.getObject(TiCloudDirectoryInfo.class, folder.getHeader((byte) 10).getValue()).name);
            assertEquals(2, file.getHeader((byte) 11, 0));
            assertArrayEquals(CloudScreens.bytes(budget), CloudScreens.bytes(s.stored(file.getHeader((byte) 10)).blob));

            // The file forwarded to Carol
            s.menu("budget.xlsx", "Forward");
            Activity forward = s.open();
            s.clickRow("Carol Zhang");
            forward.findViewById(R.id.act_multiple_choice_confirm_tv).performClick();
            TiRequest forwarded = s.received(carol, 1);
            // Header 1 must be 10001, the id these tests use for Alice.
            assertEquals(10001, forwarded.getHeader((byte) 1).getLong());
            // Carol's file header must hold the same bytes as the one Bob got.
            assertArrayEquals(file.getHeader((byte) 10).getValue(), forwarded.getHeader((byte) 10).getValue());

            // In multi-select ("More" on the file, then a tap on a message Bob sent) both go to Carol
            s.back(chat);
            bob.call(Peer.message(10001, false, "Crane 4 is down"));
            // "More" and the count label are read from app resources, so the text matches what the
            // app displays; tapping Bob's row makes the count 2.
            s.menu("budget.xlsx", chat.getString(R.string.more));
            s.row("Crane 4 is down").performClick();
            s.see("2" + chat.getString(R.string.selected));
            chat.findViewById(R.id.act_chat_more_forward_tv).performClick();
            forward = s.open();
            s.clickRow("Carol Zhang");
            forward.findViewById(R.id.act_multiple_choice_confirm_tv).performClick();
            // Other pushes before Bob's forwarded text are passed over by the predicate.
            s.received(carol, 1, r -> r.getBody() != null && "Crane 4 is down".equals(r.getBody().getString()));

            // Text and a file shared from another app to Bob
            s.back(main);
            // ACTION_SEND is aimed at ExclusiveChoiceActivity explicitly, and picking Bob sends
            // it; type 7 is expected for this text with a link.
            s.show(new Intent(Intent.ACTION_SEND).setClass(main, ExclusiveChoiceActivity.class).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Agenda https://example.org/agenda"));
            s.clickRow("Bob Li");
            TiRequest link = s.received(bob, 1);
            assertEquals(7, link.getHeader((byte) 11, 0));
            // Same share type, but the payload is the notes file as EXTRA_STREAM, so type 2 and
            // the stored bytes are checked.
            s.show(new Intent(Intent.ACTION_SEND).setClass(main, ExclusiveChoiceActivity.class).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
            s.clickRow("Bob Li");
            TiRequest shared = s.received(bob, 1);
            assertEquals(2, shared.getHeader((byte) 11, 0));
            assertArrayEquals(CloudScreens.bytes(notes), CloudScreens.bytes(s.stored(shared.getHeader((byte) 10)).blob));
        } finally {
            // Runs also when the try block throws.
            System.clearProperty("brilerix.location");
        }
    }

    /** The host brings the singleTask chat screen back to the front with the intent a screen started it with. */
    private static void bringBack(ChatSteps s, Activity chat, Intent intent) {
        // Fails unless the drive's intent targets ChatActivity.
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Calls onNewIntent and then onResume on the existing chat, in the order the system uses
        // for a singleTask activity coming to the front.
        host.callActivityOnNewIntent(chat, intent);
        host.callActivityOnResume(chat);
        s.back(chat);
    }
}
