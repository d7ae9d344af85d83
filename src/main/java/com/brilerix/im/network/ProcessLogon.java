/*
 * Logs a user on in two rounds over one connection, with one instance handling both replies.
 * process sends a register request with the user id and, when the messenger package is installed,
 * its version code. The first OK carries a server value, which checkCredential folds into a digest
 * and sends as a second register request. The second OK reports success to the callback. Any other
 * reply closes the connection and reports failure, and a timeout in either round also reports
 * failure.
 */
package com.brilerix.im.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.nio.ByteBuffer;

public class ProcessLogon implements TiEventTransaction {
    private static final String PACKAGE_INFO = "com.brilerix.messenger";
    /**
     * Stays false until the first OK arrives and tells responseReceived which round an OK answers;
     * it never resets, so an instance serves one logon.
     */
    private boolean _check = false;
    private TiCallback<Boolean> _callback;

    public void process(TiConnection connection, TiCallback<Boolean> callback) {
        _callback = callback;
        TiRequest request = new TiRequest(TiRequestMethod.Register);
        request.addHeader(new TiHeader((byte) 1, LoginInfo.getInstance().userId));
        PackageManager manager = BrilerixApplication.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(PACKAGE_INFO, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            // Without the package, the request goes out with no version header.
            request.addHeader(new TiHeader((byte) 7, Long.valueOf(info.versionCode).longValue()));
        }
        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(this);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        if(response.getResponseCode() == TiResponseCode.OK) {
            if(!_check) {
                _check = true;
                checkCredential(transaction, response);
            } else {
                _callback.process(true);
                // Header 12 of the final reply, when present, is passed on unchanged to other
                // processes.
                if(response.getHeader((byte) 12) != null) {
                    TiMessage msg = new TiMessage((byte) 1);
                    msg.addHeader(response.getHeader((byte) 12));
                    TiBroadcast.sendRemoteBroadcast(240, msg);
                }
            }
        } else {
            transaction.getConnection().close();
            _callback.process(false);
            // Codes -4 and -5 also go out as event 255, both inside this process and to other
            // processes.
            if (response.getResponseCode() == -4
                    || response.getResponseCode() == -5) {
                TiBroadcast.sendLocalBroadcast(255, null);
                TiBroadcast.sendRemoteBroadcast(255, null);
            }
        }
    }

    @Override
    public void timeOut(TiTransaction transaction) {
        _callback.process(false);
    }

    private void checkCredential(TiTransaction transaction, TiResponse response) {
        // Header 7 of the first reply supplies the server value that is mixed into the digest.
        byte[] aes_key = response.getHeader((byte) 7).getValue();
        TiRequest request = new TiRequest(TiRequestMethod.Register);
        // Digest of user id, token and server value, followed by the password hash
        ByteBuffer buffer = ByteBuffer.allocate(40);
        buffer.putLong(LoginInfo.getInstance().userId);
        buffer.put(LoginInfo.getInstance().token);
        buffer.put(aes_key);
        byte[] cert1 = TiHelperDigest.md5(buffer.array());
        byte[] cert2 = TiHelperDigest.encode("MD5", LoginInfo.getInstance().password);
        // The 32-byte result holds the two digests back to back and is sent as header 12.
        buffer = ByteBuffer.allocate(32);
        buffer.put(cert1);
        buffer.put(cert2);
        byte[] digest = buffer.array();
        request.addHeader(new TiHeader((byte) 12, digest));
        request.addHeader(new TiHeader((byte) 11, 1));
        request.addHeader(new TiHeader((byte) 7, 1));
        LoginInfo.getInstance();
        request.addHeader(new TiHeader((byte) 10, 1));
        TiTransaction nextTrans = transaction.getConnection().createTransaction(request);
        nextTrans.setEvent(this);
        nextTrans.sendRequest();
    }
}
