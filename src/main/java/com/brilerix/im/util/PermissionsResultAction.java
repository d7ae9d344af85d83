package com.brilerix.im.util;

import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Answer of one PermissionsManager request: onGranted once every asked permission is granted, or
 * onDenied with the first one refused. Only one of the two is called.
 */
public abstract class PermissionsResultAction {

    private final Set<String> _pending = Collections.synchronizedSet(new HashSet<String>());

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    void setPending(Set<String> permissions) {
        _pending.clear();
        _pending.addAll(permissions);
    }

    /**
     * Returns true when this action has been answered and is finished.
     */
    synchronized boolean onResult(String permission, int result) {
        if (!_pending.remove(permission)) return false;
        if (result != PackageManager.PERMISSION_GRANTED) {
            _pending.clear();
            onDenied(permission);
            return true;
        }
        if (_pending.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
