package com.brilerix.e2e;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.models.TiMailInfo;
import com.brilerix.standin.Store;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AccountSettingsActivity;
import com.brilerix.ui.activities.EmailAddTagActivity;
import com.brilerix.ui.activities.ManageEditActivity;
import com.brilerix.ui.activities.NewEmailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brilerix.e2e.MailScreens.BOB;
import static com.brilerix.e2e.MailScreens.CAROL;
import static com.brilerix.e2e.MailScreens.choose;
import static com.brilerix.e2e.MailScreens.clickText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Alice sets her mail nickname and signature, then writes a mail to Bob, cc Carol, bcc Dave with a
 * body, a local file and a file of her cloud drive; the mail screen's checks before sending come first.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSendJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void accountThenWriteAndSend() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            Store.Entry plan = app.server.store.entry(1, 10001, 0, false, "plan.pdf", 10001);
            plan.blob = data.newFile("plan");
            Files.write(plan.blob.toPath(), new byte[30000]);
            plan.size = 30000;
            File notes = data.newFile("notes.txt");
            Files.write(notes.toPath(), "Meeting at ten".getBytes(StandardCharsets.UTF_8));
            app.logIn("13800000001", "alice123");
            Activity inbox = MailScreens.inbox(app);

            // The drawer's address opens the account settings; nickname and signature are edited and kept
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), MailScreens.ALICE);
            Activity account = d.followTo(AccountSettingsActivity.class);
            assertEquals(AccountSettingsActivity.class, account.getClass());
            edit(app, R.id.act_manage_nickname_rl, R.id.act_manage_nickname_et, "Alice W.");
            d.current = account;
            edit(app, R.id.act_manage_signature_rl, R.id.act_manage_signature_et, "Regards, Alice");
            d.current = inbox;
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), MailScreens.ALICE);
            assertTrue(AppDriver.visibleText(d.followTo(AccountSettingsActivity.class)).containsAll(Arrays.asList(MailScreens.ALICE, "Alice W.", "Regards, Alice")));

            // Tags: the drawer's Tags row opens the tag list; a tag made in its dialog is listed
            d.current = inbox;
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.titlebar_tags));
            Activity tags = d.followTo(EmailAddTagActivity.class);
            tags.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            MailScreens.create(ShadowDialog.getLatestDialog(), "Travel");
            assertTrue(d.waitFor(() -> AppDriver.visibleText(tags).contains("Travel"), 5000));

            // A new mail from the inbox's button; Send is off until a recipient comes from the contact chooser
            d.current = inbox;
            NewEmailActivity w = (NewEmailActivity) app.clickTo(R.id.act_emaildrafts_fab, NewEmailActivity.class);
            WebView web = w.findViewById(R.id.act_emaildrafts_webview);
            MailScreens.loaded(web);
            assertFalse(w.findViewById(R.id.toolbar_right_tag2_iv).isEnabled());
            choose(w, w.findViewById(R.id.act_newemail_add_iv), "ADDRESS", new ArrayList<>(Arrays.asList(BOB)));
            assertTrue(w.findViewById(R.id.toolbar_right_tag2_iv).isEnabled());
            w.findViewById(R.id.act_newemail_ccbcc_tv).performClick();
            choose(w, w.findViewById(R.id.act_newemail_cc_iv), "ADDRESS", new ArrayList<>(Arrays.asList(CAROL)));
            choose(w, w.findViewById(R.id.act_newemail_bcc_iv), "ADDRESS", new ArrayList<>(Arrays.asList("dave@brilerix.example", "eve@localhost")));
            // attachments: a local file from the file chooser, a cloud file as the cloud drive screen returns it (broadcast 66)
            w.findViewById(R.id.toolbar_right_tag1_iv).performClick();
            Dialog attach = ShadowDialog.getLatestDialog();
            choose(w, attach.findViewById(R.id.dialog_local_file_tv), "FILES", new ArrayList<>(Arrays.asList(notes.getPath())));
            MailScreens.cloudPicked(plan);
            RecyclerView files = w.findViewById(R.id.act_newemail_rv);
            assertTrue(d.waitFor(() -> files.getAdapter().getItemCount() == 2, 5000));

            // the checks before sending: an address with no domain ending (eve@localhost) fails the screen's own
            // address pattern, and with no subject a second tap asks about that; cancel keeps the mail open and unsent
            MailScreens.page(web, "<p>Agenda</p>", "Agenda", () -> w.findViewById(R.id.toolbar_right_tag2_iv).performClick());
            Dialog warning = ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.visibleText(warning.getWindow().getDecorView()).contains(w.getString(R.string.dialog_invalid_address_text)));
            warning.findViewById(R.id.dialog_send_tv).performClick();
            assertTrue(AppDriver.visibleText(warning.getWindow().getDecorView()).contains(w.getString(R.string.dialog_no_subject_text)));
            warning.findViewById(R.id.dialog_cancel_tv).performClick();
            assertFalse(w.isFinishing());

            ((EditText) w.findViewById(R.id.act_newemail_subject_et)).setText("Plan for Q3");
            MailScreens.page(web, "<p>Agenda</p>", "Agenda", () -> w.findViewById(R.id.toolbar_right_tag2_iv).performClick());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_send_tv).performClick();
            assertTrue(w.isFinishing());

            // the server pulled the mail from the app and delivered it; Bob, on line later, sees the subject, Alice's
            // nickname and the cc
            assertTrue(d.waitFor(() -> !app.server.store.mails.isEmpty(), 20000));
            TiRequest push;
            try (Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
                push = bob.next(TiRequestMethod.Service, 10000);
            }
            assertNotNull(push);
            assertEquals(9, push.getHeader((byte) 11).getInt());
            TiMailInfo got = TiObjectConverter.getObject(TiMailInfo.class, push.getHeader((byte) 10).getValue());
            assertEquals("Plan for Q3", got.subject);
            assertEquals("Alice W.", got.fromMailAddress.mailName);
            assertEquals(CAROL, got.ccMailAddresses.get(0).mailAddress);
            Store.Mail mail = app.server.store.mails.get(push.getHeader((byte) 3).getLong());
            List<String> parts = new ArrayList<>();
            for (Object[] p : mail.parts)
                parts.add(p[0] + " " + p[1]);
            assertEquals(Arrays.asList("1 001.html", "0 001.txt", "4 notes.txt", "4 plan.pdf"), parts);
            assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(((File) mail.parts.get(2)[2]).toPath()));
            assertTrue(mail.readers.containsAll(Arrays.asList(10002L, 10003L, 10004L)));

            // Alice's inbox tells her it was sent, and the Sent folder holds it
            assertTrue(d.waitFor(() -> AppDriver.visibleText(inbox).contains(inbox.getString(R.string.send_success)), 10000));
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.sent));
            RecyclerView list = inbox.findViewById(R.id.act_emaildrafts_rv);
            assertTrue(d.waitFor(() -> AppDriver.visibleText(list).containsAll(Arrays.asList("Plan for Q3", "Agenda")), 10000));
        }
    }

    /** On the account settings screen: opens the row's editor, types the value and saves it. */
    private static void edit(StandinApp app, int row, int field, String value) {
        app.clickTo(row, ManageEditActivity.class);
        app.type(field, value);
        app.driver.current.findViewById(R.id.toolbar_right_nor_tv).performClick();
        assertTrue(app.driver.current.isFinishing());
    }
}
