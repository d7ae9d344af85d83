/*
 * Sends mail operations as Service requests through TiBroadcast and hands the outcome to a
 * TiCallback when the reply comes. Each method builds a TiRequest with one of the TiBroadcast
 * SERVICE_ event codes and attaches byte-keyed headers, some holding objects serialized with
 * TiObjectConverter.getBytes. It then registers a listener and calls sendRequest last. Only
 * loadMailList inspects response codes, gathering Pending replies into a list. Every other method
 * passes the raw TiResponse through whatever its code, so callers check it themselves. A timeout
 * is always reported as a null callback argument, and no state is kept between calls.
 */
package com.brilerix.network;

import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.List;

public class MailWorker {

    /**
     * Builds the list from a reply spread over several responses: each Pending response becomes
     * one TiMessage, and the final OK hands over all of them. A null count becomes 10, so
     * loadMailList(t, u, null, cb) sends 10 under header 9.
     */
    public static void loadMailList(int type, long userId, Integer count, final TiCallback<ArrayList<TiMessage>> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_LOAD_MAIL_LIST);
        tiRequest.addHeader((byte) 11, type);    //mail list type
        tiRequest.addHeader((byte) 7, userId);
        tiRequest.addHeader((byte) 9, count == null ? 10 : count);   //count

        // Declared outside the listener so entries accumulate across successive Pending callbacks;
        // a new list is made for each call.
        final ArrayList<TiMessage> _msgList = new ArrayList<>();
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.Pending) {
                    // Copies five headers (13, 7, 9, 10, 8) from the Pending response into a new
                    // TiMessage built with byte 1. Any other headers in that response are not
                    // kept.
                    TiMessage message = new TiMessage((byte) 1);
                    message.addHeader(response.getHeader((byte) 13));
                    message.addHeader(response.getHeader((byte) 7));
                    message.addHeader(response.getHeader((byte) 9));
                    message.addHeader(response.getHeader((byte) 10));
                    message.addHeader(response.getHeader((byte) 8));
                    _msgList.add(message);
                } else if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(_msgList);
                } else {
                    // Any code other than Pending or OK discards the gathered messages and
                    // delivers null, the same value a timeout gives.
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Header 13 carries the subject and header 10 one entry per recipient, in list order. Header 9
     * holds the serialized info, and header 12 holds each model. addressTo and infoModels are
     * iterated directly, so both must be non-null; an empty list just adds no headers.
     */
    public static void sendMail(String subject, List<String> addressTo, TiMailInfo info, List<TiSendMailDataModel> infoModels, Long replyId, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_SEND_MAIL);
        tiRequest.addHeader((byte) 13, subject);
        for (String to : addressTo) {
            tiRequest.addHeader((byte) 10, to);
        }
        tiRequest.addHeader((byte) 9, TiObjectConverter.getBytes(info));

        // Null entries in infoModels are skipped rather than serialized, so the count of header 12
        // entries can be smaller than the list size.
        for (TiSendMailDataModel model : infoModels) {
            if (model != null)
                tiRequest.addHeader((byte) 12, TiObjectConverter.getBytes(model));
        }

        // The reply id is sent only when present, so a new message carries no header 11; the Long
        // is unboxed to a long for the header.
        if (replyId != null)
            tiRequest.addHeader((byte) 11, replyId.longValue());


        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Shares the SERVICE_SEND_MAIL event with sendMail but carries only the uuid under header 7,
     * with none of sendMail's headers.
     */
    public static void cancelSendMail(String uuid, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_SEND_MAIL);
        tiRequest.addHeader((byte) 7, uuid);

        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * messageId and fileId are unboxed with longValue, so a null for either throws
     * NullPointerException before any request is built. pathId goes as raw bytes under header 7,
     * the same header cancelDownloadMail uses for it.
     */
    public static void downloadMail(Long messageId, Long fileId, byte[] pathId, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_DOWNLOAD_MAIL);
        tiRequest.addHeader((byte) 9, messageId.longValue());
        tiRequest.addHeader((byte) 7, pathId);
        tiRequest.addHeader((byte) 13, fileId.longValue());
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    public static void cancelDownloadMail(byte[] pathId, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_CANCEL_DOWNLOAD_MAIL);
        tiRequest.addHeader((byte) 7, pathId);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Delegates to restoreMail with toType 0. Because restoreMail adds toType only when type is 2,
     * that 0 reaches the request only for type 2.
     */
    public static void deleteMail(int type, Long mailId, final TiCallback<TiResponse> callback) {
        restoreMail(type, mailId, 0, callback);
    }

    /**
     * Uses the SERVICE_DELETE_MAIL_DRAFT event for both removal and restore, with type under
     * header 11 and the mail id under header 9. mailId is unboxed, so a null mailId throws
     * NullPointerException.
     */
    public static void restoreMail(int type, Long mailId, int toType, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_DELETE_MAIL_DRAFT);
        tiRequest.addHeader((byte) 11, type);
        tiRequest.addHeader((byte) 9, mailId.longValue());
        if (type == 2)//if restore
            tiRequest.addHeader((byte) 7, toType);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    public static void saveDraftMail(TiMailData messageInfo, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_SAVE_DRAFT_MAIL);

        // Each model is serialized under its own header 9, then the list is set to null before
        // messageInfo is serialized under header 10, so that object carries no models of its own.
        // This changes the caller's object: messageInfo.models is null after the call.
        if (messageInfo.models != null && messageInfo.models.size() > 0) {
            for (TiSendMailDataModel model : messageInfo.models) {
                tiRequest.addHeader((byte) 9, TiObjectConverter.getBytes(model));
            }
            messageInfo.models = null;
        }
        tiRequest.addHeader((byte) 10, TiObjectConverter.getBytes(messageInfo));

        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Uses the same headers as a restore in restoreMail (type, id and toType under 11, 9 and 7),
     * but toType is always sent and the event is SERVICE_UPDATE_MAIL_LIST.
     */
    public static void updateMailList(int type, long mailId, int toType, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_UPDATE_MAIL_LIST);
        tiRequest.addHeader((byte) 11, type);
        tiRequest.addHeader((byte) 9, mailId);
        tiRequest.addHeader((byte) 7, toType);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }


    /**
     * Sends the type under header 11 and each mail serialized under its own header 10, in list
     * order; an empty list sends just the type.
     */
    public static void mailBatch(int type, ArrayList<TiMailData> mails, final TiCallback<TiResponse> callback) {
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.setEvent(TiBroadcast.SERVICE_MAIL_BATCH);
        tiRequest.addHeader((byte) 11, type);

        for (TiMailData mail : mails) {
            tiRequest.addHeader((byte) 10, TiObjectConverter.getBytes(mail));
        }

        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                callback.process(response);
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }
}
