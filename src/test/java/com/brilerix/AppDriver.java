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
    static {
        // As the host does, a bind creates the service and hands its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public final List<String> passed = new ArrayList<>();
    public Activity current;

    /** Starts the launcher activity as a person does after granting the permissions it asks for. */
    public Activity launch(Class<? extends Activity> launcher) {
        grantPermissions();
        return start(new Intent(RuntimeEnvironment.getApplication(), launcher));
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
            current = controller.get();
            passed.add(current.getClass().getSimpleName());
            intent = nextActivity(120);
        }
        return current;
    }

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
            services.computeIfAbsent(service.getComponent().getClassName(), name -> {
                try {
                    if (services.isEmpty()) newProcess();
                    return Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), service).create();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }).withIntent(service).startCommand(0, services.size());
        }
    }

    /**
     * The app's services run in their own process (":core"), which the first of them starts with no LoginInfo loaded;
     * the host here has one process, so the login state is unloaded then, as on a device.
     */
    private static void newProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field login = com.brilerix.im.model.LoginInfo.class.getDeclaredField("_instance");
        login.setAccessible(true);
        login.set(null, null);
    }

    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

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
