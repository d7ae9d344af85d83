/*
 * Holds the logged-in user's record as one process-wide instance whose annotated fields are
 * serialized by id. setInstance, reload and logoff replace that instance, and saveInstance writes
 * it through TiLoginInfoDb and then sends remote broadcast 254. initStep and mark are bit sets:
 * initStep keeps bit n for each step n done, and mark keeps flag masks such as the notification
 * options.
 */
package com.brilerix.im.model;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class LoginInfo {

    @TiFieldAnnotation(id = 1)
    public long userId;
    @TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.Object, id = 2)
    public TiContactInfo userInfo;
    @TiFieldAnnotation(id = 3)
    public byte[] token;
    @TiFieldAnnotation(id = 4)
    public byte[] password;
    @TiFieldAnnotation(id = 5)
    public int initStep;
    @TiFieldAnnotation(id = 6)
    public long mobileNo;
    @TiFieldAnnotation(id = 7)
    public long mark;

    public static final int clientCapability = 1;
    public static final int STEP_USER_INFO_UPDATED = 0;
    public static final int STEP_FRIENDS_UPDATED = 1;

    public static final int REMINDER_MAIN_NEW_CONTACT = 1;
    public static final int REMINDER_MAIN_SOCIAL_NOTIFY = 1 << 1;
    public static final int DISABLE_SYSTEM_NOTIFICATION = 1 << 2;
    public static final int DISABLE_SYSTEM_NOTIFICATION_SOUND = 1 << 3;
    public static final int DISABLE_SYSTEM_NOTIFICATION_VIRBATE = 1 << 4;
    public static final int TURN_ON_SPEAKER = 1 << 5;

    /**
     * Null until setInstance or reload fills it; getInstance reads it without taking the lock.
     */
    private static LoginInfo _instance;
    public String doMain;
    public String fileUrl;

    public static LoginInfo getInstance() {
        return _instance;
    }

    public static synchronized void setInstance(LoginInfo newInstance) {
        // A null instance or one without userInfo is ignored and the current instance stays.
        if (newInstance == null || newInstance.userInfo == null) return;
        newInstance.setInitStep(STEP_USER_INFO_UPDATED);
        _instance = newInstance;
    }

    public static synchronized void saveInstance() {
        TiLoginInfoDb.saveInstance(BrilerixApplication.getInstance(), _instance);
        TiBroadcast.sendRemoteBroadcast(254, null);
    }

    public static synchronized void reload() {
        _instance = TiLoginInfoDb.getInstance(BrilerixApplication.getInstance());
    }

    public boolean isInit(int initFlag) {
        // The shift binds before &. Example: initStep 3 (binary 11), isInit(1) tests 2 & 3 = 2, so
        // true.
        return (1 << initFlag & initStep) > 0;
    }

    public synchronized void setInitStep(int step) {
        this.initStep |= (1 << step);
    }

    public boolean checkMark(long markFlag) {
        // markFlag is a mask; true when any of its bits is set in mark.
        return (mark & markFlag) > 0;
    }

    public synchronized void setMark(long markFlag, boolean enable) {
        if (enable) {
            mark |= markFlag;
        } else {
            // Clears only the bits in markFlag and keeps the rest.
            mark &= ~markFlag;
        }
    }

    /**
     * Bit 1 means sound and bit 2 vibrate, each unless disabled in mark; bit 4 is always set.
     * Example: only sound disabled gives 2 | 4 = 6.
     */
    public int getNotificationParams() {
        int params = 0;
        if (!checkMark(DISABLE_SYSTEM_NOTIFICATION_SOUND)) {
            params |= 1;
        }
        if (!checkMark(DISABLE_SYSTEM_NOTIFICATION_VIRBATE)) {
            params |= 2;
        }

        params |= 4;
        return params;
    }

    /**
     * Needs a current instance. Steps run in order: reset initStep, save it, call logoffInstance
     * with it, then clear the reference.
     */
    public static synchronized void logoff() {
        _instance.initStep = 0;
        saveInstance();
        TiLoginInfoDb.logoffInstance(BrilerixApplication.getInstance(), _instance);
        _instance = null;
    }
}
