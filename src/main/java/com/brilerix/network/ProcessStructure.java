/*
 * Fetches the entries of one structure over the TiBroadcast service channel and collects them into
 * two lists. The request carries the structure id in header 7. Any number of Pending responses
 * follow, and each of their headers is converted into a structure entry (type 10) or a contact
 * (type 7). An OK response then hands both lists to the callback. The lists belong to a single
 * call and are filled by the event handler.
 */
package com.brilerix.network;

import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.models.TiStructureInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.TiDoubleCallback;

import java.util.ArrayList;

public class ProcessStructure {
    /**
     * The callback fires only on an OK response; a timeout or any other response code leaves it
     * uncalled.
     */
    public static void getStructure(final int sturctureId, final TiDoubleCallback<ArrayList<TiStructureInfo>,ArrayList<TiContactInfo>> callback)
    {
        final ArrayList<TiStructureInfo> structureInfoArrayList = new ArrayList<>();
        final ArrayList<TiContactInfo> contactInfoArrayList = new ArrayList<>();
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // Header type 7 carries the requested id in the request, while in replies the same type
        // marks a contact record.
        request.addHeader((byte) 7,sturctureId);
        request.setEvent(TiBroadcast.SERVICE_GET_STRUCTURE_LIST);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // -13 delivers a batch of entries, -16 marks the end of the transfer
                if(tiResponse.getResponseCode() == TiResponseCode.Pending)
                {
                    for (TiHeader header : tiResponse.getHeaders())
                    {
                        // Headers of any other type are ignored.
                        if(header.getType() == 10)
                        {
                            TiStructureInfo tiStructureInfo = TiObjectConverter.getObject(TiStructureInfo.class,header.getValue());
                            structureInfoArrayList.add(tiStructureInfo);
                        }else if(header.getType() == 7)
                        {
                            TiContactInfo tiContactInfo = TiObjectConverter.getObject(TiContactInfo.class,header.getValue());
                            contactInfoArrayList.add(tiContactInfo);
                        }
                    }
                }else if(tiResponse.getResponseCode() == TiResponseCode.OK)
                {
                    // Passes the same list objects that were filled above, not copies.
                    callback.process(structureInfoArrayList,contactInfoArrayList);
                }
            }

            // Left empty, so on timeout the caller is not notified and the entries gathered so far
            // are dropped.
            @Override
            public void timeOut(TiBroadcast tiBroadcast) {

            }
        });
        broadcast.sendRequest();
    }
}
