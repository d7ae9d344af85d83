/*
 * Shared debounce that rejects a second click on the same view within one second.
 */
package com.brilerix.utils;

import android.view.View;

/**
 * 防止双击
 */
public class ClickUtils {
    private long _lastClickTime;
    private View _v;
    private ClickUtils() {
    }
    public static ClickUtils _instance;

    public static ClickUtils getInstance() {
        if (_instance == null) {
            _instance = new ClickUtils();
        }
        return _instance;
    }

    /**
     * Returns false only for the same view clicked again under 1000 ms after its last accepted
     * click; rejected clicks leave the time unchanged, and a different view is always accepted and
     * becomes the one tracked.
     */
    public boolean click(View v) {
        long currentTime = System.currentTimeMillis();
        if (_v != null && v == _v) {
            if (currentTime - _lastClickTime < 1000){
                return false;
            }
        }
        _v = v;
        _lastClickTime = currentTime;
        return true;

    }
}
