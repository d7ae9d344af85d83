/*
 * Checks Android runtime permissions and requests the missing ones. The caller names a permission
 * by an index into permission_code_list, using the PERMISSION_* constants, or passes an array of
 * permission names. When everything is already granted, the callback runs synchronously. Otherwise
 * a request is started, and the callback is not run for that call.
 */
package com.brilerix.im.util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

/**
 * Ti 权限管理工具类
 */
public class TiPermissionManager
{
    private int permissionCode;

    /**
     * Each constant is an index into permission_code_list and must match its order; CALL_PHONE at
     * index 5 has no constant.
     */
    public static final int PERMISSION_CAMERA = 0;
    public static final int PERMISSION_RECORD_AUDIO = 1;
    public static final int PERMISSION_READ_CONTACTS = 2;
    public static final int PERMISSION_LOCATION = 3;
    public static final int PERMISSION_WRITE_EXTERNAL = 4;
    /**
     * 权限列表
     */
    private static final String[] permission_code_list = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
    };

    /**
     * 权限检查
     * 如果无权限自动申请
     * @param activity 调用权限检查的Activity
     * @param code 权限列表下标 TiPermissionManager.PERMISSION_*
     * @param requestCode 请求编号 再onRequestPermissionsResult方法中识别
     * @param callback 检查成功的回调函数
     */
    public static void checkPermission(Activity activity, int code, int requestCode, PermissionCallback callback)
    {
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException.
        String name = permission_code_list[code];
        if(PermissionChecker.checkSelfPermission(activity, name) == PermissionChecker.PERMISSION_GRANTED) {
            callback.callback();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{name}, requestCode);
        }
    }

    public static void checkPermission(Activity activity, String[] codes, int requestCode, PermissionCallback callback)
    {
        boolean allow= true;
        // An empty array leaves allow true, so the callback runs at once.
        for (String code : codes) {
            int result =  PermissionChecker.checkSelfPermission(activity, code);
            if(result != PermissionChecker.PERMISSION_GRANTED){
                // At the first missing permission, requests the whole array, granted names
                // included, then stops checking.
                ActivityCompat.requestPermissions(activity, codes, requestCode);
                allow = false;
                break;
            }
        }
        if (allow){
            callback.callback();
        }
    }

    public static String getPermissionString(int index)
    {
        return permission_code_list[index];
    }

    /**
     * 权限检查成功的回调函数
     */
    public interface PermissionCallback {
        void callback();
    }
}
