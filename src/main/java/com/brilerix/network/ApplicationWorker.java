/*
 * Requests the application list for a user as a Service TiRequest sent through a TiBroadcast and
 * hands the raw response to the callback.
 */
package com.brilerix.network;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;

public class ApplicationWorker {

    public static void loadApplicationList(Long userId, final TiCallback<TiResponse> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_APPLICATION_LIST);
        // userId is unboxed here, so it must be non-null.
        request.addHeader((byte) 0x09, userId.longValue());

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Every response is passed on unfiltered, whatever its code.
                callback.process(tiResponse);
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                // A timeout gives null, so callers must null-check before reading the response.
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }
}
