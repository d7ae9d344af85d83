/*
 * Stand-in for the app's server (test code, not the server itself): method 0x04, the cloud drives
 * and every file transfer. Uploads are pulled from the client (0x04 {H7 key, H9 offset}) into the
 * data folder; downloads are streamed back in chunks.
 */
package com.brilerix.standin;

import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudDriveInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.standin.Store.Entry;
import com.brilerix.standin.Store.Group;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class DataService implements TiProcessInterface {

	static final long DRIVE_LIMIT = 1L << 30;
	private final StandinServer _server;
	private final Store _store;
	private final Map<String, Upload> _uploads = new HashMap<>();
	/** Running downloads by the hex of their key, for cancelling. */
	final Map<String, Sender> senders = new ConcurrentHashMap<>();

	private static class Upload {
		TiCloudFileInfo info;
		long root, parent, kept;
		File part;
		TiTransaction request;
	}

	/**
	 * Streams files as -13 responses of at most 16 KiB, each after the previous one is written, then
	 * -16 (or -14 once cancelled). A part is {File, Long offset, TiHeader[] headers of its first chunk}.
	 */
	static class Sender implements Runnable {
		private final TiTransaction _t;
		private final Iterator<Object[]> _parts;
		private final Runnable _done;
		private RandomAccessFile _in;
		private TiHeader[] _first;
		private boolean _started;
		volatile boolean cancelled;
		/** StandinServer.transferGate when the stream began: after the first chunk it waits for it. */
		CountDownLatch gate;

		Sender(TiTransaction t, List<Object[]> parts, Runnable done) {
			_t = t;
			_parts = parts.iterator();
			_done = done;
		}

		@Override
		public void run() {
			try {
				if (_started && gate != null)
					gate.await(60, TimeUnit.SECONDS);
				_started = true;
				if (cancelled) {
					finish((byte) -14);
					return;
				}
				while (_in == null || _first == null && _in.getFilePointer() >= _in.length()) {
					close();
					if (!_parts.hasNext()) {
						finish(TiResponseCode.OK);
						return;
					}
					Object[] p = _parts.next();
					_in = new RandomAccessFile((File) p[0], "r");
					_in.seek((Long) p[1]);
					_first = (TiHeader[]) p[2];
				}
				byte[] b = new byte[(int) Math.min(16384, _in.length() - _in.getFilePointer())];
				_in.readFully(b);
				TiResponse r = _t.buildResponse(TiResponseCode.Pending);
				if (_first != null)
					for (TiHeader h : _first)
						r.addHeader(h);
				_first = null;
				r.setBody(b);
				_t.sendResponse(r, this, this::close);
			} catch (IOException | InterruptedException e) {
				finish((byte) -3);
			}
		}

		private void finish(byte code) {
			close();
			_t.sendResponse(code);
			_done.run();
		}

		private void close() {
			try {
				if (_in != null)
					_in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_in = null;
		}
	}

	DataService(StandinServer server) {
		_server = server;
		_store = server.store;
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		User u = StandinServer.session(con).user;
		int event = r.getEvent();
		long root = r.getHeader((byte) 13, -1L);
		long parent = r.getHeader((byte) (event == 12 ? 9 : 7), 0L);
		if (!canUse(u, root) && event != 32 && event != 2 && event != 3) {
			t.sendResponse((byte) -3);
			return;
		}
		TiCloudDirectoryInfo model = event < 13 || event == 15 ? null : TiObjectConverter.getObject(TiCloudDirectoryInfo.class, r.getHeader((byte) 10, (byte[]) null));
		Entry e = model == null || model.id == null ? null : _store.entries.get(model.id);
		// Copy to chat (19): H7 is the folder's parent and H13 the chat area (-1), as MyCloudDriveActivity
		// sends them; the folder is found by its id, in a drive the user may use.
		if (event == 19 && e != null && canUse(u, e.root))
			root = e.root;
		if (e != null && (e.root != root || e.owner != (root == 1 ? u.id : 0)))
			e = null;
		switch (event) {
		case 32: {
			List<TiHeader> list = new ArrayList<>();
			list.add(drive(1, "My drive", u));
			list.add(drive(0, _store.company, u));
			for (Group g : _store.groups.values())
				if (g.drive && g.members.containsKey(u.id))
					list.add(drive(g.info.id, g.info.name, u));
			StandinServer.stream(t, list, 1);
			return;
		}
		case 1: {
			List<TiHeader> list = new ArrayList<>();
			for (Entry c : _store.children(root, u.id, parent))
				list.add(new TiHeader(c.dir ? (byte) 10 : (byte) 9, TiObjectConverter.getBytes(Store.model(c))));
			StandinServer.stream(t, list, 1);
			return;
		}
		case 15: {
			List<TiHeader> list = new ArrayList<>();
			// Case-sensitive, as the client marks the first case-sensitive match in each result.
			String text = r.getHeader((byte) 10, "");
			for (Entry c : new ArrayList<>(_store.entries.values()))
				if (c.root == root && c.owner == (root == 1 ? u.id : 0) && c.name.contains(text))
					list.add(new TiHeader(c.dir ? (byte) 7 : (byte) 10, TiObjectConverter.getBytes(Store.model(c))));
			StandinServer.stream(t, list, 1);
			return;
		}
		case 16:
			if (model == null || model.name == null || !isFolder(u, root, parent))
				break;
			t.sendResponse(StandinServer.ok(t, (byte) 10, Store.model(_store.entry(root, u.id, parent, true, model.name, u.id))));
			return;
		case 17:
		case 13:
			if (e == null || e.dir != (event == 17))
				break;
			remove(e);
			t.sendResponse(TiResponseCode.OK);
			return;
		case 18:
		case 14: {
			if (e == null || e.dir != (event == 18))
				break;
			if (r.getHeader((byte) 9) != null) {
				long target = r.getHeader((byte) 9, 0L);
				if (!canMove(u, e, target))
					break;
				e.parent = target;
			} else if (r.getBody() != null)
				e.name = r.getBody().getString();
			t.sendResponse(StandinServer.ok(t, (byte) 10, Store.model(e)));
			return;
		}
		case 19:
			if (e == null || !e.dir)
				break;
			t.sendResponse(StandinServer.ok(t, (byte) 10, Store.model(copy(e, -1, 0, 0))));
			return;
		case 12:
			upload(con, t, u, root, parent);
			return;
		case 2: {
			TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, r.getHeader((byte) 10, (byte[]) null));
			Entry f = info == null ? null : _store.entries.get(info.id);
			byte[] key = r.getHeader((byte) 7, (byte[]) null);
			long offset = r.getHeader((byte) 9, 0L);
			if (f == null || f.dir || key == null || offset < 0 || offset > f.blob.length()) {
				t.sendResponse((byte) -5);
				return;
			}
			String k = TiHelperHex.getHexString(key);
			Sender s = new Sender(t, Collections.singletonList(new Object[] { f.blob, offset, null }), () -> senders.remove(k));
			s.gate = _server.transferGate;
			senders.put(k, s);
			s.run();
			return;
		}
		case 3: {
			byte[] key = r.getHeader((byte) 7, new byte[0]);
			if (cancel(TiHelperHex.getHexString(key)) || cancel(TiUtil.toString(key).toUpperCase()))
				_server.log("download " + TiHelperHex.getHexString(key) + " cancelled");
			t.sendResponse(TiResponseCode.OK);
			return;
		}
		default:
			t.sendResponse((byte) -6);
			return;
		}
		t.sendResponse((byte) -3);
	}

	/** Marks the stream under the key cancelled: its sender ends it with -14 at its next chunk. False if there is none. */
	boolean cancel(String key) {
		Sender s = senders.get(key);
		if (s != null)
			s.cancelled = true;
		return s != null;
	}

	private boolean canUse(User u, long root) {
		Group g = _store.groups.get(root);
		return root >= -1 && root <= 1 || g != null && g.drive && g.members.containsKey(u.id);
	}

	private boolean isFolder(User u, long root, long id) {
		Entry e = _store.entries.get(id);
		return id == 0 || e != null && e.dir && e.root == root && e.owner == (root == 1 ? u.id : 0);
	}

	private boolean canMove(User u, Entry e, long target) {
		for (long p = target; p != 0; p = _store.entries.get(p).parent)
			if (p == e.id || !isFolder(u, e.root, p))
				return false;
		return true;
	}

	private TiHeader drive(long root, String name, User u) {
		TiCloudDriveInfo d = new TiCloudDriveInfo();
		d.typeId = (int) root;
		d.name = name;
		d.sizeUsed = used(u, root);
		d.sizeLimit = DRIVE_LIMIT;
		return new TiHeader((byte) 10, TiObjectConverter.getBytes(d));
	}

	private long used(User u, long root) {
		long used = 0;
		for (Entry e : _store.entries.values())
			if (e.root == root && e.owner == (root == 1 ? u.id : 0))
				used += e.size;
		return used;
	}

	/** The chat area (-1) has no quota. */
	private boolean fits(User u, long root, long size) {
		return root == -1 || used(u, root) + size <= DRIVE_LIMIT;
	}

	private void remove(Entry e) {
		_store.entries.remove(e.id);
		if (e.dir)
			for (Entry c : _store.children(e.root, e.owner, e.id))
				remove(c);
	}

	/** Copies a file or a folder tree; copied files share their stored content. */
	private Entry copy(Entry src, long root, long owner, long parent) {
		Entry c = _store.entry(root, owner, parent, src.dir, src.name, src.creator);
		c.blob = src.blob;
		c.thumb = src.thumb;
		c.size = src.size;
		c.md5sha1 = src.md5sha1;
		if (src.dir)
			for (Entry child : _store.children(src.root, src.owner, src.id))
				copy(child, root, owner, c.id);
		return c;
	}

	/**
	 * With a key (H7) the content is pulled from the client, from what is already stored of an earlier
	 * try; without one, H10 names a stored file that is filed again (chat attachment, copy to a drive).
	 */
	private void upload(TiConnection con, TiTransaction t, User u, long root, long parent) {
		TiRequest r = t.getRequest();
		TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, r.getHeader((byte) 10, (byte[]) null));
		byte[] key = r.getHeader((byte) 7, (byte[]) null);
		if (info == null || info.name == null || root != -1 && !isFolder(u, root, parent)) {
			t.sendResponse((byte) -3);
			return;
		}
		if (key == null) {
			Entry src = _store.entries.get(info.id);
			if (src == null || src.dir)
				t.sendResponse((byte) -5);
			else if (!fits(u, root, src.size))
				t.sendResponse((byte) -2);
			else {
				Entry c = src;
				if (root != -1) {
					c = copy(src, root, u.id, parent);
					c.name = info.name;
				}
				_server.log("filed " + src.id + " as " + c.id + " '" + c.name + "' in " + root + "/" + parent + " for " + u.id);
				t.sendResponse(StandinServer.ok(t, (byte) 10, Store.model(c)));
			}
			return;
		}
		String k = u.id + ":" + TiHelperHex.getHexString(key);
		Upload up = _uploads.get(k);
		if (!fits(u, root, info.size)) {
			t.sendResponse((byte) -2);
			return;
		}
		if (up == null) {
			up = new Upload();
			up.part = new File(_store.dir, "files/part-" + _store.nextId());
			_uploads.put(k, up);
		}
		up.info = info;
		up.root = root;
		up.parent = parent;
		up.request = t;
		up.kept = System.currentTimeMillis();
		final Upload fu = up;
		TiRequest pull = new TiRequest(TiRequestMethod.Data);
		pull.addHeader((byte) 7, key);
		pull.addHeader((byte) 9, up.part.length());
		TiTransaction pt = con.createTransaction(pull);
		pt.setEvent(new TiEventTransaction() {
			@Override
			public void responseReceived(TiTransaction transaction, TiResponse rsp) {
				synchronized (_server) {
					try {
						pulled(u, k, fu, rsp);
					} catch (IOException e) {
						_server.log("upload " + k + ": " + e);
						fu.request.sendResponse((byte) -3);
					}
				}
				_server.awaitTransferGate(rsp.getResponseCode());
			}

			@Override
			public void timeOut(TiTransaction transaction) {
				fu.request.sendResponse((byte) -3);
			}
		});
		pt.sendRequest();
	}

	private void pulled(User u, String k, Upload up, TiResponse rsp) throws IOException {
		byte[] body = rsp.getBody() == null ? new byte[0] : rsp.getBody().getValue();
		if (rsp.getResponseCode() == TiResponseCode.Pending) {
			Files.write(up.part.toPath(), body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			if (System.currentTimeMillis() - up.kept > 10000) {
				up.kept = System.currentTimeMillis();
				up.request.sendResponse(TiResponseCode.Pending);
			}
		} else if (rsp.getResponseCode() == TiResponseCode.OK) {
			_uploads.remove(k);
			Entry e = _store.entry(up.root, u.id, up.parent, false, up.info.name, u.id);
			e.blob = new File(_store.dir, "files/" + e.id);
			if (!up.part.exists())
				up.part.createNewFile();
			Files.move(up.part.toPath(), e.blob.toPath());
			e.size = e.blob.length();
			e.md5sha1 = up.info.md5sha1;
			if (body.length > 0) {
				e.thumb = new File(e.blob.getPath() + ".thumb");
				Files.write(e.thumb.toPath(), body);
			}
			_server.log("stored file " + e.id + " '" + e.name + "' (" + e.size + " bytes) from " + u.id);
			up.request.sendResponse(StandinServer.ok(up.request, (byte) 10, Store.model(e)));
		} else {
			_server.log("upload " + k + " stopped (" + rsp.getResponseCode() + ") at " + up.part.length());
			up.request.sendResponse(rsp.getResponseCode() == -14 ? (byte) -14 : (byte) -3);
		}
	}
}
