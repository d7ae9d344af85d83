/*
 * Applies one batch operation to locally stored mails without contacting the server or checking
 * login. The kind of operation comes from header 11, and the mails come from every header 10, each
 * converted to a TiMailData.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.List;

public class TiProcessMailBatch implements TiBroadcastProcessEvent {

    @Override
    public void process(TiBroadcast broadcast) {
        // Header 11 must be present, since its value is read directly.
        int batchType = broadcast.getRequest().getHeader((byte) 11).getInt();
        List<TiHeader> listHeader = broadcast.getRequest().getHeaders((byte) 10);
        ArrayList<TiMailData> listObject = new ArrayList<>();
        for(TiHeader h : listHeader){
            TiMailData mail = TiObjectConverter.getObject(TiMailData.class, h.getValue());
            listObject.add(mail);
        }
        // 1: move to trash, 2: delete, 3: restore, 4: update unread state
        switch (batchType){
            case 1:
                TiMailListDb.batchDeleteToTrash(listObject);
                break;
            case 2:
                TiMailListDb.batchDelete(listObject);
                break;
            case 3:
                TiMailListDb.batchRestoreMail(listObject);
                break;
            case 4:
                TiMailListDb.batchUpdateUnRead(listObject);
                break;
        }
        // OK is sent for every batch type, including values outside 1 to 4 that change nothing,
        // and for an empty mail list.
        broadcast.sendResponse(TiResponseCode.OK);
    }
}
