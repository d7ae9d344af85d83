/*
 * Stand-in for the app's server (test code, not the server itself): the HTTP side. Navigator
 * (nav), register and password (key, sms, reg, pwd, set) and file reads (file?i=, thumb?i=,
 * file?e=, file/<name>).
 */
package com.brilerix.standin;

import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.standin.Store.Entry;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class Http implements HttpHandler {

	private static final SecureRandom RANDOM = new SecureRandom();
	private final StandinServer _server;
	private final Store _store;
	/** mobile -> the last challenge given by key?. */
	private final Map<String, String> _challenges = new HashMap<>();
	/** mobile -> {code, expiry time}. */
	private final Map<String, Object[]> _codes = new HashMap<>();

	Http(StandinServer server) {
		_server = server;
		_store = server.store;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), pair.substring(i + 1));
			}
		String path = x.getRequestURI().getPath();
		Object[] result;
		synchronized (_server) {
			try {
				result = answer(path, q);
			} catch (RuntimeException | IOException e) {
				_server.log("http " + path + ": " + e);
				result = new Object[] { 400, null };
			}
		}
		byte[] body = result[1] instanceof String ? TiUtil.getBytes((String) result[1]) : (byte[]) result[1];
		x.sendResponseHeaders((Integer) result[0], body == null || body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	/** {status, body as String or byte[]}. */
	private Object[] answer(String path, Map<String, String> q) throws IOException {
		switch (path) {
		case "/nav": {
			if (!_store.domain.equalsIgnoreCase(q.get("domain")))
				return new Object[] { 404, "unknown domain" };
			TiNavigatorModel nav = new TiNavigatorModel();
			nav.URL_DOMAIN = _store.domain;
			nav.IMHOST = StandinServer.HOST + ":" + _server.socketPort();
			nav.URL_PREFIX_FILE = nav.URL_PREFIX_SYSTEM = _server.navigatorUrl() + "/";
			nav.EXPIRE = 3600;
			return new Object[] { 200, TiHelperHex.getHexString(TiObjectConverter.getBytes(nav)) };
		}
		case "/key": {
			if (!_store.domain.equalsIgnoreCase(q.get("domain")) || q.get("id") == null)
				return new Object[] { 404, "unknown domain" };
			String challenge = TiHelperHex.getHexString(random(16));
			_challenges.put(q.get("id"), challenge);
			return new Object[] { 200, challenge };
		}
		case "/sms": {
			String mobile = checkKey(q.get("key"));
			if (mobile == null)
				return new Object[] { 403, "bad key" };
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			_codes.put(mobile, new Object[] { code, System.currentTimeMillis() + _server.smsLifetimeMillis });
			_server.log("SMS to " + mobile + ": code " + code);
			TiMessage m = new TiMessage(TiResponseCode.OK);
			m.addHeader((byte) 9, 6);
			return new Object[] { 200, TiHelperHex.getHexString(m.toBytes()) };
		}
		case "/reg": {
			String mobile = checkKey(q.get("key"));
			Object[] code = mobile == null ? null : _codes.get(mobile);
			if (code != null && (Long) code[1] < System.currentTimeMillis()) {
				_codes.remove(mobile);
				_server.log("SMS code expired: " + mobile);
				return new Object[] { 500, "code expired" };
			}
			if (code == null || !code[0].equals(q.get("code")))
				return new Object[] { 403, "wrong code" };
			_codes.remove(mobile);
			_challenges.remove(mobile);
			User u = _store.userByMobile(mobile);
			if (u == null) {
				u = _store.addUser(_store.nextId(), mobile);
				u.card.nickName = mobile;
				_server.log("registered user " + u.id + " for " + mobile);
			}
			return new Object[] { 200, logon(u) };
		}
		case "/pwd": {
			String key = q.get("key"), mobile = checkKey(key);
			User u = mobile == null ? null : _store.userByMobile(mobile);
			if (u == null || u.s1 == null || q.get("p1") == null || q.get("p2") == null)
				return new Object[] { 403, "wrong password" };
			byte[] k = TiUtil.getBytes(key);
			byte[] p1 = TiHelperDigest.md5(ByteBuffer.allocate(k.length + 16).put(k).put(u.s1).array());
			if (!TiHelperHex.getHexString(p1).equalsIgnoreCase(q.get("p1"))
					|| !Arrays.equals(TiHelperDigest.md5(TiHelperHex.getBytes(q.get("p2"))), u.s2))
				return new Object[] { 403, "wrong password" };
			return new Object[] { 200, "1".equals(q.get("checkonly")) ? null : logon(u) };
		}
		case "/set": {
			User u = _store.users.get(Long.parseLong(q.get("id")));
			if (u == null || u.credential == null || !TiHelperHex.getHexString(u.credential).equalsIgnoreCase(q.get("c")))
				return new Object[] { 403, "not logged on" };
			u.s1 = TiHelperHex.getBytes(q.get("p1"));
			u.s2 = TiHelperHex.getBytes(q.get("p2"));
			_server.log("password set for " + u.id);
			return new Object[] { 200, null };
		}
		case "/thumb":
		case "/file": {
			File f = null;
			if (q.get("e") != null && q.get("e").matches("[\\w.-]+"))
				f = new File(_store.dir, "emotions/" + q.get("e"));
			else if (q.get("i") != null) {
				TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, TiHelperHex.getBytes(q.get("i")));
				Entry e = info == null ? null : _store.entries.get(info.id);
				if (e != null && !e.dir)
					f = path.equals("/thumb") && e.thumb != null ? e.thumb : e.blob;
			}
			return f != null && f.isFile() ? new Object[] { 200, Files.readAllBytes(f.toPath()) } : new Object[] { 404, "no such file" };
		}
		default:
			File newest = null;
			for (Entry e : _store.entries.values())
				if (!e.dir && path.equals("/file/" + e.name))
					newest = e.blob;
			return newest != null ? new Object[] { 200, Files.readAllBytes(newest.toPath()) } : new Object[] { 404, "not found" };
		}
	}

	/** The mobile of a key "mobile@domain:md5hex(challenge+mobile+domain)", or null if it does not match. */
	private String checkKey(String key) {
		int at = key == null ? -1 : key.indexOf('@'), colon = key == null ? -1 : key.lastIndexOf(':');
		if (at < 0 || colon < at)
			return null;
		String mobile = key.substring(0, at), domain = key.substring(at + 1, colon);
		String challenge = _challenges.get(mobile);
		if (challenge == null || !domain.equalsIgnoreCase(_store.domain))
			return null;
		String hash = TiHelperHex.getHexString(TiHelperDigest.md5(TiUtil.getBytes(challenge + mobile + domain)));
		return hash.equalsIgnoreCase(key.substring(colon + 1)) ? mobile : null;
	}

	/** New token and password for the socket logon: hex of {H12 token16 + password16, body = the user's card}. */
	private String logon(User u) {
		u.token = random(16);
		u.password = random(16);
		TiMessage m = new TiMessage(TiResponseCode.OK);
		m.addHeader((byte) 12, ByteBuffer.allocate(32).put(u.token).put(u.password).array());
		m.setBody(TiObjectConverter.getBytes(_store.card(u, u)));
		_server.log("logon token issued to " + u.id);
		return TiHelperHex.getHexString(m.toBytes());
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
