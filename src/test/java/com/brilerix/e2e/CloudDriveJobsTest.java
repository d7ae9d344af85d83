/*
 * Walks Alice through the cloud drive in one Robolectric scenario, using CloudScreens for each tap
 * and for reading the server's store. She lists the drives and makes a folder in a group drive and
 * another in her own. She then uploads three files, renames, moves, copies and deletes them, and
 * searches by name. Finally she checks that the quota counts what is left. Each UI step is checked
 * both on screen with see or notSee, and on the server with entry, held or gone, which wait for
 * the store to change.
 */
package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;

import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.standin.Store.Entry;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.utils.FileUtils;

import com.brilerix.models.TiMediaData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drives and quota, folders, uploads from the three sources, rename, move, copy, delete, search. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void aliceKeepsHerFilesInTheDrives() throws Exception {
        try (StandinApp app = new StandinApp(data.newFolder("server"))) {
            // Turns on the drive of group 20001 before login, so the list the app loads includes
            // it.
            app.server.store.groups.get(20001L).drive = true;
            app.logIn("13800000001", "alice123");
            Activity main = app.driver.current;
            CloudScreens s = new CloudScreens(app);

            // The shared, personal and group drives with their quota
            Activity drives = s.drives();
            s.see("My drive");
            s.see("Project Phoenix");
            // An empty personal drive shows 0B used of 1.00G.
            s.see("0B/1.00G");

            // A folder in the group drive, which the row opens by its own root
            s.clickRow("Project Phoenix");
            s.open();
            s.plus(R.id.dialog_newfolder_tv);
            s.type(R.id.dialog_myclouddrive_et, "Plans");
            s.click(R.id.dialog_myclouddrive_create_tv);
            s.see("Plans");
            // Root 20001 places the folder in the group drive; entry(name) on its own looks only
            // in root 1.
            s.entry("Plans", 20001);

            s.back(drives);
            s.clickRow("My drive");
            s.open();
            s.plus(R.id.dialog_newfolder_tv);
            s.type(R.id.dialog_myclouddrive_et, "Reports");
            s.click(R.id.dialog_myclouddrive_create_tv);
            s.see("Reports");
            Entry reports = s.entry("Reports");
            // Alice's own folder lands in root 1, owned by 10001.
            assertEquals(10001L, reports.owner);

            // Uploads from a local file, the album and the camera
            File notes = CloudScreens.file(data.getRoot(), "notes.txt", 3000);
            File photo = CloudScreens.file(data.getRoot(), "photo.jpg", 20000);
            File shot = CloudScreens.file(data.getRoot(), "camera.jpg", 5000);
            s.plus(R.id.dialog_localfile_tv);
            // Each picker is answered with the extras its screen reads: a FILES path list for
            // local files, a result_image_list with original set for the album, and a path for the
            // camera shot.
            s.answer(new Intent().putStringArrayListExtra("FILES", new ArrayList<>(Arrays.asList(notes.getPath()))));
            s.plus(R.id.dialog_gallery_tv);
            s.answer(new Intent().putParcelableArrayListExtra("result_image_list", new ArrayList<>(Arrays.asList(picked(photo)))).putExtra("original", true));
            s.plus(R.id.dialog_shoot_tv);
            s.answer(new Intent().putExtra("path", shot.getPath()));
            s.see("notes.txt");
            s.see("photo.jpg");
            s.see("camera.jpg");
            assertArrayEquals(CloudScreens.bytes(notes), CloudScreens.bytes(s.entry("notes.txt").blob));
            assertArrayEquals(CloudScreens.bytes(photo), CloudScreens.bytes(s.entry("photo.jpg").blob));

            // Rename, then move into the folder through the folder picker
            s.menu("notes.txt", R.id.dialog_rename_rl);
            s.type(R.id.dialog_myclouddrive_et, "minutes.txt");
            s.click(R.id.dialog_myclouddrive_create_tv);
            s.see("minutes.txt");
            Activity drive = app.driver.current;
            s.menu("minutes.txt", R.id.dialog_move_rl);
            Activity picker = s.open();
            s.clickRow("Reports");
            picker.findViewById(R.id.act_myclouddrive_move_tv).performClick();
            // The move is confirmed on the server, where the entry's parent becomes the Reports
            // folder's id.
            assertTrue(app.driver.waitFor(() -> s.held("minutes.txt", 1).parent == reports.id, 20000));
            assertTrue(app.driver.waitFor(picker::isFinishing, 20000));
            s.back(drive);
            // Hands the picker's result to the drive screen as the host would when the picker
            // closes, and only then is minutes.txt expected to leave the list.
            Shadows.shadowOf(drive).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
            s.notSee("minutes.txt");

            // Browse into the folder and back
            s.clickRow("Reports");
            s.see("minutes.txt");
            // Back leaves the folder and returns to the drive's top level.
            drive.onBackPressed();
            s.see("photo.jpg");

            // Copy; delete a file, then a folder with its content
            s.menu("photo.jpg", R.id.dialog_copy_rl);
            s.see("Copy of photo.jpg");
            // The copy keeps photo.jpg's 20000-byte size.
            assertEquals(20000, s.entry("Copy of photo.jpg").size);
            s.menu("camera.jpg", R.id.dialog_delete_rl);
            s.click(R.id.dialog_delete_tv);
            s.notSee("camera.jpg");
            // notSee checks the screen, and gone checks that the server dropped the entry.
            s.gone("camera.jpg");
            s.menu("Reports", R.id.dialog_delete_rl);
            s.click(R.id.dialog_delete_tv);
            s.notSee("Reports");
            // Deleting Reports must also drop minutes.txt inside it.
            s.gone("minutes.txt");

            // Search by name
            ((SearchEditText) drive.findViewById(R.id.edit))._edit.setText("Copy");
            s.notSee("photo.jpg");
            s.see("Copy of photo.jpg");

            // Again: the quota shows what the drive now holds
            s.back(main);
            s.drives();
            // After the deletes the drive holds photo.jpg and its copy, 20000 bytes each. The
            // quota therefore shows 40000 bytes, formatted the way the app formats sizes.
            s.see(FileUtils.FormatFileSize(40000) + "/1.00G");
        }
    }

    /**
     * Builds an album pick that carries only the file's path.
     */
    private static TiMediaData picked(java.io.File file) {
        TiMediaData media = new TiMediaData();
        media.path = file.getPath();
        return media;
    }
}
