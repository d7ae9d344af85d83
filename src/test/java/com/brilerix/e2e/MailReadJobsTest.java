package com.brilerix.e2e;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.TiMailData;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.EmailReadingActivity;
import com.brilerix.ui.activities.FiltersDetailsActivity;
import com.brilerix.ui.activities.FiltersManageActivity;
import com.brilerix.utils.Consts;

import androidx.test.platform.app.InstrumentationRegistry;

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
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.brilerix.e2e.MailScreens.ALICE;
import static com.brilerix.e2e.MailScreens.CAROL;
import static com.brilerix.e2e.MailScreens.clickText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Bob mails Alice; she finds the mail pushed to her, leaves it while it downloads, reads it, stars, marks, files and searches it, and makes a filter. */
@RunWith(RobolectricTestRunner.class)
public class MailReadJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private static String log(StandinApp app) {
        return String.join("\n", app.server.log());
    }

    @Test
    public void receiveReadAndFile() throws Exception {
        byte[] report = new byte[40000];
        Arrays.fill(report, (byte) 'r');
        byte[] chart = {(byte) 0x89, 'P', 'N', 'G'};
        String html = "<p>Figures <b>attached</b><img src=\"file:///sdcard/DCIM/chart.png\"></p>";
        TiMailInfo mail = MailScreens.mail("Quarterly report", "Figures attached", ALICE, CAROL);
        try (StandinApp app = new StandinApp(data.getRoot())) {
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");
            Activity main = d.current;

            // Bob's mail is pulled from him, stored and pushed to Alice: her chat list shows an [Email] message
            try (Peer bob = MailScreens.bob(app.server, mail, 1, null, html.getBytes(StandardCharsets.UTF_8),
                    0, null, "Figures attached".getBytes(StandardCharsets.UTF_8), 2, "/sdcard/DCIM/chart.png", chart, 4, "report.csv", report)) {
                assertEquals(TiResponseCode.OK, bob.call(MailScreens.send(mail)).getResponseCode());
            }
            String row = main.getString(R.string.message_bracket, main.getString(R.string.message_type_email));
            assertTrue(d.report(), d.waitFor(() -> AppDriver.visibleText(main).contains(row), 20000));

            // The inbox lists it, unread, from Bob
            Activity inbox = MailScreens.inbox(app);
            RecyclerView list = inbox.findViewById(R.id.act_emaildrafts_rv);
            assertTrue(d.waitFor(() -> AppDriver.visibleText(list).containsAll(Arrays.asList("Bob Li", "Quarterly report", "Figures attached")), 10000));

            // Cancel: leaving the reading screen while the parts stream back cancels the download on the server
            app.server.transferGate = new CountDownLatch(1);
            clickText(list, "Quarterly report");
            Activity leaving = d.followTo(EmailReadingActivity.class);
            assertTrue(d.waitFor(() -> log(app).contains(": streaming"), 20000));
            leaving.finish();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(leaving);
            assertTrue(d.waitFor(() -> log(app).contains("mail download") && log(app).contains(" cancelled"), 20000));
            app.server.transferGate.countDown();
            app.server.transferGate = null;
            assertTrue(d.waitFor(() -> log(app).contains("stream ended"), 20000));
            d.current = inbox;

            // Error path: the body cannot be written, as a folder stands where it goes; the mail is not taken as
            // downloaded, so the next opening below streams it again
            assertTrue(d.waitFor(() -> leaving.findViewById(R.id.act_emailreading_loading_iv).getVisibility() == View.GONE, 20000)); // its end reached the phone
            TiMailData held = TiObjectConverter.getObject(TiMailData.class, leaving.getIntent().getByteArrayExtra("mail_data"));
            File body = new File(Consts.getUserMailFilePath(held.id) + "001.html");
            body.delete(); // what the cancelled download may have left
            assertTrue(body.mkdirs());
            clickText(list, "Quarterly report");
            d.followTo(EmailReadingActivity.class);
            assertTrue(d.waitFor(() -> log(app).split("stream ended", -1).length == 3, 20000));
            assertFalse(d.waitFor(() -> TiMailListDb.getMailData(held.mailId).download == 1, 3000));
            d.current = inbox;

            // Opening it streams the parts back from the server: the body page, whose inline image (sent under
            // Bob's local path) the server made a cid: reference, and the attachment row
            clickText(list, "Quarterly report");
            Activity reading = d.followTo(EmailReadingActivity.class);
            assertEquals(EmailReadingActivity.class, reading.getClass());
            assertTrue(d.waitFor(() -> AppDriver.visibleText(reading).containsAll(Arrays.asList("Quarterly report", "Bob Li", "report.csv")), 20000));
            WebView web = reading.findViewById(R.id.act_emailreading_content_webview);
            String page = Shadows.shadowOf(web).getLastLoadedUrl();
            assertTrue(page, page.endsWith("/001.html"));
            assertEquals(html.replace("file:///sdcard/DCIM/chart.png", "cid:chart.png"),
                    new String(Files.readAllBytes(new File(page.substring(7)).toPath()), StandardCharsets.UTF_8));
            byte[] shown = new byte[4];
            Shadows.shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "cid:chart.png").getData().read(shown);
            assertArrayEquals(chart, shown);
            File saved = new File(new File(page.substring(7)).getParentFile(), "others/report.csv");
            assertArrayEquals(report, Files.readAllBytes(saved.toPath()));

            // Star it on the reading screen; it shows in the Starred folder, read
            reading.findViewById(R.id.act_emailreading_star_iv).performClick();
            assertTrue(d.waitFor(() -> reading.findViewById(R.id.act_emailreading_star_iv).isSelected(), 10000));
            reading.finish();
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.star));
            assertTrue(d.waitFor(() -> AppDriver.visibleText(list).contains("Quarterly report"), 10000));
            assertFalse(list.getChildAt(0).findViewById(R.id.item_inbox_point_imr).isShown());

            // Batch: select it in the inbox and mark it unread, then move it to the trash and restore it
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.inbox));
            d.pump();
            inbox.findViewById(R.id.toolbar_right_tag1_iv).performClick();
            clickText(list, "Quarterly report");
            assertTrue(AppDriver.visibleText(inbox).contains("1" + inbox.getString(R.string.selected)));
            inbox.findViewById(R.id.act_emaildrafts_bottombar_read_tv).performClick();
            assertTrue(d.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.item_inbox_point_imr).isShown(), 10000));
            inbox.findViewById(R.id.toolbar_right_tag1_iv).performClick();
            clickText(list, "Quarterly report");
            inbox.findViewById(R.id.act_emaildrafts_bottombar_delete_tv).performClick();
            assertTrue(d.waitFor(() -> list.getChildCount() == 0, 10000));
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.trash));
            assertTrue(d.waitFor(() -> AppDriver.visibleText(list).contains("Quarterly report"), 10000));
            inbox.findViewById(R.id.toolbar_right_tag1_iv).performClick();
            clickText(list, "Quarterly report");
            inbox.findViewById(R.id.act_emaildrafts_bottombar_restore_trash_tv).performClick();
            assertTrue(d.waitFor(() -> list.getChildCount() == 0, 10000));

            // Search: back in the inbox, a word of the subject finds it and another word finds nothing
            inbox.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.inbox));
            assertTrue(d.waitFor(() -> AppDriver.visibleText(list).contains("Quarterly report"), 10000));
            com.brilerix.ui.controls.SearchEditText search = inbox.findViewById(R.id.edit);
            search._edit.setText("Quarter");
            d.pump();
            assertTrue(AppDriver.visibleText(list).contains("Quarterly report"));
            search._edit.setText("Invoice");
            d.pump();
            assertEquals(0, list.getChildCount());

            // Filters: the drawer's Filters row opens the filter list; a filter made in its dialog is listed, and a
            // filter opens its details
            d.current = inbox;
            clickText(inbox.findViewById(R.id.act_emaildrafts_layout), inbox.getString(R.string.filters));
            Activity filters = d.followTo(FiltersManageActivity.class);
            filters.findViewById(R.id.toolbar_right_tag1_iv).performClick();
            MailScreens.create(ShadowDialog.getLatestDialog(), "Invoices");
            RecyclerView filterList = filters.findViewById(R.id.act_filtersmanage_rv);
            filterList.scrollToPosition(filterList.getAdapter().getItemCount() - 1);
            assertTrue(d.waitFor(() -> AppDriver.visibleText(filterList).contains("Invoices"), 5000));
            clickText(filterList, "Invoices");
            assertEquals(FiltersDetailsActivity.class, d.followTo(FiltersDetailsActivity.class).getClass());
        }
    }
}
