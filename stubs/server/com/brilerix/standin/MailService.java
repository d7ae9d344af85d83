/*
 * Stand-in for the app's server (test code, not the server itself): method 0x0A, mail. A sent mail
 * is pulled from the client (0x0A {H7 key, H9 size limit}), kept in the data folder and delivered
 * as 0x01 type 9 to recipients that are users of the domain; other addresses are only logged.
 */
package com.brilerix.standin;

import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiMailAddress;
import com.brilerix.models.TiMailInfo;
import com.brilerix.standin.Store.Entry;
import com.brilerix.standin.Store.Mail;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiProcessInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

class MailService implements TiProcessInterface {

	private final StandinServer _server;
	private final Store _store;
	private final DataService _data;

	MailService(StandinServer server, DataService data) {
		_server = server;
		_store = server.store;
		_data = data;
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		User u = StandinServer.session(con).user;
		byte[] key = r.getHeader((byte) 7, (byte[]) null);
		switch (r.getEvent()) {
		case 16: {
			List<String> to = new ArrayList<>();
			for (TiHeader h : r.getHeaders((byte) 10))
				to.add(h.getString());
			if (key == null || to.isEmpty())
				break;
			Mail m = new Mail();
			m.id = _store.nextId();
			m.from = u.id;
			File folder = new File(_store.dir, "mail/" + m.id);
			folder.mkdirs();
			long[] kept = { System.currentTimeMillis() };
			boolean[] gone = { false };
			TiRequest pull = new TiRequest(TiRequestMethod.Mail);
			pull.addHeader((byte) 7, key);
			pull.addHeader((byte) 9, _server.mailSizeLimit);
			TiTransaction pt = con.createTransaction(pull);
			pt.setEvent(new TiEventTransaction() {
				@Override
				public void responseReceived(TiTransaction transaction, TiResponse rsp) {
					synchronized (_server) {
						try {
							if (rsp.getResponseCode() == TiResponseCode.Pending) {
								gone[0] |= !pulled(m, folder, rsp);
								if (System.currentTimeMillis() - kept[0] > 10000) {
									kept[0] = System.currentTimeMillis();
									t.sendResponse(TiResponseCode.Pending);
								}
							} else if (rsp.getResponseCode() == TiResponseCode.OK && m.info != null && !gone[0]) {
								inline(m);
								deliver(u, m, r.getHeader((byte) 13, ""), to);
								TiResponse ok = t.buildResponse(TiResponseCode.OK);
								ok.addHeader((byte) 7, m.id);
								ok.addHeader((byte) 8, m.time);
								t.sendResponse(ok);
							} else {
								_server.log("mail " + m.id + " from " + u.id + ": pull ended with " + rsp.getResponseCode() + ", not sent");
								t.sendResponse((byte) -3);
							}
						} catch (IOException e) {
							_server.log("mail " + m.id + ": " + e);
							t.sendResponse((byte) -3);
						}
					}
					_server.awaitTransferGate(rsp.getResponseCode());
				}

				@Override
				public void timeOut(TiTransaction transaction) {
					_server.log("mail " + m.id + " from " + u.id + ": pull timed out, not sent");
					t.sendResponse((byte) -3);
				}
			});
			pt.sendRequest();
			return;
		}
		case 17: {
			Mail m = _store.mails.get(r.getHeader((byte) 9, 0L));
			if (key == null || m == null || m.from != u.id && !m.readers.contains(u.id)) {
				t.sendResponse((byte) -5);
				return;
			}
			List<Object[]> parts = new ArrayList<>();
			for (Object[] p : m.parts) {
				int type = (Integer) p[0];
				List<TiHeader> first = new ArrayList<>();
				first.add(new TiHeader((byte) 11, type));
				if (type < 2)
					first.add(new TiHeader((byte) 13, "UTF-8"));
				else
					first.add(new TiHeader((byte) 7, (String) p[1]));
				if (type == 2)
					first.add(new TiHeader((byte) 9, (String) p[1]));
				parts.add(new Object[] { p[2], 0L, first.toArray(new TiHeader[0]) });
			}
			String k = TiHelperHex.getHexString(key);
			DataService.Sender s = new DataService.Sender(t, parts, () -> {
				_data.senders.remove(k);
				_server.log("mail " + m.id + " to " + u.id + ": stream ended");
			});
			s.gate = _server.transferGate;
			_data.senders.put(k, s);
			_server.log("mail " + m.id + " to " + u.id + ": streaming");
			s.run();
			return;
		}
		case 18: {
			if (key != null && _data.cancel(TiHelperHex.getHexString(key)))
				_server.log("mail download " + TiHelperHex.getHexString(key) + " cancelled");
			t.sendResponse(TiResponseCode.OK);
			return;
		}
		default:
			t.sendResponse((byte) -6);
			return;
		}
		t.sendResponse((byte) -3);
	}

