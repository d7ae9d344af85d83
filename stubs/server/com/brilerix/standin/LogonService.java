/*
 * Stand-in for the app's server (test code, not the server itself): method 0x70, the socket logon
 * in three steps (user id -> nonce, digest -> credential, empty -> logged on) and keep-alive.
 */
package com.brilerix.standin;

import com.brilerix.standin.StandinServer.Session;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiProcessInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

class LogonService implements TiProcessInterface {

	private final StandinServer _server;

	LogonService(StandinServer server) {
		_server = server;
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		Session s = StandinServer.session(con);
		if (r.getHeader((byte) 12) != null) {
			byte[] digest = r.getHeader((byte) 12).getValue();
			User u = s.user;
			boolean ok = u != null && s.nonce != null && u.token != null && digest.length == 32
					&& Arrays.equals(Arrays.copyOf(digest, 16), TiHelperDigest.md5(ByteBuffer.allocate(40).putLong(u.id).put(u.token).put(s.nonce).array()))
					&& Arrays.equals(Arrays.copyOfRange(digest, 16, 32), TiHelperDigest.md5(u.password));
			s.nonce = null;
			if (!ok) {
				_server.log("logon refused: " + (u == null ? "no user" : u.id));
				t.sendResponse((byte) -4);
				return;
			}
			s.authed = true;
			u.credential = Http.random(16);
			TiResponse rsp = t.buildResponse(TiResponseCode.OK);
			rsp.addHeader((byte) 12, u.credential);
			t.sendResponse(rsp);
		} else if (r.getHeader((byte) 1) != null) {
			s.user = _server.store.users.get(r.getHeader((byte) 1).getLong());
			s.authed = false;
			if (s.user == null) {
				t.sendResponse((byte) -5);
				return;
			}
			s.nonce = Http.random(16);
			TiResponse rsp = t.buildResponse(TiResponseCode.OK);
			rsp.addHeader((byte) 7, s.nonce);
			t.sendResponse(rsp);
		} else if (s.authed) {
			t.sendResponse(TiResponseCode.OK);
			if (_server.online.get(s.user.id) != con) {
				_server.log("logged on: " + s.user.id);
				_server.goOnline(s.user, con);
			} else
				_server.log("keep-alive: " + s.user.id);
		} else
			t.sendResponse((byte) -4);
	}
}
