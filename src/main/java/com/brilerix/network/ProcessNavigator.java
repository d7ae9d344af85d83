/*
 * Loads and refreshes a navigator configuration that supplies the host and URL prefixes held in
 * Consts. Stored data is read from TiNavigatorDb and applied with setConsts. When it has expired,
 * processNavigator fetches a fresh copy over HTTP on a background thread, then applies it, stores
 * it and fires a remote broadcast.
 */
package com.brilerix.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.brilerix.im.db.TiNavigatorDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiOkHttpClient;

public class ProcessNavigator {

    /**
     * Applies the stored configuration right away, then refreshes in the background only if it has
     * expired, ignoring the refresh result. With nothing stored, it neither applies nor fetches
     * anything.
     */
    public static void process() {
        TiNavigatorModel navigatorModel = TiNavigatorDb.getNavigator();
        if (navigatorModel != null) {
            setConsts(navigatorModel);
            if (navigatorModel.expireTime < System.currentTimeMillis()) {
                processNavigator(new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean object) {
                    }
                });
            }
        }
    }

    /**
     * Applies the stored values without checking expiry or fetching.
     */
    public static void readNavigator() {
        TiNavigatorModel navigatorModel = TiNavigatorDb.getNavigator();
        if (navigatorModel != null) {
            setConsts(navigatorModel);
        }
    }

    /**
     * Runs on a new thread, so the callback fires on that thread rather than the caller's. The
     * body is a hex string that is turned into bytes and then into a TiNavigatorModel.
     */
    public static void processNavigator(final TiCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = TiOkHttpClient.getOkHttpClient();
                Consts.setSslSocketFactory(client);
                Request request = new Request.Builder()
                        .url(Consts.NAVIGATOR_URL())
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        TiNavigatorModel navigatorModel = TiObjectConverter.getObject(TiNavigatorModel.class, TiHelperHex.getBytes(response.body().string()));
                        // EXPIRE is multiplied by 1000 to add milliseconds, so it counts seconds:
                        // an EXPIRE of 3600 sets expireTime one hour after now.
                        navigatorModel.expireTime = (System.currentTimeMillis() + (navigatorModel.EXPIRE * 1000));
                        // Copies the current REGISTER_DOMAIN into the model, so setConsts writes
                        // the same domain back and the stored copy keeps it.
                        navigatorModel.URL_DOMAIN = Consts.REGISTER_DOMAIN;
                        setConsts(navigatorModel);
                        TiNavigatorDb.insertNavigator(navigatorModel, true);
                        callback.process(true);
                        TiBroadcast.sendRemoteBroadcast(252, null);
                    } else if (response.code() == 404) {
                        callback.process(false);
                    } else {
                        callback.process(false);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.process(false);
                }
            }
        }).start();
    }

    /**
     * Each URL is a prefix plus a fixed path. With URL_PREFIX_FILE set to P, PREFIX_FILE_URL
     * becomes P followed by file?i= and PREFIX_THUMB_URL becomes P followed by thumb?i=.
     */
    public static void setConsts(TiNavigatorModel navigatorModel){
        Consts.IM_HOST_AND_PORT = navigatorModel.IMHOST;
        Consts.PREFIX_FILE_URL = navigatorModel.URL_PREFIX_FILE + "file?i=";
        Consts.FILE_PREVIEW_BASE_URL = navigatorModel.URL_PREFIX_FILE + "file/";
        Consts.PREFIX_THUMB_URL = navigatorModel.URL_PREFIX_FILE + "thumb?i=";
        Consts.PREFIX_EMOTION_GIF_URL = navigatorModel.URL_PREFIX_FILE + "file?e=";
        Consts.REGISTER_GET_KEY_URL = navigatorModel.URL_PREFIX_SYSTEM + "key?";
        Consts.REGISTER_CHECK_PWD = navigatorModel.URL_PREFIX_SYSTEM + "pwd?";
        Consts.REGISTER_SMS_URL = navigatorModel.URL_PREFIX_SYSTEM + "sms?";
        Consts.REGISTER_URL = navigatorModel.URL_PREFIX_SYSTEM + "reg?";
        Consts.REGISTER_SET_PWD = navigatorModel.URL_PREFIX_SYSTEM + "set?";
        Consts.REGISTER_DOMAIN = navigatorModel.URL_DOMAIN;
    }
}
