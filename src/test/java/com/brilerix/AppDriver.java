package com.brilerix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** Starts screens as the Android host would and follows the activities each one starts. */
public class AppDriver {
    public final List<String> passed = new ArrayList<>();
    public Activity current;

    /** Starts the launcher activity as a person does after granting the permissions it asks for. */
    public Activity launch(Class<? extends Activity> launcher) {
        grantPermissions();
        return start(new Intent(RuntimeEnvironment.getApplication(), launcher));
    }

    /** As launch(), following the screens until one of that class, without waiting for more. */
    public Activity launchTo(Class<? extends Activity> launcher, Class<? extends Activity> screen) {
        grantPermissions();
        create(new Intent(RuntimeEnvironment.getApplication(), launcher));
        return followTo(screen);
    }

    /** Grants the permissions the app asks a person for. */
    public static void grantPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.CAMERA, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.RECORD_AUDIO);
    }

    /** Creates the activity of the intent, then each activity it starts in turn, letting time pass between them. */
    public Activity start(Intent intent) {
        for (int hops = 0; intent != null && hops < 10; hops++) {
            create(intent);
            intent = nextActivity(120);
        }
        return current;
    }

    /** After a click: follows the screens it opens until one of that class, and returns it without waiting for more. */
    public Activity followTo(Class<? extends Activity> screen) {
        for (int hops = 0; hops < 10 && !(hops > 0 && screen.isInstance(current)); hops++) {
            Intent intent = nextActivity(120);
            if (intent == null) break;
            create(intent);
        }
        return current;
    }

    private void create(Intent intent) {
        // The host's task as the app reads it (ActivityManager.getRunningTasks): the oldest unfinished screen at its base.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) task.clear();
        task.removeIf(Activity::isFinishing);
        android.app.ActivityManager.RunningTaskInfo info = new android.app.ActivityManager.RunningTaskInfo();
        info.baseActivity = task.isEmpty() ? intent.getComponent() : task.get(0).getComponentName();
        info.topActivity = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(info));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        current = controller.get();
        task.add(current);
        passed.add(current.getClass().getSimpleName());
    }

    private final List<Activity> task = new ArrayList<>();

    /** Lets up to rounds x 250 ms pass and returns the activity the current screen starts, if any. */
    public Intent nextActivity(int rounds) {
        Intent intent = null;
        for (int i = 0; i < rounds && intent == null; i++) {
            pump();
            intent = Shadows.shadowOf(current).getNextStartedActivity();
        }
        return intent;
    }

    /** After a click: follows the activities the current screen starts, if any, and returns the screen it rests on. */
    public Activity follow() {
        return start(nextActivity(40));
    }

    /** Waits, as the host runs, until the condition holds; false if it does not within the time. */
    public boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) return false;
                pump();
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One turn of the host: worker threads run, 250 ms pass on the main thread, services the app started are created. */
    public void pump() {
        pause(50);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            final Intent service = started;
            try {
                service(service).withIntent(service).startCommand(0, ++startId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        processes.values().removeIf(AppProcess::ended);
    }

    /** The service of the intent, created in the process the manifest gives it (the app's own, or one started for it). */
    private org.robolectric.android.controller.ServiceController<? extends android.app.Service> service(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = intent.getComponent().getClassName();
        String process = app.getPackageManager().getServiceInfo(intent.getComponent(), 0).processName;
        if (process.equals(app.getApplicationInfo().processName))
            return services.computeIfAbsent(name, n -> Robolectric.buildService(serviceClass(n), intent).create());
        if (!processes.containsKey(process))
            processes.put(process, AppProcess.start(process, name));
        return processes.get(process).service(name, intent);
    }

    private static Class<? extends android.app.Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(android.app.Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private final java.util.Map<String, AppProcess> processes = new java.util.HashMap<>();
    private int startId;

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees on the current screen, in layout order. */
    public static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts a person sees inside a view (a list row, a dialog's window), in layout order. */
    public static List<String> visibleText(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public String report() {
        return "Screens passed: " + String.join(" -> ", passed) + "\nRests on: "
                + current.getClass().getSimpleName() + "\nVisible text: " + visibleText(current);
    }
}
