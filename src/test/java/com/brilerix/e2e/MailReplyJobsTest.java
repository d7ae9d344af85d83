package com.brilerix.e2e;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.models.TiMailAddress;
import com.brilerix.models.TiMailInfo;
import com.brilerix.standin.Store;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.activities.EmailReadingActivity;
import com.brilerix.ui.activities.NewEmailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.brilerix.e2e.MailScreens.ALICE;
import static com.brilerix.e2e.MailScreens.BOB;
import static com.brilerix.e2e.MailScreens.CAROL;
import static com.brilerix.e2e.MailScreens.clickText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** From a received mail: reply, reply to all and forward with its attachment. */
@RunWith(RobolectricTestRunner.class)
public class MailReplyJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void replyReplyAllForward() throws Exception {
        byte[] report = "q1;q2\n".getBytes(StandardCharsets.UTF_8);
        TiMailInfo mail = MailScreens.mail("Quarterly report", "Figures attached", ALICE, CAROL);
        // The app is closed by try-with-resources even when an assertion fails.
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");
            // The peer is closed once the server has accepted the mail, and by then the server
            // already holds Bob's mail, which is why the counts passed to send start at 2.
            try (Peer bob = MailScreens.bob(app.server, mail, 1, null, "<p>Figures <b>attached</b></p>".getBytes(StandardCharsets.UTF_8),
                    4, "report.csv", report)) {
                assertEquals(TiResponseCode.OK, bob.call(MailScreens.send(mail)).getResponseCode());
            }
            Activity inbox = MailScreens.inbox(app);

            // reply: to Bob alone, "Re: " subject, his mail quoted under the "wrote:" line, no attachment
            NewEmailActivity w = answer(app, inbox, R.id.act_emailreading_reply_rl);
            assertEquals("Re: Quarterly report", ((EditText) w.findViewById(R.id.act_newemail_subject_et)).getText().toString());
            // The editor receives the quoted mail through a javascript:setHTML URL, so the last
            // loaded URL carries the whole quoted page for these checks.
            String quoted = Shadows.shadowOf((WebView) w.findViewById(R.id.act_emaildrafts_webview)).getLastLoadedUrl();
            assertTrue(quoted, quoted.startsWith("javascript:setHTML(") && quoted.contains("Bob Li &lt;bob@brilerix.example&gt; wrote:")
                    && quoted.contains("<b>attached</b>"));
            inbox = send(app, inbox, w, 2);
            Store.Mail sent = last(app);
            assertEquals("Re: Quarterly report", sent.info.subject);
            assertEquals(Arrays.asList(BOB), addresses(sent.info.toMailAddresses));
            // A plain reply leaves the cc list null rather than empty.
            assertNull(sent.info.ccMailAddresses);
            assertEquals(2, sent.parts.size());

            // reply to all: Bob, and Carol on cc; Alice herself left out
            inbox = send(app, inbox, answer(app, inbox, R.id.act_emailreading_replyall_rl), 3);
            sent = last(app);
            assertEquals(Arrays.asList(BOB), addresses(sent.info.toMailAddresses));
            assertEquals(Arrays.asList(CAROL), addresses(sent.info.ccMailAddresses));

            // forward with attachments, to Carol: "Fwd: " subject, the downloaded report goes along
            answer(app, inbox, R.id.act_emailreading_forward_rl);
            // Forwarding first asks in a dialog whether to take the attachments; choosing the
            // include option is what puts report.csv into the new mail.
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), inbox.getString(R.string.forward_include_attachment));
            // The editor opens only after that choice, so it is followed here instead of inside
            // answer.
            w = (NewEmailActivity) d.followTo(NewEmailActivity.class);
            assertEquals("Fwd: Quarterly report", ((EditText) w.findViewById(R.id.act_newemail_subject_et)).getText().toString());
            MailScreens.loaded(w.findViewById(R.id.act_emaildrafts_webview));
            MailScreens.choose(w, w.findViewById(R.id.act_newemail_add_iv), "ADDRESS", new ArrayList<>(Arrays.asList(CAROL)));
            // Count 4: Bob's mail, the reply, the reply to all and this forward.
            send(app, inbox, w, 4);
            sent = last(app);
            assertEquals(Arrays.asList(CAROL), addresses(sent.info.toMailAddresses));
            // Each stored part is an Object array; for the attachment, index 1 holds the file name
            // and index 2 the file the server kept.
            Object[] attachment = sent.parts.get(sent.parts.size() - 1);
            assertEquals("report.csv", attachment[1]);
            assertArrayEquals(report, Files.readAllBytes(((File) attachment[2]).toPath()));
        }
    }

    /** Opens Bob's mail from the inbox and taps the reading screen's button; a reply opens the editor with its page loaded. */
    private static NewEmailActivity answer(StandinApp app, Activity inbox, int button) {
        AppDriver d = app.driver;
        RecyclerView list = inbox.findViewById(R.id.act_emaildrafts_rv);
        assertTrue(d.waitFor(() -> AppDriver.visibleText(list).contains("Quarterly report"), 10000));
        clickText(list, "Quarterly report");
        Activity reading = d.followTo(EmailReadingActivity.class);
        RecyclerView attachments = reading.findViewById(R.id.act_emailreading_attachment_rv);
        // Waiting for the report.csv row makes sure the parts have streamed down before any button
        // is pressed, so a forward finds the attachment on the device.
        assertTrue(d.waitFor(() -> AppDriver.visibleText(attachments).contains("report.csv"), 20000));
        // Forward returns null because it opens a dialog, not the editor; the caller picks the
        // dialog option and follows the editor itself.
        if (button == R.id.act_emailreading_forward_rl) {
            reading.findViewById(button).performClick();
            return null;
        }
        NewEmailActivity w = (NewEmailActivity) app.clickTo(button, NewEmailActivity.class);
        MailScreens.loaded(w.findViewById(R.id.act_emaildrafts_webview));
        return w;
    }

    /** Sends and waits for the server to hold that many mails; the editor closes onto the inbox beneath, which it returns. */
    private static Activity send(StandinApp app, Activity inbox, NewEmailActivity w, int mails) {
        MailScreens.page(w.findViewById(R.id.act_emaildrafts_webview), "<p>Noted</p>", "Noted",
                () -> w.findViewById(R.id.toolbar_right_tag2_iv).performClick());
        // After send is pressed the editor is finishing; pointing the driver back at the inbox
        // makes later clicks and waits act on the screen beneath.
        app.driver.current = w;
        assertTrue(w.isFinishing());
        app.driver.current = inbox;
        // The editor closing does not by itself show the server has the mail, so the store size is
        // polled for up to 20 seconds.
        assertTrue(app.driver.waitFor(() -> app.server.store.mails.size() == mails, 20000));
        return inbox;
    }

    private static Store.Mail last(StandinApp app) {
        // The mail under the highest key in the store is taken as the one sent last.
        return app.server.store.mails.get(Collections.max(app.server.store.mails.keySet()));
    }

    private static List<String> addresses(List<TiMailAddress> list) {
        // Only the address strings are kept, so the result compares with the BOB and CAROL lists
        // through equals.
        List<String> out = new ArrayList<>();
        for (TiMailAddress a : list)
            out.add(a.mailAddress);
        return out;
    }
}
