/*
 * Chooses and applies the app's UI locale. Two ints are kept in the "language_setting"
 * preferences: the user's choice under "language" (AUTO, CHINESE or ENGLISH) and the language
 * detected from the system under "auto". init can refresh the detected language and then applies
 * the stored choice. setLanguage applies a new choice, saves it and announces it with a remote
 * broadcast. AUTO, or any value other than CHINESE or ENGLISH, resolves through the detected
 * value, which is ENGLISH when none was stored.
 */
package com.brilerix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.timessage.TiMessage;

import java.util.Locale;

public class LanguageConfig {
    private static final String LANGUAGE_SP_NAME = "language_setting";
    private static final String LANGUAGE_SETTING = "language";
    private static final String LANGUAGE_AUTO = "auto";

    public static final int AUTO = 0;
    public static final int CHINESE = 1;
    public static final int ENGLISH = 2;

    /**
     * Passing false re-detects the system language before the stored choice is applied. Passing
     * true keeps whatever was detected earlier.
     */
    public static void init(boolean initDefault) {
        if (!initDefault) {
            initDefaultLanguage();
        }

        int language = BrilerixApplication.getInstance().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE).getInt(LANGUAGE_SETTING, AUTO);

        changeLanguage(language);
    }

    private static void initDefaultLanguage() {
        String defaultLanguage = Locale.getDefault().getLanguage();

        int lauguageValue = CHINESE;
        // Only the language code is compared, so any "zh" locale, such as zh-TW, counts as
        // CHINESE, and every other language becomes ENGLISH.
        if (defaultLanguage.equals(Locale.CHINA.getLanguage())) {
            lauguageValue = CHINESE;
        } else  {
            lauguageValue = ENGLISH;
        }

        SharedPreferences sp = BrilerixApplication.getInstance().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putInt(LANGUAGE_AUTO, lauguageValue);

        edit.commit();
    }

    public static void setLanguage(int language) {
        // The locale is applied before saving, so the running process switches even if the commit
        // fails. The broadcast is sent only after a successful commit.
        changeLanguage(language);

        SharedPreferences sp = BrilerixApplication.getInstance().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putInt(LANGUAGE_SETTING, language);

        if(!edit.commit())
            return;

        TiMessage msg = new TiMessage((byte)1);
        // Header 11 carries the chosen language value.
        msg.addHeader((byte)11,language);
        TiBroadcast.sendRemoteBroadcast(251,msg);
    }

    private static void changeLanguage(int language) {
        Locale currentLanguage = null;
        switch (language) {
            case CHINESE:
                currentLanguage = Locale.CHINA;
                break;
            case ENGLISH:
                currentLanguage = Locale.ENGLISH;
                break;
            // The recursion stops after one step as long as the auto key holds CHINESE or ENGLISH.
            // Those are the only values initDefaultLanguage writes, and the default read here is
            // ENGLISH.
            default:
                // any other value follows the detected system language
                changeLanguage(BrilerixApplication.getInstance().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE).getInt(LANGUAGE_AUTO, ENGLISH));
                return;
        }

        Resources resources = BrilerixApplication.getInstance().getResources();
        Configuration config = resources.getConfiguration();

        // Updates the application's Resources in place, so strings loaded through it afterwards
        // use the new locale.
        config.locale = currentLanguage;
        DisplayMetrics dm = resources.getDisplayMetrics();
        resources.updateConfiguration(config, dm);
    }

    /**
     * Returns the raw stored choice, which may be AUTO; getCurrentLanguage resolves AUTO to the
     * detected language instead.
     */
    public static int getLanguage() {
        return BrilerixApplication.getInstance().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE).getInt(LANGUAGE_SETTING, AUTO);
    }

    public static int getCurrentLanguage() {
        SharedPreferences sharedPreferences = BrilerixApplication.getInstance().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE);

        int language = sharedPreferences.getInt(LANGUAGE_SETTING, AUTO);
        if (language == AUTO)
            language = sharedPreferences.getInt(LANGUAGE_AUTO, ENGLISH);

        return language;
    }

    /**
     * Applies a language to the current process only, without saving or broadcasting it.
     */
    public static void readLanguage(int language) {
        changeLanguage(language);
    }
}
