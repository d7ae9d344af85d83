/*
 * Clamps the unread count and sends it to the launcher in two ways, a broadcast and a
 * content-provider call, both naming the app's launch activity so the launcher knows which icon to
 * badge.
 */
package com.brilerix.im.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows the unread count on the launcher icon. Launchers that support badges listen either to the
 * BADGE_COUNT_UPDATE broadcast (Samsung, LG and others) or to Huawei's badge provider; a launcher
 * with neither ignores the count.
 */
public class BadgeUtil {

    private static final String TAG = BadgeUtil.class.getSimpleName();

    public static void setBadgeCount(Context context, int count) {
        if (context == null) return;
        ComponentName launcher = getLauncherComponent(context);
        // Without a launch intent there is no icon to badge, so nothing is sent.
        if (launcher == null) return;
        // Keeps the count within 0 to 99: 150 becomes 99 and -3 becomes 0.
        count = Math.max(0, Math.min(count, 99));

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);

        // The provider call fails on launchers without that provider; the exception is caught so
        // the broadcast above still counts.
        try {
            Bundle extra = new Bundle();
            extra.putString("package", launcher.getPackageName());
            extra.putString("class", launcher.getClassName());
            extra.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            Log.d(TAG, "no huawei badge provider: " + e.getMessage());
        }
    }

    public static void resetBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }

    /**
     * Returns null when the package has no launchable activity.
     */
    private static ComponentName getLauncherComponent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }
}
