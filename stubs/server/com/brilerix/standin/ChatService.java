/*
 * Stand-in for the app's server (test code, not the server itself): methods 0x02 (one-to-one) and
 * 0x08 (group) chat messages and their recall. Each message is stored, answered with its time and
 * sequence and delivered as 0x01 / 0x08 to the recipients' connections. The emotion GIFs it serves
 * (file?e=emotion_gifNNNN.gif) are made from the app's emotion previews into the data folder.
 */
package com.brilerix.standin;

import com.brilerix.standin.Store.Group;
import com.brilerix.standin.Store.Msg;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiProcessInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class ChatService implements TiProcessInterface {

	private final StandinServer _server;
	private final Store _store;

	ChatService(StandinServer server) {
		_server = server;
		_store = server.store;
		File[] previews = new File(System.getProperty("basedir", "."), "src/main/res/drawable-xhdpi").listFiles((d, n) -> n.matches("emotion_gif\\d{4}\\.png"));
		File dir = new File(_store.dir, "emotions");
		dir.mkdirs();
		for (File png : previews == null ? new File[0] : previews)
			try {
				BufferedImage image = ImageIO.read(png), rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
				ImageIO.write(rgb, "gif", new File(dir, png.getName().replace(".png", ".gif")));
			} catch (IOException e) {
				server.log("emotion " + png + ": " + e);
			}
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		User u = StandinServer.session(con).user;
		boolean group = r.getMethod() == TiRequestMethod.GroupMessage;
		long to = r.getHeader((byte) 2, 0L);
		byte[] msgId = r.getHeader((byte) 7, (byte[]) null);
		Group g = group ? _store.groups.get(to) : null;
		if (msgId == null || (group ? g == null || !g.members.containsKey(u.id) : !_store.users.containsKey(to))) {
			t.sendResponse((byte) -3);
			return;
		}
		String key = TiHelperHex.getHexString(msgId);
		Msg m = _store.messages.get(key);
		boolean recall = r.getHeader((byte) 11, 0) == -1;
		if (m != null && (m.from != u.id || m.to != to) || recall && m == null) {
			t.sendResponse((byte) -3);
			return;
		}
		if (recall && System.currentTimeMillis() - m.time > _server.recallLimitMillis) {
			TiResponse rsp = t.buildResponse((byte) -3);
			rsp.addHeader((byte) 8, _server.recallLimitMillis);
			t.sendResponse(rsp);
			return;
		}
		if (m == null || recall) {
			if (m == null) {
				m = new Msg();
				m.seq = _store.nextId();
				m.time = System.currentTimeMillis();
				m.from = u.id;
				m.to = to;
				m.group = group;
				m.msgId = msgId;
				m.type = r.getHeader((byte) 11, 0);
				for (TiHeader h : r.getHeaders((byte) 10))
					m.attachments.add(h.getValue());
				m.body = r.getBody() == null ? null : r.getBody().getString();
				_store.messages.put(key, m);
			}
			m.recalled |= recall;
			TiRequest push = new TiRequest(group ? TiRequestMethod.GroupMessage : TiRequestMethod.Service);
			push.addHeader((byte) 1, group ? to : u.id);
			if (group)
				push.addHeader((byte) 3, u.id);
			for (TiHeader h : r.getHeaders())
				if (h.getType() == 7 || h.getType() == 10 || h.getType() == 11)
					push.addHeader(h);
			push.addHeader((byte) 8, m.time);
			push.addHeader((byte) 9, m.seq);
			if (!recall)
				push.setBody(r.getBody());
			if (group) {
				for (long id : g.members.keySet())
					if (!recall || id != u.id)
						_server.push(id, push);
			} else if (!_store.users.get(to).blocked.contains(u.id))
				_server.push(to, push);
			_server.log((recall ? "recalled " : "message ") + key + " from " + u.id + " to " + (group ? "group " : "") + to);
		}
		TiResponse rsp = t.buildResponse(TiResponseCode.OK);
		rsp.addHeader((byte) 8, m.time);
		rsp.addHeader((byte) 9, m.seq);
		t.sendResponse(rsp);
	}
}
