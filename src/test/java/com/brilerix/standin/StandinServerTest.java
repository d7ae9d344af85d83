package com.brilerix.standin;

import com.brilerix.models.TiNavigatorModel;
import com.brilerix.standin.Store.Card;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The stand-in server, driven the way ProcessNavigator, ProcessRegister and ProcessLogon drive it. */
public class StandinServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandinServer server;
	private String domain;

	@Before
	public void start() throws IOException {
		server = StandinServer.start(tmp.getRoot());
		domain = server.store.domain;
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void passwordLogonThenSocketLogonAndFirstSync() throws Exception {
		assertEquals(404, get("nav?domain=other.example&ver=1&type=Android").code);
		TiNavigatorModel nav = TiObjectConverter.getObject(TiNavigatorModel.class,
				TiHelperHex.getBytes(get("nav?domain=" + domain + "&ver=1&type=Android").text()));
		assertEquals("127.0.0.1:" + server.socketPort(), nav.IMHOST);

		assertEquals(403, get(pwdUrl("8613800000001", "wrong")).code);
		TiMessage reply = TiMessageParser.parse(TiHelperHex.getBytes(get(pwdUrl("8613800000001", "alice123")).text()));
		long userId = TiObjectConverter.getObject(Card.class, reply.getBody().getValue()).userId;
		ByteBuffer secret = ByteBuffer.wrap(reply.getHeader((byte) 12).getValue());
		byte[] token = new byte[16], password = new byte[16];
		secret.get(token).get(password);

		BlockingQueue<TiConnection> connected = new LinkedBlockingQueue<>();
		TiSocketConnector socket = new TiSocketConnector(2, 32768, 60);
		socket.connect(nav.IMHOST, 10, new TiEventSocketConnect() {
			@Override
			public void connected(TiConnection connection) {
				connected.add(connection);
			}

			@Override
			public void connectFailed() {
			}
		});
		TiConnection conn = connected.poll(10, TimeUnit.SECONDS);
		assertNotNull(conn);
		try {
			TiRequest step1 = new TiRequest((byte) 112);
			step1.addHeader((byte) 1, userId);
			byte[] nonce = call(conn, step1, null).getHeader((byte) 7).getValue();
			TiRequest step2 = new TiRequest((byte) 112);
			byte[] digest = ByteBuffer.allocate(32).put(TiHelperDigest.md5(ByteBuffer.allocate(40).putLong(userId).put(token).put(nonce).array()))
					.put(TiHelperDigest.md5(password)).array();
			step2.addHeader((byte) 12, digest);
			TiResponse credential = call(conn, step2, null);
			assertEquals(-16, credential.getResponseCode());

			TiRequest contacts = new TiRequest((byte) 1);
			contacts.addHeader((byte) 9, 0L);
			contacts.setEvent(16);
			List<TiResponse> items = new ArrayList<>();
			assertEquals(-16, call(conn, contacts, items).getResponseCode());
			assertEquals(2, items.get(0).getHeaders((byte) 10).size());

			assertEquals(-16, call(conn, new TiRequest((byte) 112), null).getResponseCode());
			assertTrue(server.isOnline(userId));

			String p1 = hexMd5(TiUtil.getBytes(domain + ":new-pass"));
			String p2 = TiHelperHex.getHexString(TiHelperDigest.md5(TiHelperDigest.md5(TiUtil.getBytes("new-pass@" + domain))));
			assertEquals(403, get("set?id=" + userId + "&c=null&p1=" + p1 + "&p2=" + p2).code);
			String c = TiHelperHex.getHexString(credential.getHeader((byte) 12).getValue());
			assertEquals(200, get("set?id=" + userId + "&c=" + c + "&p1=" + p1 + "&p2=" + p2).code);
			assertEquals(200, get(pwdUrl("8613800000001", "new-pass")).code);
		} finally {
			conn.close();
			socket.dispose();
		}
	}

	@Test
	public void smsCodeRegistersNewUserAndExpires() throws Exception {
		String mobile = "8613900000009";
		String key = smsKey(mobile);
		assertEquals(200, get("sms?key=" + key).code);
		String code = server.lastSmsCode(mobile);
		assertEquals(403, get("reg?key=" + key + "&code=" + (code.equals("000000") ? "111111" : "000000")).code);
		TiMessage reply = TiMessageParser.parse(TiHelperHex.getBytes(get("reg?key=" + key + "&code=" + code).text()));
		Card card = TiObjectConverter.getObject(Card.class, reply.getBody().getValue());
		assertEquals(mobile, card.mainPhone);
		assertEquals(32, reply.getHeader((byte) 12).getValue().length);

		server.smsLifetimeMillis = -1;
		key = smsKey(mobile);
		get("sms?key=" + key);
		assertEquals(500, get("reg?key=" + key + "&code=" + server.lastSmsCode(mobile)).code);
	}

	private String smsKey(String mobile) throws IOException {
		String challenge = get("key?id=" + mobile + "&domain=" + domain).text();
		return mobile + "@" + domain + ":" + hexMd5(TiUtil.getBytes(challenge + mobile + domain));
	}

	/** As ProcessRegister.checkPassword builds it. */
	private String pwdUrl(String mobile, String password) throws IOException {
		String key = smsKey(mobile);
		byte[] k = TiUtil.getBytes(key);
		byte[] p1 = ByteBuffer.allocate(k.length + 16).put(k).put(TiHelperDigest.md5(TiUtil.getBytes(domain + ":" + password))).array();
		return "pwd?checkonly=0&key=" + key + "&p1=" + hexMd5(p1) + "&p2=" + hexMd5(TiUtil.getBytes(password + "@" + domain));
	}

	private static String hexMd5(byte[] data) {
		return TiHelperHex.getHexString(TiHelperDigest.md5(data));
	}

	private static TiResponse call(TiConnection conn, TiRequest request, List<TiResponse> interim) throws InterruptedException {
		BlockingQueue<TiResponse> queue = new LinkedBlockingQueue<>();
		TiTransaction t = conn.createTransaction(request);
		t.setEvent(new TiEventTransaction() {
			@Override
			public void responseReceived(TiTransaction transaction, TiResponse response) {
				queue.add(response);
			}

			@Override
			public void timeOut(TiTransaction transaction) {
			}
		});
		t.sendRequest();
		while (true) {
			TiResponse r = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull(r);
			if (r.getResponseCode() != -13)
				return r;
			interim.add(r);
		}
	}

	private static class Reply {
		int code;
		byte[] body;

		String text() {
			return TiUtil.toString(body);
		}
	}

	private Reply get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.navigatorUrl() + "/" + path).openConnection();
		Reply r = new Reply();
		r.code = c.getResponseCode();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0; )
				out.write(b, 0, n);
		}
		r.body = out.toByteArray();
		return r;
	}
}
