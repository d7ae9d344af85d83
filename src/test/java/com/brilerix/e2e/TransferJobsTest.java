package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.standin.Store.Entry;
import com.brilerix.utils.Consts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Uploads paused and resumed; downloads of a file and a folder, paused, resumed and cancelled; the transfers list. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void transfersPauseResumeAndCancel() throws Exception {
        try (StandinApp app = new StandinApp(data.newFolder("server"))) {
            File readme = CloudScreens.file(data.getRoot(), "readme.txt", 2000);
            // The store is filled under app.server's monitor before login, so the folder and its
            // two files are already there when the drive is first listed.
            synchronized (app.server) {
                Entry docs = app.server.store.entry(1, 10001, 0, true, "Docs", 10001);
                Entry f = app.server.store.entry(1, 10001, docs.id, false, "readme.txt", 10001);
                // The entry's blob and size come from the real 2000-byte file, so the later folder
                // download can be compared with it byte for byte.
                f.blob = readme;
                f.size = readme.length();
                // and an empty file: its download gets no data, only the end
                app.server.store.entry(1, 10001, docs.id, false, "empty.txt", 10001).blob = CloudScreens.file(data.getRoot(), "empty.txt", 0);
            }
            app.logIn("13800000001", "alice123");
            CloudScreens s = new CloudScreens(app);
            s.drives();
            s.clickRow("My drive");
            Activity drive = s.open();
            // clip.bin is 102400 bytes and big.bin is 409600. A held transfer shows partial
            // progress against these sizes, such as "16.00KB/400.00KB".
            File clip = CloudScreens.file(data.getRoot(), "clip.bin", 100 * 1024);
            File big = CloudScreens.file(data.getRoot(), "big.bin", 400 * 1024);
            upload(s, clip);
            s.see("clip.bin");

            // An upload paused midway (the server has stopped reading) and resumed
            CountDownLatch gate = gate(app);
            upload(s, big);
            Activity transfers = transfers(s, drive);
            // Waits until the upload tab has a row ending in "/400.00KB", which is big.bin's row,
            // before clicking that row to pause it.
            until(s, transfers, R.id.act_transmission_uploadlist_tv, t -> t.endsWith("/400.00KB"));
            s.row("big.bin").performClick();
            s.see("Paused");
            // Releasing the gate lets the held upload go on; the server log must then record
            // "stopped (-14)" before the row is resumed.
            open(app, gate);
            assertTrue(app.driver.waitFor(() -> String.join("\n", app.server.log()).contains("stopped (-14)"), 20000));
            assertNull(s.held("big.bin", 1));
            // A second click on the paused row resumes it. "Completed(1)" and an equal copy in the
            // server entry's blob show that the whole file arrived.
            s.row("big.bin").performClick();
            s.see("Completed(1)");
            assertArrayEquals(CloudScreens.bytes(big), CloudScreens.bytes(s.entry("big.bin").blob));

            // Clearing the finished uploads
            clear(s, transfers);
            s.notSee("big.bin");

            // A download paused, then resumed from what the phone already has
            s.back(drive);
            gate = gate(app);
            download(s, "big.bin");
            transfers = transfers(s, drive);
            // The download must show exactly 16.00KB of 400.00KB. The 16384-byte local file
            // checked below is the part that the resume starts from.
            until(s, transfers, R.id.act_transmission_downloadlist_tv, "16.00KB/400.00KB"::equals);
            s.row("big.bin").performClick();
            // Waits until the server log records the cancel before releasing the gate, so the
            // pause has reached the server while the transfer is still held.
            waitLog(app, "cancelled");
            open(app, gate);
            s.see("Paused");
            File local = new File(Consts.getUserCloudDriveImagePath(), "big.bin");
            assertEquals(16384, local.length());
            s.row("big.bin").performClick();
            s.see("Completed(1)");
            assertArrayEquals(CloudScreens.bytes(big), CloudScreens.bytes(local));

            // A running download cancelled by removing it from the transfers list
            s.back(drive);
            gate = gate(app);
            download(s, "clip.bin");
            transfers = transfers(s, drive);
            until(s, transfers, R.id.act_transmission_downloadlist_tv, "16.00KB/100.00KB"::equals);
            // The toolbar button enters select mode and the row click selects only clip.bin. With
            // the bottom bar already shown, clear() skips select-all and deletes just that row.
            transfers.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            s.clickRow("clip.bin");
            clear(s, transfers);
            waitLog(app, "cancelled");
            open(app, gate);
            s.notSee("clip.bin");
            // Removing a running download also leaves no partial file on the phone.
            assertFalse(new File(Consts.getUserCloudDriveImagePath(), "clip.bin").exists());

            // A folder: listed, then each file downloaded into a local folder of its name
            s.back(drive);
            // These are the same menu steps as download(), applied to the folder. Its files land
            // under a local Docs directory, and the wait below polls until readme.txt reaches 2000
            // bytes.
            s.menu("Docs", R.id.dialog_local_rl);
            s.click(R.id.dialog_send_tv);
            File localReadme = new File(Consts.getUserCloudDriveImagePath(), "Docs/readme.txt");
            assertTrue(app.driver.waitFor(() -> localReadme.length() == readme.length(), 20000));
            assertArrayEquals(CloudScreens.bytes(readme), CloudScreens.bytes(localReadme));
            transfers = transfers(s, drive);
            s.see("Docs");

            // removing the folder from the transfers list removes its files' records too
            clear(s, transfers);
            s.notSee("Docs");
            // Polls for up to 20 s until the phone's download table, read with getAll(0), holds no
            // records.
            assertTrue("download records left", app.driver.waitFor(() -> TiCloudFileDb.getAll(0).isEmpty(), 20000));
        }
    }

    /** Shows a tab of the transfers list (read again from the phone's database) until a row text matches. */
    private static void until(CloudScreens s, Activity transfers, int tab, Predicate<String> text) {
        // Each poll clicks the tab again, so the list is reloaded before the visible texts are
        // tested. On timeout the driver's report becomes the failure message.
        assertTrue(s.driver.report(), s.driver.waitFor(() -> {
            transfers.findViewById(tab).performClick();
            return AppDriver.visibleText(transfers).stream().anyMatch(text);
        }, 20000));
    }

    /**
     * Returns the same latch it stores, so the caller can release that latch later through open().
     */
    private static CountDownLatch gate(StandinApp app) {
        return app.server.transferGate = new CountDownLatch(1);
    }

    /**
     * The field is cleared before the latch is counted down, so once the held transfer goes on,
     * the server no longer points at this spent latch.
     */
    private static void open(StandinApp app, CountDownLatch gate) {
        app.server.transferGate = null;
        gate.countDown();
    }

    /**
     * Joins the server log lines with newlines and searches the whole text, for up to 20 s.
     */
    private static void waitLog(StandinApp app, String text) {
        assertTrue("server log has " + text, app.driver.waitFor(() -> String.join("\n", app.server.log()).contains(text), 20000));
    }

    private static void upload(CloudScreens s, File f) {
        s.plus(R.id.dialog_localfile_tv);
        // Answers the file picker with a result Intent whose "FILES" extra lists the one file
        // path.
        s.answer(new Intent().putStringArrayListExtra("FILES", new ArrayList<>(Arrays.asList(f.getPath()))));
    }

    private static void download(CloudScreens s, String name) {
        s.menu(name, R.id.dialog_local_rl);
        s.click(R.id.dialog_send_tv);
    }

    /** The drive toolbar's transfers button. */
    private static Activity transfers(CloudScreens s, Activity drive) {
        drive.findViewById(R.id.tiToolbar_myclouddrive).findViewById(R.id.toolbar_right_tag2_iv).performClick();
        return s.open();
    }

    /** Select mode, select all, delete, confirm. */
    private static void clear(CloudScreens s, Activity transfers) {
        // If the bottom bar is hidden, this enters select mode and selects everything first. If a
        // caller has already made a selection, only delete and confirm run.
        if (!transfers.findViewById(R.id.act_transmission_bottombar_tv).isShown()) {
            transfers.findViewById(R.id.toolbar_right_tag2_iv).performClick();
            transfers.findViewById(R.id.toolbar_right_nor_tv).performClick();
        }
        transfers.findViewById(R.id.act_transmission_bottombar_tv).performClick();
        s.click(R.id.dialog_delete_tv);
    }
}
