/*
 * Serves contact lookups from TiContactDb and keeps a shared friend List, which initialize fills
 * and a listener registered for broadcast 1 refreshes. get builds a placeholder contact when the
 * database has none. reload asks the service for fresh user info, then answers from the database
 * or falls back to get.
 */
package com.brilerix.models;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TiContactsMap {
    private static final ConcurrentHashMap<Long, TiContactInfo> UserIdMap;

    /**
     * This list is shared and mutable. It is cleared and refilled in place rather than replaced,
     * so references held elsewhere see each refresh.
     */
    public static final ArrayList<TiContactInfo> List;

    static {
        TiBroadcast.registerBroadcastListener(1, new TiBroadcastListener() {
            @Override
            public void receive(TiMessage message) {
                TiContactsMap.List.clear();

                TiContactsMap.List.addAll(TiContactDb.getFriendList());
            }
        });

        UserIdMap = new ConcurrentHashMap<>();

        List = new ArrayList<>();
    }

    /**
     * userId is unboxed, so null throws NullPointerException; zero or negative ids return null
     * without touching the database.
     */
    public static TiContactInfo get(Long userId) {
        if (userId > 0) {
            TiContactInfo contact = TiContactDb.getContact(userId);
            if (contact == null) {
                // The placeholder is not saved; for id 42 it is named "42".
                contact = new TiContactInfo();
                contact.setUserId(userId);
                contact.contactName = userId + "";
            }
            return contact;
        } else {
            return null;
        }
    }

    public static void initialize() {
        TiContactsMap.List.clear();
        TiContactsMap.List.addAll(TiContactDb.getFriendList());
    }

    public static void reload(final Long userId, final int type, final TiCallback<TiContactInfo> callback) {
        TiRequest contactRequest = new TiRequest(TiRequestMethod.Service);
        contactRequest.setEvent(TiBroadcast.SERVICE_GET_USER_INFO);
        contactRequest.addHeader((byte) 0x07, userId.longValue());
        contactRequest.addHeader((byte) 0x0B, type);

        TiBroadcast broadcast = TiBroadcast.create(contactRequest);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    // The reply names the user in header 0x07. The default of -1 means a missing
                    // header skips the database lookup.
                    long userId = tiResponse.getHeader((byte) 0x07, -1L);
                    if (userId > 0) {
                        TiContactInfo contact = TiContactDb.getContact(userId);
                        if (contact != null) {
                            callback.process(contact);
                            return;
                        }
                    }
                }
                // Here userId is the requested id, because the reply's id is scoped inside the OK
                // block. A non-OK reply or an uncached contact yields get's placeholder, or null.
                callback.process(TiContactsMap.get(userId));
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(TiContactsMap.get(userId));
            }
        });
        broadcast.sendRequest();
    }
}
