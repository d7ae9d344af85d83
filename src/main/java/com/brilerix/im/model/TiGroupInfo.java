/*
 * Holds a group record whose settings field is a bit set, REJECT_PUSH in bit 1 and REJECT_RECV in
 * bit 2, read and changed through the paired accessors.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.utils.Consts;

public class TiGroupInfo {

    @TiFieldAnnotation(id = 1)
    public long id;
    @TiFieldAnnotation(id = 2)
    public String name;
    @TiFieldAnnotation(id = 3)
    public String picUrl;
    @TiFieldAnnotation(id = 4)
    public String desc;
    @TiFieldAnnotation(id = 5)
    public long datetime;
    @TiFieldAnnotation(id = 6)
    public int settings;
    public final static int REJECT_PUSH = 1;
    public final static int REJECT_RECV = 2;
    public final static int ADMIN = 1;
    public boolean isNull = false;

    public TiGroupInfo() {

    }

    public boolean isRejectRECV() {
        return (settings & REJECT_RECV) > 0;
    }

    public boolean isRejectPUSH() {
        return (settings & REJECT_PUSH) > 0;
    }

    public void setRejectRECV(boolean enable) {
        // Changes only the REJECT_RECV bit. Example: settings 3 with setRejectRECV(false) becomes
        // 1.
        if (enable)
            settings |= REJECT_RECV;
        else
            settings &= ~REJECT_RECV;
    }

    public void setRejectPUSH(boolean enable) {
        if (enable)
            settings |= REJECT_PUSH;
        else
            settings &= ~REJECT_PUSH;
    }

    public String getAvatar() {
        if (this.picUrl != null && this.picUrl.length() > 0) {
            return Consts.PREFIX_FILE_URL + this.picUrl;
        }
        return "";
    }

    public String getName() {
        // A null name is replaced and stored, e.g. id 42 gives "group:42"; an empty name is
        // returned as is.
        if (name == null) name = "group:" + id;
        return name;
    }
}
