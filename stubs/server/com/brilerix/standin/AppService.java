/*
 * Stand-in for the app's server (test code, not the server itself): the workbench apps. It lists
 * the apps of the seed file (method 0x01 event 64, through ContactService), serves their pages over
 * HTTP (/app/<id>.zip: the app's folder under apps/, zipped at start; /app/<folder>/index.html: the
 * page of a web-address app) and answers the apps' RPC (method 0x7F, event = app id, header 11 the
 * action, body JSON) with the leave requests it keeps: 1 submit, 2 list, 3 approve or reject.
 */
package com.brilerix.standin;

import com.brilerix.models.TiApplicationInfo;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppService implements TiProcessInterface, HttpHandler {

	public static class App {
		public TiApplicationInfo info = new TiApplicationInfo();
		public File folder, zip;
	}

	public static class Leave {
		public long id, from, approver;
		public int days;
		public String reason, picture, state = "pending";
	}

	private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
	private final StandinServer _server;
	/** Listed in seed order; a changed list needs a new version. */
	public final Map<Integer, App> apps = new LinkedHashMap<>();
	public final Map<Long, Leave> leaves = new LinkedHashMap<>();
	public long version = 1;

	/** Reads the app records of the seed file; app folders live in apps/ beside it. */
	AppService(StandinServer server, File seed) throws IOException {
		_server = server;
		File zips = new File(server.store.dir, "apps");
		zips.mkdirs();
		for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (!f[0].equals("app"))
				continue;
			App a = new App();
			a.info.appId = Integer.parseInt(f[1]);
			a.info.typeId = Integer.parseInt(f[2]);
			a.info.typeName = f[3];
			a.info.name = f[4];
			a.info.versionCode = Long.parseLong(f[5]);
			a.folder = new File(seed.getParentFile(), "apps/" + f[7]);
			if (f[6].equals("zip")) {
				a.zip = new File(zips, a.info.appId + ".zip");
				zip(a.folder, a.zip);
				a.info.appSize = a.zip.length();
				a.info.appUrl = server.navigatorUrl() + "/app/" + a.info.appId + ".zip";
			} else
				a.info.appUrl = server.navigatorUrl() + "/app/" + f[7] + "/index.html";
			apps.put(a.info.appId, a);
		}
	}

	private static void zip(File folder, File zip) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (File f : folder.listFiles()) {
				out.putNextEntry(new ZipEntry(f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}

	/** Event 64: one -13 a type {H11 type id, H10 its apps, body type name}, then -16 {H9 list version}. */
	void list(TiTransaction t) {
		Map<Integer, TiResponse> byType = new LinkedHashMap<>();
		for (App a : apps.values()) {
			TiResponse r = byType.get(a.info.typeId);
			if (r == null) {
				byType.put(a.info.typeId, r = t.buildResponse(TiResponseCode.Pending));
				r.addHeader((byte) 11, a.info.typeId);
				r.setBody(a.info.typeName);
			}
			r.addHeader(a.info, (byte) 10);
		}
		for (TiResponse r : byType.values())
			t.sendResponse(r);
		TiResponse done = t.buildResponse(TiResponseCode.OK);
		done.addHeader((byte) 9, version);
		t.sendResponse(done);
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		User u = StandinServer.session(con).user;
		App app = apps.get(r.getEvent());
		int action = r.getHeader((byte) 11, 0);
		Map<String, String> in = read(r.getBody() == null ? "" : r.getBody().getString());
		if (app == null) {
			answer(t, (byte) -5, 404, "no such app", null);
			return;
		}
		switch (action) {
		case 1: {
			Leave l = new Leave();
			l.from = u.id;
			l.approver = number(in.get("approver"));
			l.days = (int) number(in.get("days"));
			l.reason = in.get("reason");
			l.picture = in.get("picture");
			if (l.days <= 0 || !_server.store.users.containsKey(l.approver) || l.approver == u.id) {
				answer(t, (byte) -3, 400, "an approver and the days are needed", null);
				return;
			}
			l.id = _server.store.nextId();
			leaves.put(l.id, l);
			_server.log("leave " + l.id + " from " + u.id + " to " + l.approver);
			answer(t, TiResponseCode.OK, 200, "OK", json(l));
			return;
		}
		case 2: {
			List<Object> mine = new ArrayList<>(), toApprove = new ArrayList<>();
			for (Leave l : leaves.values()) {
				if (l.from == u.id)
					mine.add(json(l));
				if (l.approver == u.id)
					toApprove.add(json(l));
			}
			Map<String, Object> lists = new LinkedHashMap<>();
			lists.put("mine", mine);
			lists.put("toapprove", toApprove);
			answer(t, TiResponseCode.OK, 200, "OK", lists);
			return;
		}
		case 3: {
			Leave l = leaves.get(number(in.get("id")));
			if (l == null || l.approver != u.id || !l.state.equals("pending")) {
				answer(t, (byte) -3, 403, "not yours to decide", null);
				return;
			}
			l.state = "true".equals(in.get("approve")) ? "approved" : "rejected";
			_server.log("leave " + l.id + " " + l.state + " by " + u.id);
			answer(t, TiResponseCode.OK, 200, "OK", json(l));
			return;
		}
		default:
			answer(t, (byte) -6, 400, "unknown action " + action, null);
		}
	}

	private Map<String, Object> json(Leave l) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", l.id);
		m.put("from", l.from);
		m.put("fromname", _server.store.users.get(l.from).card.nickName);
		m.put("approver", l.approver);
		m.put("days", l.days);
		m.put("reason", l.reason);
		m.put("picture", l.picture);
		m.put("state", l.state);
		return m;
	}

	private static void answer(TiTransaction t, byte code, int status, String message, Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", status);
		m.put("message", message);
		m.put("data", data);
		t.sendResponse(code, write(m));
	}

	/** The members of a flat JSON object (as the app's JsonUtils writes it), each value as its text. */
	static Map<String, String> read(String json) {
		Map<String, String> m = new HashMap<>();
		Matcher x = MEMBER.matcher(json);
		while (x.find())
			m.put(x.group(1), x.group(2) != null ? unescape(x.group(2)) : x.group(3));
		return m;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && ++i < s.length()) {
				c = s.charAt(i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n' || c == 't' || c == 'r')
					c = c == 'n' ? '\n' : c == 't' ? '\t' : '\r';
			}
			b.append(c);
		}
		return b.toString();
	}

	private static long number(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String write(Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean)
			return String.valueOf(o);
		if (o instanceof List)
			return ((List<?>) o).stream().map(AppService::write).collect(Collectors.joining(",", "[", "]"));
		if (o instanceof Map)
			return ((Map<?, ?>) o).entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		StringBuilder b = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/app/".length());
		File f = null;
		synchronized (_server) {
			for (App a : apps.values())
				if (a.zip != null ? path.equals(a.info.appId + ".zip") : a.folder != null && path.equals(a.folder.getName() + "/index.html"))
					f = a.zip != null ? a.zip : new File(a.folder, "index.html");
		}
		byte[] body = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		x.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		try (OutputStream out = x.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}
}
