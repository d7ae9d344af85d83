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
    private static SharedPreferences _instance;

    /**
     * The file name joins the domain and userId, read once. A later change of user keeps using the
     * first file.
     */
    private static void initSP() {
        if (_instance == null) {
            synchronized (ApplicationListVersionSp.class) {
                if (_instance == null) {
                    _instance = BrilerixApplication.getInstance().getSharedPreferences(Consts.REGISTER_DOMAIN + "_" + LoginInfo.getInstance().userId + "_app", Context.MODE_PRIVATE);
                }
            }
        }
    }

    public static void saveVersion(long version){
        initSP();
        SharedPreferences.Editor editor = _instance.edit();
        editor.putLong("app_version", version);
        editor.commit();
    }

    public static long getVersion(){
        initSP();
        // Returns -1 when no version has been saved.
        return _instance.getLong("app_version", -1);
    }
}
