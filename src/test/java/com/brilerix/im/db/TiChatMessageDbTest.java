/*
 * Tests TiChatMessageDb on a Robolectric database for logged-in user 1001 and peer 2002. The cases
 * are: a sent message's stored fields and its chat-list entry, an unfinished send that is reopened
 * and then sent again, and the unread count of a received message after it is deleted. Every row
 * is built by text() with the same 16-byte message id, so a second insert with that id meets the
 * first row. Each test saves a login and installs it before it runs, and closes the app's
 * databases after.
 */
package com.brilerix.im.db;

import android.content.ComponentName;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.service.AssistService;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TiChatMessageDbTest {
    private static final long PEER = 2002L;
    /**
     * The stored row keeps this id as its hex string, which is how the tests compare it.
     */
    private final byte[] messageId = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    @Before
    public void login() {
        // saveLogin only writes the login row, so the returned LoginInfo is installed here for the
        // database code to use.
        LoginInfo.setInstance(TestLogin.saveLogin(1001L));
    }

    @After
    public void close() {
        BrilerixApplication.getInstance().closeDb();
    }

    private TiRequest text(String body) {
        TiRequest message = new TiRequest(TiRequestMethod.Message);
        message.addHeader((byte) 2, PEER);
        message.addHeader((byte) 7, messageId);
        message.setBody(body);
        return message;
    }

    @Test
    public void storedMessageComesBackAndLeadsTheChatList() {
        // insertSent with a last argument of 5 gives a row with id 5 and status 2. Because the
        // message is outgoing, its chat-list entry has unread 0.
        TiChatMessageDb.insertSent(PEER, 0, 0, messageId, text("hello"), 1700000000000L, 5);

        ArrayList<TiChatMessage> messages = TiChatMessageDb.readMessage(PEER, Long.MAX_VALUE);
        assertEquals(1, messages.size());
        TiChatMessage stored = messages.get(0);
        assertEquals("hello", stored.message.getBody().getString());
        assertEquals(TiHelperHex.getHexString(messageId), stored.messageId);
        assertEquals(2, stored.status);
        assertEquals(5L, stored.id);
        assertEquals(1700000000000L, stored.dateTime);

        ArrayList<TiChatListModel> list = TiChatListDb.getChatList();
        assertEquals(1, list.size());
        assertEquals(PEER, list.get(0).sessionId.longValue());
        assertEquals("hello", list.get(0).message.getBody().getString());
        assertEquals(1700000000000L, list.get(0).dateTime.longValue());
        assertEquals(0, list.get(0).unread.intValue());
    }

    @Test
    public void unfinishedSendIsMarkedFailedOnReopenAndResentIdUpdatesTheRow() {
        // insertSend leaves the send unfinished. After dispose, reading again finds status 3, and
        // the test name calls that marked failed.
        TiChatMessageDb.insertSend(PEER, 0, 0, messageId, text("first"), 1700000000000L, 5);
        TiChatMessageDb.dispose();
        assertEquals(3, TiChatMessageDb.readMessage(PEER, Long.MAX_VALUE).get(0).status);

        // Uses the same message id with new text and a new id, 6. The read still returns one row,
        // now with status 2 and body "again", so the insert updated the existing row.
        TiChatMessageDb.insertSent(PEER, 0, 0, messageId, text("again"), 1700000001000L, 6);
        ArrayList<TiChatMessage> messages = TiChatMessageDb.readMessage(PEER, Long.MAX_VALUE);
        assertEquals(1, messages.size());
        assertEquals(2, messages.get(0).status);
        assertEquals("again", messages.get(0).message.getBody().getString());
    }

    @Test
    public void deletingAMessageLeavesTheUnreadCountAlone() {
        // The messenger service runs with no chat open, so a received message counts as unread once.
        BrilerixApplication app = BrilerixApplication.getInstance();
        // Binds AssistService for the messenger service before that service is created, the same
        // setup the messenger service test uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AssistService.class),
                Robolectric.buildService(AssistService.class).create().get().onBind(null));
        Robolectric.buildService(TiMessengerService.class).create();
        TiChatMessageDb.insertRecv(PEER, 0, 0, messageId, text("hello"), 1700000000000L, 5);
        assertEquals(1, TiChatListDb.getChatListModel(PEER, false).unread.intValue());

        // Deleting it brings nothing new, so the chat list still shows one unread.
        TiChatMessageDb.delete(PEER, 0L, TiHelperHex.getHexString(messageId));
        assertEquals(1, TiChatListDb.getChatListModel(PEER, false).unread.intValue());
    }
}
