/*
 * Stand-in for the app's server, for tests and local runs; it is not the server itself. It answers
 * the navigator, register and file requests over HTTP and the TiMessage socket, from the state in
 * Store, on 127.0.0.1 only. SMS codes are not sent: they are written to its log.
 */
package com.brilerix.standin;

import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandinServer {

	public static final String HOST = "127.0.0.1";
	public static final String SEED = "stubs/server/standin-seed.txt";
	private static final Pattern SMS = Pattern.compile("SMS to (\\d+): code (\\d+)");

	/** The state of one socket connection, kept as its agent. */
	static class Session {
		User user;
		byte[] nonce;
		boolean authed;
	}

	static final TiEventTransaction IGNORE = new TiEventTransaction() {
		@Override
		public void responseReceived(TiTransaction transaction, TiResponse response) {
		}

		@Override
		public void timeOut(TiTransaction transaction) {
		}
	};

	public final Store store;
	/** The workbench apps: their list, packages and RPC. */
	public AppService apps;
	public long smsLifetimeMillis = 5 * 60 * 1000L;
	public long recallLimitMillis = 2 * 60 * 1000L;
	/** The largest mail (text, attachments and cloud references) the server takes, in bytes. */
	public long mailSizeLimit = 50L << 20;
	/** While set, a cloud or mail upload or download stops after its first chunk until the gate opens (up to 60 s). */
	public volatile java.util.concurrent.CountDownLatch transferGate;

	/** A pull that is not finished (Pending) waits after its chunk while a test holds transferGate. */
	void awaitTransferGate(byte code) {
		java.util.concurrent.CountDownLatch gate = transferGate;
		if (gate != null && code == TiResponseCode.Pending)
			try {
				gate.await(60, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}
	final Map<Long, TiConnection> online = new HashMap<>();
	private final Map<Long, List<TiRequest>> _pending = new HashMap<>();
	private final List<String> _log = new ArrayList<>();
	private final File _logFile;
	private HttpServer _http;
	private TiSocketListener _listener;
	private TiProcessMethod _dispatch;
	private int _socketPort;

	private StandinServer(Store store) {
		this.store = store;
		_logFile = new File(store.dir, "standin.log");
	}

	/** Starts on 127.0.0.1; a port of 0 takes a free one. */
	public static StandinServer start(File seed, File dataDir, int httpPort, int socketPort) throws IOException {
		StandinServer s = new StandinServer(new Store(seed, dataDir));
		s._http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpPort), 0);
		s._http.createContext("/", new Http(s));
		s._http.start();
		s._socketPort = socketPort != 0 ? socketPort : freePort();
		TiProcessInterface[] methods = new TiProcessInterface[128];
		methods[TiRequestMethod.Register] = s.guard(new LogonService(s), false);
		methods[TiRequestMethod.Service] = s.guard(new ContactService(s), true);
		methods[TiRequestMethod.Message] = methods[TiRequestMethod.GroupMessage] = s.guard(new ChatService(s), true);
		methods[TiRequestMethod.GroupService] = s.guard(new GroupService(s), true);
		DataService data = new DataService(s);
		methods[TiRequestMethod.Data] = s.guard(data, true);
		methods[TiRequestMethod.Mail] = s.guard(new MailService(s, data), true);
		s.apps = new AppService(s, seed);
		s._http.createContext("/app/", s.apps);
		methods[TiRequestMethod.RPC] = s.guard(s.apps, true);
		s._dispatch = new TiProcessMethod(methods);
		s._dispatch.setOnDisconnected((con, t) -> s.disconnected(con));
		s.startSocket();
		s.log("started: http " + s.httpPort() + ", socket " + s._socketPort + ", domain " + s.store.domain);
		return s;
	}

	/** Starts on free ports with the seed file of the source tree (project folder: basedir or the working folder). */
	public static StandinServer start(File dataDir) throws IOException {
		return start(new File(System.getProperty("basedir", "."), SEED), dataDir, 0, 0);
	}

	/** args: data folder, HTTP port, socket port [, seed file]; port 0 = a free port. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: StandinServer <data folder> <http port> <socket port> [seed file]");
			System.exit(2);
		}
		TiTracer.setTiTraceLevel(TiTraceLevel.Warn);
		StandinServer s = start(new File(args.length > 3 ? args[3] : SEED), new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("start the app with -Dbrilerix.navigator=" + s.navigatorUrl());
	}

	public void stop() {
		_http.stop(0);
		closeSocket();
		log("stopped");
	}

	/** The socket side goes away (the listener and the logged-on connections); HTTP and the state stay. */
	public void stopSocket() {
		closeSocket();
		log("socket stopped");
	}

	/** Closes outside the server's lock: a connection's reader holds its own lock while it waits for the server's. */
	private void closeSocket() {
		List<TiConnection> open;
		synchronized (this) {
			open = new ArrayList<>(online.values());
		}
		for (TiConnection c : open)
			c.close();
		_listener.dispose();
	}

	/** The socket side listens (again) on its port. */
	public synchronized void startSocket() {
		_listener = new TiSocketListener(4, 32768, 300);
		_listener.listen(HOST, _socketPort, 50, _dispatch);
		log("socket listening");
	}

	public int httpPort() {
		return _http.getAddress().getPort();
	}

	public int socketPort() {
		return _socketPort;
	}

	/** The value of the app's system property brilerix.navigator. */
	public String navigatorUrl() {
		return "http://" + HOST + ":" + httpPort();
	}

	public synchronized List<String> log() {
		return new ArrayList<>(_log);
	}

	/** The code most recently sent by SMS to a mobile (area code + number), or null. */
	public synchronized String lastSmsCode(String mobile) {
		String code = null;
		for (String line : _log) {
			Matcher m = SMS.matcher(line);
			if (m.find() && m.group(1).equals(mobile))
				code = m.group(2);
		}
		return code;
	}

	public synchronized boolean isOnline(long userId) {
		return online.containsKey(userId);
	}

	/** Sends the "kicked offline" request (70, event 3) to the user's connection. */
	public synchronized boolean kick(long userId) {
		TiConnection c = online.remove(userId);
		if (c != null)
			kick(c, "kicked " + userId);
		return c != null;
	}

	private void kick(TiConnection c, String why) {
		session(c).authed = false;
		TiRequest r = new TiRequest(TiRequestMethod.Register);
		r.setEvent(3);
		send(c, r);
		log(why);
	}

	synchronized void log(String line) {
		_log.add(line);
		System.out.println("[standin] " + line);
		try {
			Files.write(_logFile.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("[standin] log file: " + e);
		}
	}

	static Session session(TiConnection con) {
		if (con.getAgent() == null)
			con.setAgent(new Session());
		return (Session) con.getAgent();
	}

	/** Handlers run one at a time under the server lock; a request of a connection not logged on gets -4. */
	private TiProcessInterface guard(TiProcessInterface p, boolean auth) {
		return (con, t) -> {
			synchronized (StandinServer.this) {
				try {
					if (auth && !session(con).authed)
						t.sendResponse((byte) -4);
					else
						p.process(con, t);
				} catch (RuntimeException e) {
					log("error on " + t.getRequest().getMessageName() + "/" + t.getRequest().getEvent() + ": " + e);
					e.printStackTrace();
					t.sendResponse((byte) -3);
				}
			}
		};
	}

	private synchronized void disconnected(TiConnection con) {
		Session s = (Session) con.getAgent();
		if (s != null && s.user != null && online.get(s.user.id) == con)
			online.remove(s.user.id);
	}

	/** After the logon is finished: later pushes go to this connection, the queued ones now. */
	void goOnline(User u, TiConnection con) {
		TiConnection old = online.put(u.id, con);
		if (old != null && old != con)
			kick(old, "kicked the older connection of " + u.id);
		List<TiRequest> queued = _pending.remove(u.id);
		if (queued != null)
			for (TiRequest r : queued)
				push(u.id, r);
	}

	/** Sends a request to the user's connection, or keeps it until the user's next logon. */
	void push(long userId, TiRequest r) {
		TiConnection c = online.get(userId);
		if (c == null || !c.isConnected())
			_pending.computeIfAbsent(userId, k -> new ArrayList<>()).add(r);
		else
			send(c, r);
	}

	/** Each send gets its own copy: a transaction takes its key from its request's sequence. */
	static void send(TiConnection c, TiRequest r) {
		TiRequest copy = new TiRequest(r.getMethod());
		for (TiHeader h : r.getHeaders())
			copy.addHeader(h);
		copy.setBody(r.getBody());
		TiTransaction t = c.createTransaction(copy);
		t.setEvent(IGNORE);
		t.sendRequest();
	}

	/** Sends headers as -13 responses, at most perResponse in each, then -16. */
	static void stream(TiTransaction t, List<TiHeader> headers, int perResponse) {
		TiResponse r = null;
		for (int i = 0; i < headers.size(); i++) {
			if (i % perResponse == 0) {
				if (r != null)
					t.sendResponse(r);
				r = t.buildResponse(TiResponseCode.Pending);
			}
			r.addHeader(headers.get(i));
		}
		if (r != null)
			t.sendResponse(r);
		t.sendResponse(TiResponseCode.OK);
	}

	static TiResponse ok(TiTransaction t, byte type, Object model) {
		TiResponse r = t.buildResponse(TiResponseCode.OK);
		r.addHeader(model, type);
		return r;
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			return s.getLocalPort();
		}
	}
}
