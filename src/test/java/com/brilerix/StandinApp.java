package com.brilerix;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.standin.StandinServer;
import com.brilerix.ui.activities.ChooseAreaCodeActivity;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.LoginActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.PermissionActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;

/** The app under Robolectric, started from its launcher against the stand-in server on 127.0.0.1. */
public class StandinApp implements AutoCloseable {
    public final StandinServer server;
    public final AppDriver driver = new AppDriver();

    public StandinApp(File dataDir) throws IOException {
        server = StandinServer.start(dataDir);
        System.setProperty("brilerix.navigator", server.navigatorUrl());
    }

    /**
     * Launcher, domain screen, login screen (area code 86 picked): logs in with a seeded phone number (without 86) and
     * password; on reaching the main screen, waits until the service has logged on (after the first sync).
     */
    public Activity logIn(String phone, String password) {
        driver.launchTo(PermissionActivity.class, InputDomainActivity.class);
        type(R.id.act_input_domain_input_edit, server.store.domain);
        clickTo(R.id.act_input_domain_confirm_tv, LoginActivity.class);
        chooseAreaCode(R.id.act_login_account_prefix_tv, "86");
        type(R.id.act_login_account_edit, phone);
        type(R.id.act_login_password_edit, password);
        if (clickTo(R.id.act_login_bt, MainFrameActivity.class) instanceof MainFrameActivity)
            driver.waitFor(() -> server.isOnline(server.store.userByMobile("86" + phone).id), 30000);
        return driver.current;
    }

    /** Clicks the area-code view (id) of the current screen, picks the calling code from the list, as a person does, and comes back. */
    public void chooseAreaCode(int id, String code) {
        Activity login = driver.current;
        login.findViewById(id).performClick();
        Intent pick = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(login).getNextStartedActivity();
        Activity chooser = Robolectric.buildActivity(ChooseAreaCodeActivity.class, pick).setup().get();
        RecyclerView list = chooser.findViewById(R.id.act_choose_area_code_rv);
        driver.waitFor(() -> list.getAdapter() != null, 10000);
        for (int i = 0; !chooser.isFinishing() && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            driver.pump();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.item_choose_area_code_number)).getText().toString().equals("+" + code))
                row.performClick();
        }
        Shadows.shadowOf(login).receiveResult(pick, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());
    }

    /** Types into the EditText of that id, or into the first EditText inside a compound control of that id. */
    public void type(int id, String text) {
        View view = driver.current.findViewById(id);
        while (!(view instanceof EditText)) view = ((ViewGroup) view).getChildAt(0);
        ((EditText) view).setText(text);
    }

    /** Clicks the view and follows the screens it opens. */
    public Activity click(int id) {
        driver.current.findViewById(id).performClick();
        return driver.follow();
    }

    /** Clicks the view and follows the screens it opens until one of that class. */
    public Activity clickTo(int id, Class<? extends Activity> screen) {
        driver.current.findViewById(id).performClick();
        return driver.followTo(screen);
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty("brilerix.navigator");
    }
}
