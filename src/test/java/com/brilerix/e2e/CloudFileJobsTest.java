/*
 * Covers three jobs in one Robolectric scenario: saving files into Alice's drive from the
 * attachment viewer, viewing file details and the preview page, and a failed upload. Before login,
 * the server's store gets an attachment entry backed by report.pdf and a folder Tmp, both made
 * under the server lock. The viewer is opened directly with an Intent, and saveToMyDrive walks its
 * more menu into the drive's save screen. CloudScreens.entry then waits for the server to hold the
 * saved bytes. Later steps open the same report from the drive and compare its preview stream and
 * download with the original file.
 */
package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.standin.Store;
import com.brilerix.standin.Store.Entry;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Saving a chat attachment or a local file to my drive, details and preview, and a failed upload. */
@RunWith(RobolectricTestRunner.class)
public class CloudFileJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void attachmentsSavedDetailsPreviewAndAFailedUpload() throws Exception {
        try (StandinApp app = new StandinApp(data.newFolder("server"))) {
            File report = CloudScreens.file(data.getRoot(), "report.pdf", 30000);
            Entry attachment, tmp;
            synchronized (app.server) {
                // Root -1 keeps this entry out of entry(name), which looks only in root 1. So the
                // later lookup can only find the copy saved into the drive.
                attachment = app.server.store.entry(-1, 0, 0, false, "report.pdf", 10002);
                attachment.blob = report;
                attachment.size = report.length();
                // Tmp is a folder in root 1, which a later upload targets after the folder is
                // removed.
                tmp = app.server.store.entry(1, 10001, 0, true, "Tmp", 10001);
            }
            app.logIn("13800000001", "alice123");
            Activity main = app.driver.current;
            CloudScreens s = new CloudScreens(app);

            // Bob's chat attachment, from its viewer's "more" menu into my drive
            Activity viewer = s.show(new Intent(RuntimeEnvironment.getApplication(), AttachmentPreviewActivity.class)
                    .putExtra("desc", TiObjectConverter.getBytes(Store.model(attachment))));
            saveToMyDrive(s, viewer);
            assertArrayEquals(CloudScreens.bytes(report), CloudScreens.bytes(s.entry("report.pdf").blob));
            // ... and a file on the phone, which is uploaded
            File memo = CloudScreens.file(data.getRoot(), "memo.txt", 700);
            // With a path extra instead, the viewer shows a local file, and saving it uploads that
            // file's bytes.
            saveToMyDrive(s, s.show(new Intent(RuntimeEnvironment.getApplication(), AttachmentPreviewActivity.class).putExtra("path", memo.getPath())));
            assertArrayEquals(CloudScreens.bytes(memo), CloudScreens.bytes(s.entry("memo.txt").blob));

            // File details from the file menu
            s.back(main);
            s.drives();
            s.clickRow("My drive");
            Activity drive = s.open();
            // The file menu's tip icon opens the details screen, which shows the type and the
            // formatted size.
            s.menu("report.pdf", R.id.dialog_file_tip_iv);
            s.open();
            s.see("PDF");
            s.see(FileUtils.FormatFileSize(30000));
            // ... and the preview page, whose file the server serves, then the download to the phone
            s.back(drive);
            s.clickRow("report.pdf");
            Activity preview = s.open();
            // mine is the drive's copy, and the preview page must carry its model.
            Entry mine = s.entry("report.pdf");
            Uri url = Uri.parse(Shadows.shadowOf((WebView) preview.findViewById(R.id.act_attachment_preview_wv)).getLastLoadedUrl());
            assertTrue(url.toString().startsWith("file:///android_asset/TiFilePreview/filepreviewer.html?"));
            // The model travels hex-encoded in the info parameter of the bundled previewer page.
            assertTrue(url.toString().contains("info=" + TiHelperHex.getHexString(TiObjectConverter.getBytes(Store.model(mine)))));
            // Reading baseurl over a URL connection shows the server serves the same bytes as the
            // original report.
            try (InputStream in = new URL(url.getQueryParameter("baseurl")).openStream()) {
                assertArrayEquals(CloudScreens.bytes(report), readAll(in));
            }
            preview.findViewById(R.id.act_download_rl).performClick();
            // Open appears once the download finishes, so the file must already be in the
            // cloud-drive image folder.
            s.see("Open");
            assertArrayEquals(CloudScreens.bytes(report), CloudScreens.bytes(new File(Consts.getUserCloudDriveImagePath(), "report.pdf")));

            // an upload into a folder another device has just deleted fails, and the transfers list says so
            s.back(drive);
            s.clickRow("Tmp");
            // Tmp is already open when it is removed, so the next upload targets a folder the
            // server no longer holds.
            synchronized (app.server) {
                app.server.store.entries.remove(tmp.id);
            }
            File lost = CloudScreens.file(data.getRoot(), "lost.txt", 900);
            s.plus(R.id.dialog_localfile_tv);
            s.answer(new Intent().putStringArrayListExtra("FILES", new ArrayList<>(Arrays.asList(lost.getPath()))));
            // The drive toolbar's second right icon opens the transfers list.
            drive.findViewById(R.id.tiToolbar_myclouddrive).findViewById(R.id.toolbar_right_tag2_iv).performClick();
            Activity transfers = s.open();
            transfers.findViewById(R.id.act_transmission_uploadlist_tv).performClick();
            s.see("Upload failed");
            s.see("lost.txt");
        }
    }

    /** The viewer's "more" menu, "save to my cloud drive", then "save" in the drive's root. */
    private static void saveToMyDrive(CloudScreens s, Activity viewer) {
        viewer.findViewById(R.id.act_more_rl).performClick();
        s.click(R.id.dialog_pic_display_save_to_cloud_drive_tv);
        Activity save = s.open();
        // The save screen is recognized by its save_to title. Its move button saves into the
        // folder currently open, here the root.
        s.see(save.getString(R.string.save_to));
        save.findViewById(R.id.act_myclouddrive_move_tv).performClick();
        // pump lets the save request go out before the caller checks the server.
        s.driver.pump();
    }

    /**
     * Copies the stream in 8192-byte chunks until read reports the end.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
