/*
 * Exercises screens that need no server, in one test whose steps share the application's state. It
 * starts with the permission screen: refused, then granted while logged out, then granted on a
 * fresh start while logged in. A logged-in state is installed in between through
 * LoginInfo.setInstance and a reflective write to a static field of PermissionActivity. A bare
 * host activity then starts the camera and file-browser screens for results, which show builds and
 * records in the driver. The test ends with a save to the download folder and a crash written
 * through the installed default exception handler. The logged-out step must come before the login
 * is installed, since the login decides which screen follows the grant.
 */
package com.brilerix.e2e;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.util.DefaultExceptionHandler;
import com.brilerix.ui.activities.ChatCallCameraActivity;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.LauncherActivity;
import com.brilerix.ui.activities.PermissionActivity;
import com.brilerix.ui.activities.SaveToDownloadActivity;
import com.brilerix.ui.activities.SelectLocalFileActivity;
import com.brilerix.utils.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The permission screen at start; camera capture, local file browser, saving to the download folder and crash log, on the phone alone. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
    /**
     * Used only for waitFor and to hold the current screen, which show sets.
     */
    private final AppDriver d = new AppDriver();

    @Test
    public void permissionsCameraFilesAndCrashLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // the permission screen: refused permissions keep the person there, and it says why
        Activity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The dialog that explains the request; its text is checked exactly.
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleText(why.getWindow().getDecorView()).contains("没有您的授权，不能正常运行，请您授权许可~"));
        // The dialog's right button makes the screen ask for its permissions.
        why.findViewById(R.id.dialog_global_button_right).performClick();
        ShadowActivity.PermissionsRequest ask = Shadows.shadowOf(gate).getLastRequestedPermission();
        // Robolectric records the system's permission prompt as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Shadows.shadowOf(gate).getNextStartedActivity().getAction());
        // A rationale is reported for CAMERA, the state Android gives after a refusal that may
        // still be asked again.
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // One PERMISSION_DENIED entry for each permission asked for, so the result matches the
        // request in length.
        int[] refused = new int[ask.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        gate.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, refused);
        // Refused, the screen starts nothing, does not finish and shows a new dialog rather than
        // the first one again.
        assertNull(Shadows.shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(why, again);
        assertTrue(again.isShowing());
        // granted: on to the domain screen, as no one is logged in
        AppDriver.grantPermissions();
        // With every permission granted, the same button now moves on.
        again.findViewById(R.id.dialog_global_button_right).performClick();
        // The domain screen follows because no LoginInfo is installed yet; the login is set up
        // only below.
        assertEquals(InputDomainActivity.class.getName(), Shadows.shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        // A minimal login: a domain, and a LoginInfo whose user id and user info id are 10001,
        // installed as the instance the app reads.
        Consts.REGISTER_DOMAIN = "brilerix.example";
        LoginInfo login = new LoginInfo();
        login.userId = 10001;
        login.token = new byte[16];
        login.userInfo = new TiContactInfo();
        login.userInfo.userId = 10001;
        LoginInfo.setInstance(login);

        // granted on a first run while logged in: the main screen opens once, though the grant's delayed step runs too
        Field firstLoad = PermissionActivity.class.getDeclaredField("_firstLoad");
        // _firstLoad is a private static field, so it is opened by reflection and written with
        // set(null, …).
        firstLoad.setAccessible(true);
        firstLoad.set(null, true); // a fresh process
        // READ_CONTACTS is denied again, so this start has to ask for permission once more.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<PermissionActivity> start = Robolectric.buildActivity(PermissionActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_global_button_right).performClick();
        ask = Shadows.shadowOf(start.get()).getLastRequestedPermission();
        // The prompt's intent is taken off the queue, so the check below reads the screen started
        // after it.
        Shadows.shadowOf(start.get()).getNextStartedActivity(); // the system's prompt
        AppDriver.grantPermissions();
        // The screen is paused before the result arrives, as when the system's prompt covers it.
        start.pause();
        // new int[n] holds zeros, and 0 is PERMISSION_GRANTED, so every permission counts as
        // granted.
        start.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        if (!start.get().isFinishing()) start.resume(); // the system resumes no finished screen
        // Runs main-looper tasks posted within the next second, which lets the delayed step run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
        // No second start is queued, so the main screen was opened only once.
        assertNull(Shadows.shadowOf(start.get()).getNextStartedActivity());

        // A plain activity serves only as the host that starts screens for results.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Camera capture: the preview starts with the surface, a press takes the picture, "send" returns it
        ChatCallCameraActivity.goToChatCallCameraActivityForPicture(host, 3);
        Activity camera = show(host);
        // The fake holder only records callbacks, so each one is told by hand that the surface
        // exists, which starts the preview.
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) camera.findViewById(R.id.act_chat_call_camera_surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // A single ACTION_DOWN at (0, 0), with no ACTION_UP, is the press that takes the picture.
        camera.findViewById(R.id.act_chat_call_camera_record_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The bottom bar with "send" shows once the picture has been taken.
        assertTrue(d.waitFor(() -> camera.findViewById(R.id.act_chat_call_camera_bottom_rl).getVisibility() == View.VISIBLE, 10000));
        camera.findViewById(R.id.act_chat_call_camera_bottom_send_tv).performClick();
        Intent shot = Shadows.shadowOf(camera).getResultIntent();
        // The result carries type 4 and the path of a file that is not empty.
        assertEquals(4, shot.getIntExtra("type", 0));
        assertTrue(new File(shot.getStringExtra("path")).length() > 0);

        // Local file browser: all files, into a folder, pick a file, done
        File reports = new File(Consts.getExternalSdCardPath(), "Reports"), q1 = new File(reports, "q1.pdf");
        reports.mkdirs();
        // A 100-byte file inside a Reports folder under the external storage path.
        Files.write(q1.toPath(), new byte[100]);
        SelectLocalFileActivity.gotoSelectLocalFileActivity(host);
        Activity files = show(host);
        files.findViewById(R.id.act_select_allfiles_rl).performClick();
        RecyclerView list = files.findViewById(R.id.act_select_rv);
        // row polls the list until the adapter has bound a child showing the name.
        row(list, "Reports").performClick();
        row(list, "q1.pdf").performClick();
        files.findViewById(R.id.act_select_bottombar_done_tv).performClick();
        // The result list must hold exactly the picked file's absolute path.
        assertEquals(Arrays.asList(q1.getAbsolutePath()), Shadows.shadowOf(files).getResultIntent().getStringArrayListExtra("FILES"));

        // Saved to the download folder: the copy runs while the progress dialog shows, then says it is done
        Activity save = Robolectric.buildActivity(SaveToDownloadActivity.class, new Intent(app, SaveToDownloadActivity.class).putExtra("PATH", q1.getAbsolutePath())).setup().get();
        // The toolbar's right text button starts the copy.
        save.findViewById(R.id.toolbar_right_nor_tv).performClick();
        Dialog copying = ShadowDialog.getLatestDialog();
        assertTrue(copying.isShowing());
        assertTrue(d.waitFor(() -> !copying.isShowing(), 10000));
        assertEquals("Save successfully", ShadowToast.getTextOfLatestToast());
        // The copy must keep all 100 bytes and land in Download/TimCube.
        assertEquals(100, new File(Consts.getExternalSdCardPath() + "/Download/TimCube/q1.pdf").length());

        // A crash is written to a log file by the handler the app installs at start
        Method write = DefaultExceptionHandler.class.getDeclaredMethod("handleException", Throwable.class);
        // handleException is private, so it is opened by reflection.
        write.setAccessible(true);
        // invoke runs on whatever handler is installed, and Method.invoke throws
        // IllegalArgumentException if that handler is not a DefaultExceptionHandler.
        write.invoke(Thread.getDefaultUncaughtExceptionHandler(), new IllegalStateException("disk full"));
        File[] logs = new File(Consts.getLogPath() + "crash_log/").listFiles();
        // Exactly one crash log file is expected in the folder.
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log text is passed as the assertion message, so a failure shows what was written.
        assertTrue(text, text.contains("java.lang.IllegalStateException: disk full") && text.contains("versionName=1.0"));
    }

    /** The screen the host started for a result. */
    private Activity show(Activity host) throws ClassNotFoundException {
        // getNextStartedActivityForResult takes the host's latest start for a result off the
        // queue.
        Intent intent = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        // The screen is built from the intent's component class name and taken through setup,
        // which creates, starts and resumes it; it also becomes the driver's current screen.
        d.current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return d.current;
    }

    private View row(RecyclerView list, String name) {
        // The row found is passed out of the lambda through a one-element array.
        View[] found = new View[1];
        assertTrue("row " + name, d.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (AppDriver.visibleText(found[0] = list.getChildAt(i)).contains(name)) return true;
            return false;
        }, 10000));
        // found[0] is the child that matched when the wait passed.
        return found[0];
    }
}
