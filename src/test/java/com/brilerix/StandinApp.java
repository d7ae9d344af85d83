package com.brilerix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brilerix.standin.StandinServer;
import com.brilerix.ui.activities.PermissionActivity;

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

    /** Launcher, domain screen, login screen: logs in with a seeded phone number (without area code 86) and password. */
    public Activity logIn(String phone, String password) {
        driver.launch(PermissionActivity.class);
        type(R.id.act_input_domain_input_edit, server.store.domain);
        click(R.id.act_input_domain_confirm_tv);
        type(R.id.act_login_account_edit, phone);
        type(R.id.act_login_password_edit, password);
        return click(R.id.act_login_bt);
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

    @Override
    public void close() {
        server.stop();
        System.clearProperty("brilerix.navigator");
    }
}
