/*
 * Stand-in for the app's server (test code, not the server itself): method 0x01, contacts, the
 * organisation tree, the user's own card and the application list (AppService).
 */
package com.brilerix.standin;

import com.brilerix.standin.Store.Card;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiProcessInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class ContactService implements TiProcessInterface {

	private final StandinServer _server;
	private final Store _store;

	ContactService(StandinServer server) {
		_server = server;
		_store = server.store;
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		User u = StandinServer.session(con).user;
		User other = _store.users.get(r.getHeader((byte) (r.getEvent() == 18 ? 2 : r.getEvent() == 113 ? 9 : 7), 0L));
		switch (r.getEvent()) {
		case 16:
			StandinServer.stream(t, cards(u, u.contacts, (byte) 10), 20);
			return;
		case 32:
			// the client reads one card from each -13 response
			StandinServer.stream(t, cards(u, u.blocked, (byte) 10), 1);
			return;
		case 4: {
			Card c = TiObjectConverter.getObject(Card.class, r.getHeader((byte) 10, (byte[]) null));
			if (c == null)
				break;
			c.userId = u.id;
			c.aliasName = null;
			u.card = c;
			t.sendResponse(StandinServer.ok(t, (byte) 10, _store.card(u, u)));
			for (User x : _store.users.values())
				if (x != u && _server.online.containsKey(x.id)) {
					TiRequest notify = new TiRequest(TiRequestMethod.Notify);
					notify.setEvent(1);
					notify.addHeader(_store.card(x, u), (byte) 10);
					_server.push(x.id, notify);
				}
			return;
		}
		case 17:
		case 113:
			if (other == null)
				break;
			t.sendResponse(StandinServer.ok(t, (byte) 10, _store.card(u, other)));
			return;
		case 18:
			if (other == null)
				break;
			String alias = r.getHeader((byte) 10, "");
			if (alias.isEmpty())
				u.alias.remove(other.id);
			else
				u.alias.put(other.id, alias);
			t.sendResponse(StandinServer.ok(t, (byte) 10, _store.card(u, other)));
			return;
		case 19:
		case 20:
		case 33:
		case 34:
			if (other == null)
				break;
			Collection<Long> set = r.getEvent() < 30 ? u.contacts : u.blocked;
			if (r.getEvent() % 2 == 1) {
				set.add(other.id);
				(set == u.contacts ? u.blocked : u.contacts).remove(other.id);
			} else
				set.remove(other.id);
			_server.log("contacts of " + u.id + ": " + u.contacts + ", blocked " + u.blocked + " after " + r.getEvent() + " on " + other.id);
			t.sendResponse(r.getEvent() == 19 ? StandinServer.ok(t, (byte) 10, _store.card(u, other)) : t.buildResponse(TiResponseCode.OK));
			return;
		case 48: {
			int dept = r.getHeader((byte) 7, 0);
			List<TiHeader> list = new ArrayList<>();
			for (Map.Entry<Integer, Integer> e : _store.deptParent.entrySet())
				if (e.getValue() == dept)
					list.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(_store.depts.get(e.getKey()))));
			for (User x : _store.users.values())
				if (x.dept == dept && dept != 0)
					list.add(new TiHeader((byte) 7, TiObjectConverter.getBytes(_store.card(u, x))));
			StandinServer.stream(t, list, 20);
			return;
		}
		case 64:
			_server.apps.list(t);
			return;
		default:
			t.sendResponse((byte) -6);
			return;
		}
		t.sendResponse((byte) -3);
	}

	private List<TiHeader> cards(User viewer, Collection<Long> ids, byte type) {
		List<TiHeader> list = new ArrayList<>();
		for (Long id : ids)
			if (_store.users.containsKey(id))
				list.add(new TiHeader(type, TiObjectConverter.getBytes(_store.card(viewer, _store.users.get(id)))));
		return list;
	}
}
