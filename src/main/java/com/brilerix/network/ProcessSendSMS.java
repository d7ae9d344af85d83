/*
 * Requests an SMS login code in two HTTP steps. processGetKey fetches a challenge string for a
 * user, and SendSMS hashes that challenge into a signed key and asks the server to send the
 * message. SendSMS starts its own thread, while processGetKey runs on the calling thread and
 * delivers its result synchronously, so the chain and both callbacks run on one background thread.
 */
package com.brilerix.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiUtil;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiOkHttpClient;

import java.io.IOException;

public class ProcessSendSMS {
    /**
     * Gets the success flag, the key sent to the server and the wait value; failures pass -1 with
     * an empty or null key.
     */
    public interface SendSMSCallback {
        void callback(boolean success, final String key, int second);
    }

    public static void SendSMS(final String mobileNo, final SendSMSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processGetKey(mobileNo, new TiCallback<String>() {
                    @Override
                    public void process(String challengeStr) {
                        // Only null is rejected; an empty challenge still goes on to the SMS
                        // request.
                        if (challengeStr == null) {
                            callback.callback(false, null, -1);
                            return;
                        }
                        final OkHttpClient okHttpClient = TiOkHttpClient.getOkHttpClient();
                        Consts.setSslSocketFactory(okHttpClient);
                        String userKey = challengeStr + mobileNo + Consts.REGISTER_DOMAIN;
                        userKey = TiHelperHex.getHexString(TiHelperDigest.md5(TiUtil.getBytes(userKey)));
                        // The final key is 'mobile@domain:' followed by hex(md5(challenge + mobile
                        // + domain)), the same form checkPassword builds.
                        userKey = mobileNo + "@" + Consts.REGISTER_DOMAIN + ":" + userKey;
                        Request request = new Request.Builder().url(Consts.REGISTER_SMS_URL + "key=" + userKey).build();

                        try {
                            Response response = okHttpClient.newCall(request).execute();
                            if (response.isSuccessful()) {
                                TiMessage message = TiMessageParser.parse(TiHelperHex.getBytes(response.body().string()));
                                // header 9 holds the wait time; default when absent
                                int second = 6;
                                if (message.getHeader((byte) 9) != null) {
                                    second = message.getHeader((byte) 9).getInt();
                                }
                                // isSuccessful() is always true in this branch.
                                callback.callback(response.isSuccessful(), userKey, second);
                            } else {
                                // A non-2xx status yields an empty key, while an exception below
                                // yields null, so callers can tell the two apart.
                                callback.callback(false, "", -1);
                            }
                            response.body().close();
                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                            callback.callback(false, null, -1);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks the calling thread for the request and then passes the raw body text as the
     * challenge, or null on a non-2xx status or any exception.
     */
    public static void processGetKey(final String userName, final TiCallback<String> callback) {
        final OkHttpClient okHttpClient = TiOkHttpClient.getOkHttpClient();
        Consts.setSslSocketFactory(okHttpClient);
        Request request = new Request.Builder().url(Consts.REGISTER_GET_KEY_URL + "id=" + userName + "&domain=" + Consts.REGISTER_DOMAIN).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                callback.process(response.body().string());
            } else {
                callback.process(null);
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
            callback.process(null);
        }
    }
}
