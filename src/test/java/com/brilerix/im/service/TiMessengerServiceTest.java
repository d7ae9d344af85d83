/*
 * Sends a chat-list update from the screen side through TiBroadcast to a running
 * TiMessengerService, then checks the answer and the stored row. A login row is saved without
 * setting LoginInfo, and creating the service (with AssistService bound) must restore user 1002.
 * The peer's row is stored before its isTop flag is set, and the flag then travels serialized in
 * header 10. The main looper is idled until a callback sets code, so a value of OK together with
 * isTop 1 in the database shows the service applied the change.
 */
package com.brilerix.im.service;

import android.content.ComponentName;
import android.os.Looper;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TestLogin;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TiMessengerServiceTest {
    private static final long PEER = 3003L;

    @Test
    public void screenRequestIsProcessedByTheServiceAndAnswered() {
        // The service process starts without a LoginInfo and restores it from the database.
        TestLogin.saveLogin(1002L);
        BrilerixApplication app = BrilerixApplication.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AssistService.class),
                Robolectric.buildService(AssistService.class).create().get().onBind(null));
        Robolectric.buildService(TiMessengerService.class).create();
        assertEquals(1002L, LoginInfo.getInstance().userId);

        // The row is written with sourceId and unread at 0 and before isTop is set to 1, so only
        // the service's handling of the request can store that 1.
        TiChatListModel model = TiChatListModel.get(PEER, false);
        model.sourceId = 0;
        model.unread = 0;
        TiChatListDb.update(model);

        // The screen side of the bridge, as BrilerixApplication sets it up.
        TiBroadcast.initialize(app, 3, 24, false);
        model.isTop = 1;
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.addHeader((byte) 10, TiObjectConverter.getBytes(model));
        request.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
        // Zero means no answer yet. responseReceived stores the response code, and timeOut stores
        // 1, so either callback ends the wait loop.
        final AtomicInteger code = new AtomicInteger(0);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                code.set(response.getResponseCode());
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                code.set(1);
            }
        });
        broadcast.sendRequest();

        // Runs at most 3000 rounds, each idling the main looper so posted callbacks run and then
        // sleeping 10 ms, for about 30 s in all.
        for (int i = 0; i < 3000 && code.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(TiResponseCode.OK, code.get());
        assertEquals(1, TiChatListDb.getChatListModel(PEER, false).isTop.intValue());
    }
}
