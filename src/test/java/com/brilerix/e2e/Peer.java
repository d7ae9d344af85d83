package com.brilerix.e2e;

import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.standin.StandinServer;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second user on the stand-in: logs on over HTTP (key?, pwd?) and the socket (three 0x70 steps) as the
 * app's ProcessRegister and ProcessLogon do, then sends requests and collects what the server pushes,
 * answering each push -16 as TiMessengerEvent does.
 */
public class Peer implements TiTransactionReceived, AutoCloseable {
    public final long userId;
    public final BlockingQueue<TiRequest> pushed = new LinkedBlockingQueue<>();
    /**
     * Each Peer opens its own connector; close disposes it.
     */
    private final TiSocketConnector _socket = new TiSocketConnector(2, 32768, 60);
    private final TiConnection _conn;
    /**
     * Keyed by the hex string of each upload's random key. Each value holds the file bytes first
     * and the thumbnail (possibly null) second.
     */
    private final Map<String, byte[][]> _files = new ConcurrentHashMap<>();

    /** mobile: area code and number, e.g. 8613800000002. */
    public Peer(StandinServer server, String mobile, String password) throws Exception {
        String domain = server.store.domain, base = server.navigatorUrl() + "/";
        String challenge = TiUtil.toString(get(base + "key?id=" + mobile + "&domain=" + domain));
        // key is "mobile@domain:" followed by the hex MD5 of challenge, mobile and domain joined
        // together.
        String key = mobile + "@" + domain + ":" + md5hex(TiUtil.getBytes(challenge + mobile + domain));
        byte[] k = TiUtil.getBytes(key);
        // p1 is the key's bytes followed by the 16-byte MD5 of "domain:password", and only its hex
        // MD5 is sent.
        byte[] p1 = ByteBuffer.allocate(k.length + 16).put(k).put(TiHelperDigest.md5(TiUtil.getBytes(domain + ":" + password))).array();
        TiMessage reply = TiMessageParser.parse(TiHelperHex.getBytes(TiUtil.toString(get(base + "pwd?checkonly=0&key=" + key
                + "&p1=" + md5hex(p1) + "&p2=" + md5hex(TiUtil.getBytes(password + "@" + domain))))));
        // Header 12 of the parsed reply must hold at least 32 bytes: the first 16 are the token
        // and the next 16 are pwd, both used in step 2.
        ByteBuffer secret = ByteBuffer.wrap(reply.getHeader((byte) 12).getValue());
        byte[] token = new byte[16], pwd = new byte[16];
        secret.get(token).get(pwd);
        userId = server.store.userByMobile(mobile).id;

        BlockingQueue<TiConnection> connected = new LinkedBlockingQueue<>();
        TiNavigatorModel nav = TiObjectConverter.getObject(TiNavigatorModel.class, TiHelperHex.getBytes(TiUtil.toString(get(base + "nav?domain=" + domain))));
        _socket.connect(nav.IMHOST, 10,
                new TiEventSocketConnect() {
                    @Override
                    public void connected(TiConnection connection) {
                        connected.add(connection);
                    }

                    @Override
                    public void connectFailed() {
                    }
                });
        // The connect callback hands over the connection through this queue, and the constructor
        // waits up to 10 seconds for it.
        _conn = connected.poll(10, TimeUnit.SECONDS);
        // Setting the event makes this Peer receive the server's requests in transactionCreated.
        _conn.setEvent(this);
        TiRequest step1 = new TiRequest(TiRequestMethod.Register);
        step1.addHeader((byte) 1, userId);
        byte[] nonce = call(step1).getHeader((byte) 7).getValue();
        TiRequest step2 = new TiRequest(TiRequestMethod.Register);
        // The 40-byte buffer fits the user id's 8 bytes, the 16-byte token and a 16-byte nonce.
        // The MD5 of that buffer and the MD5 encoding of pwd together fill header 12's 32 bytes.
        step2.addHeader((byte) 12, ByteBuffer.allocate(32).put(TiHelperDigest.md5(ByteBuffer.allocate(40).putLong(userId).put(token).put(nonce).array()))
                .put(TiHelperDigest.encode("MD5", pwd)).array());
        // The third, empty Register request is sent only if step 2 returned OK. A refusal at
        // either step fails the constructor.
        if (call(step2).getResponseCode() != TiResponseCode.OK || call(new TiRequest(TiRequestMethod.Register)).getResponseCode() != TiResponseCode.OK)
            throw new IllegalStateException("logon refused for " + mobile);
    }

