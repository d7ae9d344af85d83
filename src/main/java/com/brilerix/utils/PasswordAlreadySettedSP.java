/*
 * Keeps one boolean, "pwd_state", in a preferences file named after the current registration
 * domain, so each domain has its own flag. Both accessors call initSP first. initSP opens the file
 * on first use and reopens it whenever Consts.REGISTER_DOMAIN has changed since the last call.
 */
package com.brilerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerix.application.BrilerixApplication;

public class PasswordAlreadySettedSP {
    private static volatile SharedPreferences _instance = null;
    private static volatile String _name;

    /**
     * Opened lazily; a change of domain opens that domain's file.
     */
    private static void initSP() {
        String name = Consts.REGISTER_DOMAIN + "_savepassword";
        // Double-checked locking: the unlocked test skips the lock in the common case, and the
        // second test inside the lock stops two threads from both reopening. Both fields are
        // volatile so their new values are seen by other threads.
        if(_instance == null || !name.equals(_name)) {
            synchronized (PasswordAlreadySettedSP.class) {
                if(_instance == null || !name.equals(_name)) {
                    _instance = BrilerixApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
                    _name = name;
                }
            }
        }
    }

    public static void savePwdState(boolean pwdState) {
        initSP();

        SharedPreferences.Editor edit = _instance.edit();
        edit.putBoolean("pwd_state", pwdState);
        edit.commit();
    }

    public static boolean getPwdState() {
        initSP();

        // Defaults to false when nothing has been saved for the current domain.
        return _instance.getBoolean("pwd_state", false);
    }
}
