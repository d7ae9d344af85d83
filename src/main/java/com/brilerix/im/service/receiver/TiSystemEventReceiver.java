/*
 * Starts the application's service whenever any broadcast reaches this receiver, whatever its
 * action; a static instance is exposed for registration.
 */
package com.brilerix.im.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilerix.application.BrilerixApplication;

/**
 * 捕获系统事件的广播接收器
 */

public class TiSystemEventReceiver extends BroadcastReceiver {

    public static final TiSystemEventReceiver instance = new TiSystemEventReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        BrilerixApplication.getInstance().startService();
    }

}
