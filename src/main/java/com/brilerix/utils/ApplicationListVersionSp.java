/*
 * Stores and reads one long, the app list version, in a SharedPreferences file per domain and
 * user.
 */
package com.brilerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;

/**
 *
 * 保存app的version
 */
public class ApplicationListVersionSp {
    private static volatile SharedPreferences _instance;
    private static volatile String _name;

    /**
     * The file name joins the domain and userId, checked on each call. A change of user opens that
     * user's file.
     */
    private static void initSP() {
        String name = Consts.REGISTER_DOMAIN + "_" + LoginInfo.getInstance().userId + "_app";
        if (_instance == null || !name.equals(_name)) {
            synchronized (ApplicationListVersionSp.class) {
                // Checked again under the lock so two threads switching users at once assign the
                // file only once.
                if (_instance == null || !name.equals(_name)) {
                    _instance = BrilerixApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
                    _name = name;
                }
            }
        }
    }

    public static void saveVersion(long version){
        initSP();
        SharedPreferences.Editor editor = _instance.edit();
        editor.putLong("app_version", version);
        // commit writes synchronously, so the value is stored when saveVersion returns.
        editor.commit();
    }

    public static long getVersion(){
        initSP();
        // -1 means no version has been saved for this user.
        return _instance.getLong("app_version", -1);
    }
}
