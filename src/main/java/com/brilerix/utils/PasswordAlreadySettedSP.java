package com.brilerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerix.application.BrilerixApplication;

/**
 * Stores one boolean, "pwd_state", in a preferences file named after Consts.REGISTER_DOMAIN, so
 * each domain keeps its own value. Reads give false until something is saved.
 */
public class PasswordAlreadySettedSP {
    private static SharedPreferences _instance = null;

    /**
     * Opened lazily once; later calls reuse the same instance.
     */
    private static void initSP() {
        if(_instance == null) {
            synchronized (PasswordAlreadySettedSP.class) {
                if(_instance == null) {
                    _instance = BrilerixApplication.getInstance().getSharedPreferences(Consts.REGISTER_DOMAIN + "_savepassword", Context.MODE_PRIVATE);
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

        return _instance.getBoolean("pwd_state", false);
    }
}
