/*
 * Describes one group member and resolves display values through the attached contact info when
 * the member's own values are missing.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiGroupMember {
    @TiFieldAnnotation(id = 1)
    public long userId;
    @TiFieldAnnotation(id = 2)
    public int level;
    @TiFieldAnnotation(id = 3)
    public String nickName;
    @TiFieldAnnotation(id = 4)
    public long dateTime;
    @TiFieldAnnotation(id = 5, fieldtype = TiFieldAnnotation.TiFieldType.Object)
    public TiContactInfo contactInfo;

    public String getNickName() {
        // Order is member nickname, then the contact's getName, then the user id as text.
        if (nickName != null && nickName.length() > 0) {
            return nickName;
        } else if (contactInfo != null) {
            return contactInfo.getName();
        }
        return String.valueOf(userId);
    }

    public String getPicUrl() {
        // Without contact info the picture URL is empty.
        if (contactInfo != null) {
            return contactInfo.getPicUrl();
        }
        return "";
    }

}
