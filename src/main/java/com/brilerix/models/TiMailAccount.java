package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * Local settings of one mail address, stored as hex in the user's SharedPreferences.
 */
public class TiMailAccount {
    @TiFieldAnnotation(id = 1)
    public String nickName;
    @TiFieldAnnotation(id = 2)
    public String signature;
}
