package com.brilerix.e2e;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.standin.Store;
import com.brilerix.ui.activities.NewEmailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.brilerix.e2e.MailScreens.BOB;
import static com.brilerix.e2e.MailScreens.choose;
import static com.brilerix.e2e.MailScreens.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drafts: a mail cancelled while the server pulls it, one the server refuses, one over the server's
 * size limit and one saved on leaving the editor all become drafts; a draft reopens in the editor; the drafts are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MailDraftJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void cancelOversizeAndDrafts() throws Exception {
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            File big = data.newFile("video.mp4");
            Files.write(big.toPath(), new byte[2 << 20]);
            app.logIn("13800000001", "alice123");
            Activity inbox = MailScreens.inbox(app);

            // The server stops reading after the mail info, so the 2 MiB attachment is still going out when Alice
            // cancels on the top bar; the pull gets -5 and the mail is kept as a draft, never delivered
            app.server.transferGate = new CountDownLatch(1);
            send(attach(compose(app, inbox, "Holiday video"), big));
            assertTrue(d.waitFor(() -> app.server.log().stream().anyMatch(l -> l.endsWith(": pulling"))
                    && AppDriver.visibleText(inbox).contains(inbox.getString(R.string.sending)), 20000));
            clickText(inbox.findViewById(R.id.act_item_top_toast), inbox.getString(R.string.cancel));
            assertTrue(d.waitFor(() -> AppDriver.visibleText(inbox).contains(inbox.getString(R.string.cancel_send_success)), 10000));
            app.server.transferGate.countDown();
            assertTrue(d.waitFor(() -> app.server.log().stream().anyMatch(l -> l.endsWith("pull ended with -5, not sent")), 20000));
            assertTrue(app.server.store.mails.isEmpty());

            // a cloud file deleted from the drive after it was attached: the server refuses the mail; the app says the
            // sending failed and keeps a draft
            Store.Entry plan = app.server.store.entry(1, 10001, 0, false, "plan.pdf", 10001);
            plan.blob = data.newFile("plan");
            NewEmailActivity w = compose(app, inbox, "Plan");
            MailScreens.cloudPicked(plan);
            assertTrue(d.waitFor(() -> ((RecyclerView) w.findViewById(R.id.act_newemail_rv)).getAdapter().getItemCount() == 1, 5000));
            app.server.store.entries.remove(plan.id);
            send(w);
            assertTrue(d.waitFor(() -> AppDriver.visibleText(inbox).contains(inbox.getString(R.string.send_failure)), 20000));

            // over the size limit the server gives: the app stops after the info, tells Alice the limit, keeps a draft
            app.server.mailSizeLimit = 1024;
            File sheet = data.newFile("sheet.xls");
            Files.write(sheet.toPath(), new byte[2000]);
            send(attach(compose(app, inbox, "Budget"), sheet));
            assertTrue(d.waitFor(() -> AppDriver.visibleText(inbox).contains(inbox.getString(R.string.attachment_size_error) + "1.00KB"), 20000));
            assertTrue(app.server.store.mails.isEmpty());

            // All three wait in Drafts; a fourth is saved on leaving the editor, then reopened with its subject
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.drafts));
            RecyclerView list = inbox.findViewById(R.id.act_emaildrafts_rv);
            assertTrue(d.waitFor(() -> AppDriver.visibleText(list).containsAll(Arrays.asList("Holiday video", "Plan", "Budget")), 10000));
            NewEmailActivity lunch = compose(app, inbox, "Lunch");
            MailScreens.page(lunch.findViewById(R.id.act_emaildrafts_webview), "", "", () -> lunch.findViewById(R.id.toolbar_left_cancel).performClick());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_tv).performClick();
            assertTrue(d.waitFor(() -> lunch.isFinishing() && AppDriver.visibleText(list).contains("Lunch"), 10000));
            assertEquals(4, list.getChildCount());
            d.current = inbox;
            clickText(list, "Lunch");
            Activity draft = d.followTo(NewEmailActivity.class);
            assertEquals("Lunch", ((EditText) draft.findViewById(R.id.act_newemail_subject_et)).getText().toString());
            draft.finish();

            // all selected and deleted after the confirmation
            inbox.findViewById(R.id.toolbar_right_tag1_iv).performClick();
            inbox.findViewById(R.id.toolbar_right_nor_tv).performClick();
            inbox.findViewById(R.id.act_emaildrafts_bottombar_delete_center_tv).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_tv).performClick();
            assertTrue(d.waitFor(() -> list.getChildCount() == 0, 10000));
        }
    }

    /** The inbox's new-mail button, then a recipient from the contact chooser and a subject. */
    private static NewEmailActivity compose(StandinApp app, Activity inbox, String subject) {
        app.driver.current = inbox;
        NewEmailActivity w = (NewEmailActivity) app.clickTo(R.id.act_emaildrafts_fab, NewEmailActivity.class);
        MailScreens.loaded(w.findViewById(R.id.act_emaildrafts_webview));
        choose(w, w.findViewById(R.id.act_newemail_add_iv), "ADDRESS", new ArrayList<>(Arrays.asList(BOB)));
        ((EditText) w.findViewById(R.id.act_newemail_subject_et)).setText(subject);
        return w;
    }

    /** Attaches the local file through the attachment dialog and the file chooser. */
    private static NewEmailActivity attach(NewEmailActivity w, File file) {
        w.findViewById(R.id.toolbar_right_tag1_iv).performClick();
        Dialog attach = ShadowDialog.getLatestDialog();
        choose(w, attach.findViewById(R.id.dialog_local_file_tv), "FILES", new ArrayList<>(Arrays.asList(file.getPath())));
        return w;
    }

    /** Sends; with a subject and valid addresses no warning comes first. */
    private static void send(NewEmailActivity w) {
        MailScreens.page(w.findViewById(R.id.act_emaildrafts_webview), "<p>See attached</p>", "See attached",
                () -> w.findViewById(R.id.toolbar_right_tag2_iv).performClick());
        assertTrue(w.isFinishing());
    }
}
