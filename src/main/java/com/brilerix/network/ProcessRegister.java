/*
 * Runs three account operations against the registration server over HTTP: logging in with an SMS
 * code, checking or logging in with a password, and setting a new password. Each method starts a
 * new background thread and reports through its callback on that thread. The two login paths
 * decode the same reply: a hex string parsed into a TiMessage, whose body becomes the contact info
 * and whose header 12 yields the token and password bytes. checkPassword first fetches a challenge
 * through ProcessSendSMS.processGetKey and folds it into the hashed credentials.
 */
package com.brilerix.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiUtil;
import com.brilerix.utils.Consts;
import com.brilerix.utils.PasswordAlreadySettedSP;
import com.brilerix.utils.TiOkHttpClient;

import java.nio.ByteBuffer;

public class ProcessRegister {

    /**
     * Receives a filled LoginInfo with a null message on success, or a null LoginInfo with an
     * optional error message on failure.
     */
    public interface RegisterCallback {
        void callback(LoginInfo loginInfo, String errorMessage);
    }

    /**
     * Appends key and code unencoded to REGISTER_URL, so that URL must already end where a query
     * parameter can start.
     */
    public static void loginWithSMSCode(String mobileNo, String smsCode, String key,
                                        RegisterCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = TiOkHttpClient.getOkHttpClient();
                Consts.setSslSocketFactory(okHttpClient);
                Request request = new Request.Builder().url(Consts.REGISTER_URL + "key=" + key + "&code=" + smsCode).build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // The reply body is hex text, so it is turned back into bytes before
                        // parsing.
                        TiMessage tiMessage = TiMessageParser.parse(TiHelperHex.getBytes(response.body().string()));
                        TiContactInfo contactInfo = TiObjectConverter.getObject(TiContactInfo.class, tiMessage.getBody().getValue());
                        // header 12 carries the 16-byte token followed by the 16-byte password
                        ByteBuffer byteBuffer = ByteBuffer.wrap(tiMessage.getHeader((byte) 12).getValue());
                        byte[] token = new byte[16];
                        byte[] password = new byte[16];
                        // A missing header 12 or one shorter than 32 bytes throws here, and the
                        // catch below reports a plain failure.
                        byteBuffer.get(token, 0, 16);
                        byteBuffer.get(password, 0, 16);
                        LoginInfo info = new LoginInfo();
                        info.userId = contactInfo.userId;
                        // A mobile number that is not numeric throws NumberFormatException, which
                        // is also reported as a plain failure.
                        info.mobileNo = Long.valueOf(mobileNo);
                        info.userInfo = contactInfo;
                        info.token = token;
                        info.password = password;
                        // Stores a false password state before notifying, so code run from the
                        // callback already sees it.
                        PasswordAlreadySettedSP.savePwdState(false);
                        callback.callback(info, null);
                    } else {
                        // Only status 500 carries a fixed message; every other failure passes a
                        // null message.
                        if (response.code() == 500) {
                            callback.callback(null, "验证码已失效");
                        } else {
                            callback.callback(null, null);
                        }
                    }
                    // Closes the body on both branches; on success string() has already read it.
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback(null, null);
                }
            }
        }).start();
    }

    /**
     * With checkOnly set, the callback receives the existing LoginInfo singleton without parsing
     * the reply; otherwise a fresh LoginInfo is decoded as in loginWithSMSCode.
     */
    public static void checkPassword(final String mobile, final String passwordText, final boolean checkOnly, final RegisterCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // processGetKey blocks and calls back on this same thread, so the whole exchange
                // and the final callback run here.
                ProcessSendSMS.processGetKey(mobile, new TiCallback<String>() {
                    @Override
                    public void process(String key) {
                        // A null or empty challenge ends the attempt as a plain failure without
                        // calling the check endpoint.
                        if (null == key || key.length() <= 0) {
                            callback.callback(null, null);
                            return;
                        }
                        // Builds 'mobile@domain:' plus hex(md5(challenge + mobile + domain)); for
                        // mobile 138, challenge k and domain D the digest input is 'k138D'.
                        String userKey = mobile + "@" + Consts.REGISTER_DOMAIN;
                        String passwd = key + mobile + Consts.REGISTER_DOMAIN;
                        passwd = TiHelperHex.getHexString(TiHelperDigest.md5(TiUtil.getBytes(passwd)));
                        userKey += ":" + passwd;
                        byte[] userkeyArray = TiUtil.getBytes(userKey);
                        String domainPassword = Consts.REGISTER_DOMAIN + ":" + passwordText;
                        byte[] domainPasswordMd5 = TiHelperDigest.md5(TiUtil.getBytes(domainPassword));
                        // p1 hashes the bytes of that key string followed by the 16-byte binary
                        // md5 of 'domain:password', so it depends on both the challenge and the
                        // password.
                        ByteBuffer pwdByteBuffer = ByteBuffer.allocate(userkeyArray.length + domainPasswordMd5.length);
                        pwdByteBuffer.put(userkeyArray);
                        pwdByteBuffer.put(domainPasswordMd5);
                        String md5pwd = TiHelperHex.getHexString(TiHelperDigest.md5(pwdByteBuffer.array()));
                        // p2 is hex(md5('password@domain')) and does not depend on the challenge.
                        String secondMd5Pwd = passwordText + "@" + Consts.REGISTER_DOMAIN;
                        secondMd5Pwd = TiHelperHex.getHexString(TiHelperDigest.md5(TiUtil.getBytes(secondMd5Pwd)));
                        OkHttpClient okHttpClient = TiOkHttpClient.getOkHttpClient();
                        Consts.setSslSocketFactory(okHttpClient);
                        Request request = new Request.Builder().url(Consts.REGISTER_CHECK_PWD + "checkonly=" + (checkOnly ? 1 : 0) + "&key=" + userKey + "&p1=" + md5pwd + "&p2=" + secondMd5Pwd).build();
                        try {
                            Response response = okHttpClient.newCall(request).execute();
                            if (response.isSuccessful()) {
                                if (checkOnly) {
                                    callback.callback(LoginInfo.getInstance(), null);
                                } else {
                                    TiMessage tiMessage = TiMessageParser.parse(TiHelperHex.getBytes(response.body().string()));
                                    TiContactInfo contactInfo = TiObjectConverter.getObject(TiContactInfo.class, tiMessage.getBody().getValue());
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(tiMessage.getHeader((byte) 12).getValue());
                                    byte[] token = new byte[16];
                                    byte[] password = new byte[16];
                                    byteBuffer.get(token, 0, 16);
                                    byteBuffer.get(password, 0, 16);
                                    LoginInfo info = new LoginInfo();
                                    info.userId = contactInfo.userId;
                                    info.mobileNo = Long.valueOf(mobile);
                                    info.userInfo = contactInfo;
                                    info.token = token;
                                    info.password = password;
                                    callback.callback(info, null);
                                }
                                // Runs after the callback on both successful branches and records
                                // that a password is set.
                                PasswordAlreadySettedSP.savePwdState(true);
                            } else {
                                callback.callback(null, null);
                            }
                            response.body().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.callback(null, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The credential and both hashes are computed on the caller's thread, so a credential changed
     * after this call is not used; only the request runs on the new thread.
     */
    public static void setPassword(final String passwordText, final TiCallback<Boolean> pwdCallback) {
        final String credential = BrilerixApplication.logon_credential;
        String domainPassword = Consts.REGISTER_DOMAIN + ":" + passwordText;
        String domainPasswordMd5 = TiHelperHex.getHexString(TiHelperDigest.md5(TiUtil.getBytes(domainPassword)));
        // p2 applies md5 twice, first to the bytes of 'password@domain' and then to that binary
        // digest, before hex encoding; p1 is hex(md5('domain:password')).
        String pwd_c_md5 = TiHelperHex.getHexString(TiHelperDigest.md5(TiHelperDigest.md5(TiUtil.getBytes(passwordText + "@" + Consts.REGISTER_DOMAIN))));
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = TiOkHttpClient.getOkHttpClient();
                Consts.setSslSocketFactory(okHttpClient);
                // The user id is read from the LoginInfo singleton on the background thread, so a
                // login must have set it before this runs.
                Request request = new Request.Builder()
                        .url(Consts.REGISTER_SET_PWD + "id=" + LoginInfo.getInstance().userId + "&c=" + credential + "&p1=" + domainPasswordMd5
                                + "&p2=" + pwd_c_md5).build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // Success stores the password state before reporting true; a failure
                        // status or an exception reports false.
                        PasswordAlreadySettedSP.savePwdState(true);
                        pwdCallback.process(true);
                    } else {
                        pwdCallback.process(false);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    pwdCallback.process(false);
                }
            }
        }).start();
    }

}
