/*
 * Sends a file as a chat message to a user or a group through TiBroadcast, either as an already
 * described cloud file or as a local path. Both methods build the same request: Message or
 * GroupMessage chosen by isGroup, the target id in header 2, a fresh random key from
 * TiHelperDigest in header 7 and the value 2 in header 11. They differ only in the last header.
 * They share one static event whose callbacks are empty, so responses and timeouts are ignored and
 * callers get no result.
 */
package com.brilerix.utils;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

public class SendFileMessageUtils {
  private static TiBroadcastEvent event = new TiBroadcastEvent(){

    @Override
    public void responseReceived(TiBroadcast broadcast, TiResponse response) {

    }

    @Override
    public void timeOut(TiBroadcast broadcast) {

    }
  };
    public static void sendFileInfo(long toId,boolean isGroup,TiCloudFileInfo cf){
        TiRequest req = new TiRequest(isGroup
                                              ?
                                       TiRequestMethod.GroupMessage
                                              :
                                       TiRequestMethod.Message);

        req.addHeader((byte)2,toId);
        req.addHeader((byte)7,TiHelperDigest.getRandomKey());
        req.addHeader((byte)11,2);
        // The cloud file object itself is attached under key 13.
        req.addHeader(cf,(byte)13);

        TiBroadcast bc=TiBroadcast.create(req);
        bc.setEvent(event);

        bc.sendRequest();
    }

    public static void sendLocalFile(long toId,boolean isGroup,String localFilePath){
        TiRequest req = new TiRequest(isGroup
                                              ?
                                       TiRequestMethod.GroupMessage
                                              :
                                       TiRequestMethod.Message);

        req.addHeader((byte)2,toId);
        req.addHeader((byte)7,TiHelperDigest.getRandomKey());
        req.addHeader((byte)11,2);
        // Here the local path string goes in header 12, instead of a file object in 13.
        req.addHeader((byte)12,localFilePath);

        TiBroadcast bc=TiBroadcast.create(req);
        bc.setEvent(event);

        bc.sendRequest();
    }

}
