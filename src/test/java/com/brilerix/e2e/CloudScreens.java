package com.brilerix.e2e;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.standin.Store.Entry;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** Steps of the cloud-drive jobs as a person takes them: drive list, rows, file menu, dialogs; and what the stand-in holds. */
class CloudScreens {
    final StandinApp app;
    final AppDriver driver;

    CloudScreens(StandinApp app) {
        this.app = app;
        driver = app.driver;
    }

    /** From the main screen: the More tab's "cloud drive" entry; waits until the drives are listed. */
    Activity drives() {
        driver.current.findViewById(R.id.frag_more_clouddrive_tv).performClick();
        Activity list = open();
        see(app.server.store.company);
        return list;
    }

    /** Opens the one screen the current one starts (waiting for it) without following further ones. */
    Activity open() {
        Intent intent = driver.nextActivity(40);
        assertTrue("a screen opens from " + driver.current.getClass().getSimpleName(), intent != null);
        return show(intent);
    }

    Activity show(Intent intent) {
        try {
            driver.current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        driver.passed.add(driver.current.getClass().getSimpleName());
        return driver.current;
    }

    /** Goes back to a screen still open (the host returns to it). */
    void back(Activity screen) {
        driver.current = screen;
        driver.pump();
    }

    /** Waits until the current screen shows the text. */
    void see(String text) {
        assertTrue("sees '" + text + "'\n" + driver.report(), driver.waitFor(() -> AppDriver.visibleText(driver.current).contains(text), 20000));
    }

    void notSee(String text) {
        assertTrue("no longer sees '" + text + "'\n" + driver.report(), driver.waitFor(() -> !AppDriver.visibleText(driver.current).contains(text), 20000));
    }

    /** The list row (a RecyclerView child) showing exactly that text. */
    View row(String text) {
        see(text);
        View v = find(driver.current.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    void clickRow(String text) {
        row(text).performClick();
        driver.pump();
    }

    /** The file menu of a drive row, then one of its items. */
    void menu(String name, int item) {
        row(name).findViewById(R.id.item_organization_next_iv).performClick();
        click(item);
    }

    /** Clicks a view of the dialog on top. */
    void click(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.findViewById(id);
        assertTrue("dialog has view " + id, v != null);
        v.performClick();
        driver.pump();
    }

    void type(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /** The "+" button of the drive screen, then an item of its sheet. */
    void plus(int item) {
        driver.current.findViewById(R.id.act_emaildrafts_fab).performClick();
        click(item);
    }

    /** A picker the screen started for a result answers as the host would. */
    void answer(Intent result) {
        Intent request = driver.nextActivity(40);
        assertTrue("a picker opens", request != null);
        Shadows.shadowOf(driver.current).receiveResult(request, Activity.RESULT_OK, result);
        driver.pump();
    }

    /** The stand-in's entry of that name in Alice's drive (waits for it). */
    Entry entry(String name) {
        return entry(name, 1);
    }

    Entry entry(String name, long root) {
        Entry[] found = new Entry[1];
        assertTrue("server holds '" + name + "'", driver.waitFor(() -> (found[0] = held(name, root)) != null, 20000));
        return found[0];
    }

    Entry held(String name, long root) {
        synchronized (app.server) {
            for (Entry e : app.server.store.entries.values())
                if (e.name.equals(name) && e.root == root) return e;
        }
        return null;
    }

    void gone(String name) {
        assertTrue("server dropped '" + name + "'", driver.waitFor(() -> held(name, 1) == null, 20000));
    }

    static File file(File dir, String name, int size) throws IOException {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + name.length());
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f;
    }

    static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }
}