    /** A text message (0x02 to a user, 0x08 to a group) with a fresh id, as ChatActivity builds it; send it with call. */
    public static TiRequest message(long to, boolean group, String body) {
        TiRequest r = new TiRequest(group ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        r.addHeader((byte) 2, to);
        r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        r.setBody(body);
        return r;
    }

    /** Recalls a message sent at the server's time, as TiProcessRecallChatMessages does. */
    public TiResponse recall(TiRequest message, long time) throws InterruptedException {
        // The recall reuses the original's method and copies its recipient (header 2) and message
        // id (header 7). It adds the sender, the server's time in header 8 and -1 in header 11,
        // with an empty body.
        TiRequest r = new TiRequest(message.getMethod());
        r.addHeader((byte) 1, userId);
        r.addHeader(message.getHeader((byte) 2));
        r.addHeader((byte) 8, time);
        r.addHeader(message.getHeader((byte) 7));
        r.addHeader((byte) 11, -1);
        r.setBody("");
        return call(r);
    }

    /**
     * Uploads a chat attachment as the app's TiCloudFileUploadManager does (0x04/ev12 with a key; the server
     * pulls the bytes and, at the end, the thumbnail); returns the server's file info (H10) to attach to a message.
     */
    public TiHeader upload(String name, byte[] data, byte[] thumb) throws InterruptedException {
        byte[] key = TiHelperDigest.getRandomKey();
        // This entry is what transactionCreated later streams when the server asks for this key.
        _files.put(TiHelperHex.getHexString(key), new byte[][] { data, thumb });
        TiCloudFileInfo info = new TiCloudFileInfo();
        info.name = name;
        info.size = data.length;
        TiRequest r = new TiRequest(TiRequestMethod.Data);
        r.setEvent(12);
        r.addHeader((byte) 7, key);
        r.addHeader((byte) 13, -1L);
        r.addHeader((byte) 9, 0L);
        r.addHeader(info, (byte) 10);
        TiResponse rsp = call(r);
        // Any code other than OK stops the test here, rather than returning a header that was
        // never granted.
        if (rsp.getResponseCode() != TiResponseCode.OK)
            throw new IllegalStateException("upload of " + name + " refused: " + rsp.getResponseCode());
        return rsp.getHeader((byte) 10);
    }

    /** Sends the request and waits for its final response (-13 interim responses are skipped). */
    public TiResponse call(TiRequest request) throws InterruptedException {
        BlockingQueue<TiResponse> queue = new LinkedBlockingQueue<>();
        TiTransaction t = _conn.createTransaction(request);
        t.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                // Only the final response is queued.
                if (response.getResponseCode() != TiResponseCode.Pending)
                    queue.add(response);
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                // A transaction timeout is reported as a response with code -1, so the caller does
                // not wait out the full 35 seconds.
                queue.add(new TiResponse((byte) -1));
            }
        });
        t.sendRequest();
        TiResponse r = queue.poll(35, TimeUnit.SECONDS);
        if (r == null)
            throw new IllegalStateException("no answer to " + request);
        return r;
    }

    /** The next pushed request of that method within the time, or null. */
    public TiRequest next(int method, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each poll waits for the time left, with a 1 ms minimum once the deadline has passed.
        // Pushes of other methods are taken from the queue and dropped.
        for (TiRequest r; (r = pushed.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; )
            if (r.getMethod() == method)
                return r;
        return null;
    }

    @Override
    public void transactionCreated(TiConnection connection, TiTransaction trans) {
        TiRequest r = trans.getRequest();
        // Only a Data request whose header 7 matches an uploaded key counts as a file pull.
        // Everything else is queued and answered OK.
        byte[][] file = r.getMethod() == TiRequestMethod.Data ? _files.get(TiHelperHex.getHexString(r.getHeader((byte) 7, new byte[0]))) : null;
        if (file == null) {
            pushed.add(r);
            trans.sendResponse(TiResponseCode.OK);
            return;
        }
        // Streaming starts at the offset in header 9 (default 0) in 16384-byte chunks. For 30000
        // bytes from offset 0 that is 0–16384 and 16384–30000, sent as two Pending responses.
        for (int at = (int) r.getHeader((byte) 9, 0L); at < file[0].length; at += 16384) {
            TiResponse chunk = trans.buildResponse(TiResponseCode.Pending);
            chunk.setBody(Arrays.copyOfRange(file[0], at, Math.min(at + 16384, file[0].length)));
            trans.sendResponse(chunk);
        }
        // The closing OK carries the thumbnail when the upload had one.
        TiResponse end = trans.buildResponse(TiResponseCode.OK);
        if (file[1] != null)
            end.setBody(file[1]);
        trans.sendResponse(end);
    }

    @Override
    public void disconnected(TiConnection connection) {
    }

    @Override
    public void close() {
        // The connection is closed before its connector is disposed.
        _conn.close();
        _socket.dispose();
    }

    private static String md5hex(byte[] data) {
        return TiHelperHex.getHexString(TiHelperDigest.md5(data));
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200)
            throw new IOException(url + ": " + c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            // Copies the body until read returns no more bytes.
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