	/**
	 * One -13 of the pull: the mail info, the first chunk of a part ({H11 type, [H7 name]}) or a further chunk.
	 * False for a cloud file that is no longer on the drive: the mail cannot go.
	 */
	private boolean pulled(Mail m, File folder, TiResponse rsp) throws IOException {
		byte[] body = rsp.getBody() == null ? new byte[0] : rsp.getBody().getValue();
		if (rsp.getHeader((byte) 11) != null) {
			int type = rsp.getHeader((byte) 11).getInt();
			if (type == 5) {
				TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, rsp.getHeader((byte) 10, (byte[]) null));
				Entry e = info == null ? null : _store.entries.get(info.id);
				if (e == null || e.dir) {
					_server.log("mail " + m.id + ": cloud file " + (info == null ? "?" : info.id) + " not found");
					return false;
				}
				m.parts.add(new Object[] { 4, e.name, e.blob });
				return true;
			}
			String name = rsp.getHeader((byte) 7, type == 0 ? "001.txt" : "001.html");
			File f = new File(folder, String.valueOf(m.parts.size()));
			m.parts.add(new Object[] { type, type == 2 ? name : name.substring(name.lastIndexOf('/') + 1), f });
			Files.write(f.toPath(), body);
		} else if (rsp.getHeader((byte) 10) != null && m.info == null) {
			m.info = TiObjectConverter.getObject(TiMailInfo.class, rsp.getHeader((byte) 10).getValue());
			_server.log("mail " + m.id + " from " + m.from + ": pulling");
		} else if (!m.parts.isEmpty())
			Files.write(((File) m.parts.get(m.parts.size() - 1)[2]).toPath(), body, StandardOpenOption.APPEND);
		return true;
	}

	/** An inline image comes under its sender's local path, which the HTML's img src holds; the HTML refers to it by content id instead. */
	private static void inline(Mail m) throws IOException {
		for (Object[] p : m.parts)
			if ((Integer) p[0] == 2) {
				String path = (String) p[1];
				p[1] = path.substring(path.lastIndexOf('/') + 1);
				for (Object[] h : m.parts)
					if ((Integer) h[0] == 1) {
						Path html = ((File) h[2]).toPath();
						Files.write(html, new String(Files.readAllBytes(html), UTF_8).replace("file://" + path, "cid:" + p[1]).getBytes(UTF_8));
					}
			}
	}

	private void deliver(User u, Mail m, String from, List<String> to) {
		m.time = System.currentTimeMillis();
		if (m.info.postDateTime == null)
			m.info.postDateTime = m.time;
		if (m.info.fromMailAddress == null)
			m.info.fromMailAddress = new TiMailAddress(u.card.nickName, from);
		_store.mails.put(m.id, m);
		for (String address : to) {
			User r = _store.userByMail(address);
			if (r == null || !m.readers.add(r.id)) {
				_server.log("mail " + m.id + " to " + address + ": not a user of " + _store.domain + ", kept only");
				continue;
			}
			TiRequest push = new TiRequest(TiRequestMethod.Service);
			push.addHeader((byte) 1, u.id);
			push.addHeader((byte) 11, 9);
			push.addHeader(m.info, (byte) 10);
			push.addHeader((byte) 13, from);
			push.addHeader((byte) 3, m.id);
			push.addHeader((byte) 7, TiHelperDigest.getRandomKey());
			push.addHeader((byte) 8, m.time);
			push.addHeader((byte) 9, _store.nextId());
			push.setBody(m.info.subject);
			_server.push(r.id, push);
			_server.log("mail " + m.id + " from " + u.id + " to " + r.id);
		}
	}
}
