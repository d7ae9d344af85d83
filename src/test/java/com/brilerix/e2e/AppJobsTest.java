/*
 * Runs seeded user 10001 through the workbench. It covers the app list on the More tab and its
 * refresh, a web-address app, a zipped app whose download first fails and then succeeds, and the
 * JavaScript bridge of the unpacked page. Bridge calls go to the interface object the web view
 * registered, and every answer is read back as the last URL the web view loaded. Screens the page
 * starts are built from intents the driver captures, and their results are handed back by hand, in
 * the order a task stack would deliver them.
 */
package com.brilerix.e2e;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.db.TiApplicationListDb;
import com.brilerix.standin.AppService;
import com.brilerix.standin.AppService.Leave;
import com.brilerix.ui.activities.TiWebViewActivity;
import com.brilerix.utils.ApplicationListVersionSp;
import com.brilerix.utils.Consts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The workbench apps listed, opened from a web address or a downloaded zip, and their page's calls to the app and
 * the server; with the image picker and preview, which the page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void aliceUsesTheLeaveApp() throws Exception {
        // The server gets its own subfolder so the data root stays free for the picture file made
        // later.
        try (StandinApp app = new StandinApp(data.newFolder("server"))) {
            AppService apps = app.server.apps;
            app.logIn("13800000001", "alice123");
            Activity main = app.driver.current;
            CloudScreens s = new CloudScreens(app);

            // The More tab lists the apps by type
            main.findViewById(R.id.act_mainframe_tab_more_rl).performClick();
            s.see("Office");
            s.see("Leave");
            s.see("Handbook");
            // pull to refresh brings a newly published app and the list's version
            synchronized (app.server) {
                AppService.App wiki = new AppService.App();
                wiki.info.appId = 3;
                wiki.info.name = "Wiki";
                wiki.info.typeId = 2;
                wiki.info.typeName = "Company";
                wiki.info.appUrl = "http://127.0.0.1:1/wiki";
                apps.apps.put(3, wiki);
                apps.version = 7;
            }
            SwipeRefreshLayout swipe = main.findViewById(R.id.frag_more_swipe);
            // SwipeRefreshLayout keeps its listener in a private field; reading it by reflection
            // and calling onRefresh acts as a pull gesture.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            s.see("Wiki");
            // The refreshed list's version, 7, is stored locally.
            assertEquals(7, ApplicationListVersionSp.getVersion());

            // A web-address app opens its address
            TiWebViewActivity handbook = open(s, main, "Handbook");
            // A web-address app loads its URL directly, with no download.
            assertEquals(apps.apps.get(2).info.appUrl, Shadows.shadowOf(web(handbook)).getLastLoadedUrl());

            // Error path: the package cannot be downloaded; the screen stops loading and nothing is unpacked
            File zip = apps.apps.get(1).zip, away = new File(zip.getPath() + ".away");
            assertTrue(zip.renameTo(away));
            File index = new File(Consts.getUserAppUnZipPath() + "1/3/index.html");
            TiWebViewActivity broken = open(s, main, "Leave");
            // The progress bar going away marks the end of the failed load.
            assertTrue(app.driver.waitFor(() -> broken.findViewById(R.id.act_webview_pb).getVisibility() == View.GONE, 20000));
            assertFalse(index.exists());
            // The stored version must not be 3, the version the successful attempt records.
            assertNotEquals(3, TiApplicationListDb.getCurrentAppVersion(1));

            // The zip is downloaded, unpacked and its index.html shown
            assertTrue(away.renameTo(zip));
            TiWebViewActivity leave = open(s, main, "Leave");
            // Success means the web view loaded the unpacked index.html as a file URL.
            assertTrue(app.driver.waitFor(() -> ("file://" + index.getAbsolutePath()).equals(Shadows.shadowOf(web(leave)).getLastLoadedUrl()), 20000));
            // The unpacked page must contain the callback name the bridge answers through.
            assertTrue(new String(CloudScreens.bytes(index), "UTF-8").contains("recvTimCubeMessage"));
            assertEquals(3, TiApplicationListDb.getCurrentAppVersion(1));

            // The page asks for an approver: Bob is offered as chosen, Alice adds Carol
            TiWebViewActivity.NativeJavaScriptInterface js = (TiWebViewActivity.NativeJavaScriptInterface) Shadows.shadowOf(web(leave)).getJavascriptInterface("jsObj");
            // The JSON array holds the ids offered as already chosen.
            js.selectCCUser("[10002]");
            Intent pick = app.driver.nextActivity(40);
            s.show(pick);
            s.clickRow("Carol Zhang");
            app.driver.current.findViewById(R.id.act_multiple_choice_confirm_tv).performClick();
            // Results are not delivered between built screens, so the chooser's result is handed
            // back to the web screen.
            Shadows.shadowOf(leave).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(app.driver.current).getResultIntent());
            String picked = page(leave);
            // The answer carries -2 and 200 and lists both the preset user and the one added.
            assertTrue(picked, picked.startsWith("javascript:recvTimCubeMessage(-2, 200 ,") && picked.contains("\"userid\":\"10002\"") && picked.contains("Bob Li") && picked.contains("Carol Zhang"));

            // The page has a picture picked from the phone's images, previewed (sent as the original)
            // and uploaded into the chat area of the cloud drive
            s.back(leave);
            // The picture the provider will list; the uploaded entry's size is checked against
            // 4000 below.
            Media.images.add(CloudScreens.file(data.getRoot(), "sick-note.jpg", 4000));
            // Registers Media under the media authority so the picker's queries reach it.
            Robolectric.setupContentProvider(Media.class, "media");
            js.uploadImages();
            Intent choose = app.driver.nextActivity(40);
            Activity picker = s.show(choose);
            RecyclerView grid = picker.findViewById(R.id.act_choice_images_recyclerview);
            assertTrue(app.driver.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null, 20000));
            View cell = grid.findViewHolderForAdapterPosition(0).itemView;
            // Selects the first image, then opens it in the preview.
            cell.findViewById(R.id.item_choice_image_choice_layout).performClick();
            cell.findViewById(R.id.item_choice_image_picture_iv).performClick();
            Intent look = app.driver.nextActivity(40);
            Activity preview = s.show(look);
            // Turns on sending the original, then confirms.
            preview.findViewById(R.id.act_choice_images_preview_bottom_original_layout).performClick();
            preview.findViewById(R.id.toolbar_right_nor_tv).performClick();
            // The preview's result goes to the picker, which then finishes; the picker's result
            // then goes to the web screen.
            Shadows.shadowOf(picker).receiveResult(look, Activity.RESULT_OK, Shadows.shadowOf(preview).getResultIntent());
            assertTrue(picker.isFinishing());
            Shadows.shadowOf(leave).receiveResult(choose, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
            s.back(leave);
            // The drive entry must be the full 4000 bytes, since the original was chosen.
            assertEquals(4000, s.entry("sick-note.jpg", -1).size);
            assertTrue(app.driver.waitFor(() -> page(leave).startsWith("javascript:recvTimCubeMessage( -1 ,240,"), 20000));

            // The page's action reaches the server, and its answer comes back to the page
            js.sendTimCubeMessage(1, "{\"approver\":10002,\"days\":2,\"reason\":\"Flu\"}");
            assertTrue(app.driver.waitFor(() -> page(leave).startsWith("javaScript:recvTimCubeMessage(1,240,"), 20000));
            assertTrue(page(leave).contains("\"state\":\"pending\""));
            // The request filed above; the count check at the end expects it to stay the only one.
            Leave held = apps.leaves.values().iterator().next();
            assertEquals(10001, held.from);
            assertEquals(10002, held.approver);
            assertEquals("Flu", held.reason);

            // Error path: the server refuses Alice deciding her own request, and the page gets its code and reason
            js.sendTimCubeMessage(3, "{\"id\":" + held.id + ",\"approve\":true}");
            assertTrue(app.driver.waitFor(() -> page(leave).startsWith("javaScript:recvTimCubeMessage(3,253,"), 20000));
            assertTrue(page(leave).contains("not yours to decide"));
            assertEquals("pending", held.state);

            // Error path: a link leads to another site; the bridge answers that page with nothing
            Shadows.shadowOf(web(leave)).getWebViewClient().shouldOverrideUrlLoading(web(leave), "http://elsewhere.example/");
            js.uploadImages();
            js.selectCCUser("[10002]");
            js.sendTimCubeMessage(1, "{\"approver\":10002,\"days\":1,\"reason\":\"Away\"}");
            assertEquals(null, app.driver.nextActivity(10));
            assertEquals(1, apps.leaves.size());
        }
    }

    /** The phone's media store as the image picker queries it: the images listed here. */
    public static class Media extends ContentProvider {
        /**
         * Static, so images added in a test stay listed for later queries in the same class
         * loader.
         */
        static final List<File> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < images.size(); i++) cursor.addRow(new Object[]{i + 1, images.get(i).getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns to the main screen, clicks the named app's row and returns the web screen that
     * opens.
     */
    private static TiWebViewActivity open(CloudScreens s, Activity main, String name) {
        s.back(main);
        s.row(name).findViewById(R.id.rl_one).performClick();
        return (TiWebViewActivity) s.open();
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.act_webview);
    }

    private static String page(Activity screen) {
        String url = Shadows.shadowOf(web(screen)).getLastLoadedUrl();
        // Empty rather than null before any load, so the startsWith checks inside waits cannot
        // throw.
        return url == null ? "" : url;
    }
}
