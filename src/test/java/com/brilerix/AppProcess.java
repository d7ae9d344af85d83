package com.brilerix;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A second process of the app (a manifest android:process such as ":core"): the app's own classes are loaded once
 * more, so their statics are this process's own, and its Application is created and started as the host does.
 * The Android framework, the main looper and the files are shared, as on a device. A System.exit made by the
 * process's code ends only this process.
 */
class AppProcess extends ClassLoader {
    private static final String APP_CLASSES = classesDir();
    final String name;
    /** The services of this process that were created, by class name. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The status the process's code passed to System.exit, once it did. */
    volatile Integer exit;

    private AppProcess(String name) {
        super(AppProcess.class.getClassLoader());
        this.name = name;
    }

    /** Starts the process: its Application (told its process name), then the services other ones bind to. */
    static AppProcess start(String name, String startedService) throws Exception {
        if (!(System.getSecurityManager() instanceof ExitGuard))
            System.setSecurityManager(new ExitGuard());
        AppProcess p = new AppProcess(name);
        Application main = RuntimeEnvironment.getApplication();
        Application app = (Application) p.loadClass(main.getClass().getName()).newInstance();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, main.getBaseContext()));
        ActivityManager manager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager am = Shadows.shadowOf(manager);
        List<ActivityManager.RunningAppProcessInfo> before = new ArrayList<>(manager.getRunningAppProcesses());
        am.setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(name, android.os.Process.myPid(), null)));
        try {
            app.onCreate();
        } finally {
            am.setProcesses(before);
        }
        for (ServiceInfo s : main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (!name.equals(s.processName) || s.name.equals(startedService))
                continue;
            ServiceController<? extends Service> c = p.service(s.name, new Intent().setClassName(s.packageName, s.name));
            IBinder binder = c.get().onBind(c.getIntent());
            if (binder != null)
                Shadows.shadowOf(main).setComponentNameAndServiceForBindServiceForIntent(c.getIntent(), new ComponentName(s.packageName, s.name), binder);
        }
        return p;
    }

    /** The service of that class in this process, created on first use. */
    ServiceController<? extends Service> service(String className, Intent intent) throws ReflectiveOperationException {
        ServiceController<? extends Service> c = services.get(className);
        if (c == null) {
            c = Robolectric.buildService(loadClass(className).asSubclass(Service.class), intent).create();
            services.put(className, c);
        }
        return c;
    }

    /**
     * As the host does each turn: destroys the services that stopped themselves, and if the process has exited,
     * ends it. Returns true when the process has ended; a non-zero exit status (the app's crash handler) fails the test.
     */
    boolean ended() {
        for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); exit == null && i.hasNext(); ) {
            ServiceController<? extends Service> c = i.next();
            if (!Shadows.shadowOf(c.get()).isStoppedBySelf())
                continue;
            i.remove();
            try {
                c.destroy();
            } catch (RuntimeException e) {
                if (exit == null)
                    throw e;
            }
        }
        if (exit == null)
            return false;
        Application main = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(main).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getClassLoader() == this)
                w.context.unregisterReceiver(w.broadcastReceiver);
        List<Message> pending = new ArrayList<>();
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getTarget() != null && (m.getTarget().getClass().getClassLoader() == this || m.getCallback() != null && m.getCallback().getClass().getClassLoader() == this))
                pending.add(m);
        for (Message m : pending)
            if (m.getCallback() != null)
                m.getTarget().removeCallbacks(m.getCallback());
            else
                m.getTarget().removeCallbacksAndMessages(null);
        if (exit != 0)
            throw new AssertionError("process " + name + " crashed (exit status " + exit + ")");
        return true;
    }

    /** Turns a System.exit made by the code of a process started here into the end of that process. */
    private static final class ExitGuard extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            for (Class<?> c : getClassContext())
                if (c.getClassLoader() instanceof AppProcess) {
                    ((AppProcess) c.getClassLoader()).exit = status;
                    throw new SecurityException("process " + ((AppProcess) c.getClassLoader()).name + " exits");
                }
        }
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(className)) {
            Class<?> c = findLoadedClass(className);
            if (c != null)
                return c;
            URL url = getParent().getResource(className.replace('.', '/') + ".class");
            if (url == null || !url.toString().startsWith(APP_CLASSES))
                return super.loadClass(className, resolve);
            try (InputStream in = url.openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return defineClass(className, out.toByteArray(), 0, out.size());
            } catch (IOException e) {
                throw new ClassNotFoundException(className, e);
            }
        }
    }

    /** The folder (or jar) holding the app's compiled classes. */
    private static String classesDir() {
        String entry = "com/brilerix/application/BrilerixApplication.class";
        String url = AppProcess.class.getClassLoader().getResource(entry).toString();
        return url.substring(0, url.length() - entry.length());
    }
}
