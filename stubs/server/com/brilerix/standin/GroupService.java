/*
 * Stand-in for the app's server (test code, not the server itself): method 0x07, groups and their
 * members. Changes are told to the members as 0x09 group events.
 */
package com.brilerix.standin;

import com.brilerix.standin.Store.Group;
import com.brilerix.standin.Store.GroupCard;
import com.brilerix.standin.Store.Member;
import com.brilerix.standin.Store.User;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiProcessInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class GroupService implements TiProcessInterface {

	private final StandinServer _server;
	private final Store _store;

	GroupService(StandinServer server) {
		_server = server;
		_store = server.store;
	}

	@Override
	public void process(TiConnection con, TiTransaction t) {
		TiRequest r = t.getRequest();
		User u = StandinServer.session(con).user;
		int event = r.getEvent();
		if (event == 2 || event == 1) {
			if (event == 2) {
				List<TiHeader> list = new ArrayList<>();
				for (Group g : _store.groups.values())
					if (g.members.containsKey(u.id))
						list.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(_store.groupInfo(g, u.id))));
				StandinServer.stream(t, list, 20);
				return;
			}
			GroupCard info = TiObjectConverter.getObject(GroupCard.class, r.getHeader((byte) 10, (byte[]) null));
			Group g = new Group();
			g.info.id = _store.nextId();
			g.info.name = info == null ? null : info.name;
			g.info.datetime = System.currentTimeMillis();
			_store.groups.put(g.info.id, g);
			_store.addMember(g, u.id, 1);
			for (long id : users(r))
				_store.addMember(g, id, 0);
			t.sendResponse(StandinServer.ok(t, (byte) 10, _store.groupInfo(g, u.id)));
			notify(g, 16, u.id, g.members.keySet());
			_server.log("group " + g.info.id + " created by " + u.id);
			return;
		}
		Group g = _store.groups.get(r.getHeader((byte) 2, 0L));
		Member me = g == null ? null : g.members.get(u.id);
		if (me == null || me.level == 0 && (event == 15 || event == 17 || event == 33)) {
			_server.log("group request " + event + " of " + u.id + " refused on " + r.getHeader((byte) 2, 0L));
			t.sendResponse((byte) -3);
			return;
		}
		List<Long> others = new ArrayList<>(g.members.keySet());
		others.remove(u.id);
		switch (event) {
		case 3: {
			List<TiHeader> list = new ArrayList<>();
			for (long id : g.members.keySet())
				list.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(_store.member(g, id))));
			StandinServer.stream(t, list, 20);
			return;
		}
		case 4:
			if (!g.members.containsKey(r.getHeader((byte) 9, 0L)))
				break;
			t.sendResponse(StandinServer.ok(t, (byte) 10, _store.member(g, r.getHeader((byte) 9, 0L))));
			return;
		case 48:
			t.sendResponse(StandinServer.ok(t, (byte) 10, _store.groupInfo(g, u.id)));
			return;
		case 15:
			_store.groups.remove(g.info.id);
			notify(g, 18, u.id, others);
			break;
		case 63:
			Object left = _store.member(g, u.id);
			g.members.remove(u.id);
			notify(g, 6, u.id, others, left);
			if (g.members.isEmpty())
				_store.groups.remove(g.info.id);
			break;
		case 17: {
			Member m = g.members.get(r.getHeader((byte) 9, 0L));
			if (m == null)
				break;
			m.level = m.level == 0 ? 1 : 0;
			notify(g, m.level > 0 ? 3 : 4, u.id, g.members.keySet(), _store.member(g, m.userId));
			break;
		}
		case 31: {
			int action = r.getHeader((byte) 11, 0);
			if (action == 0 && !g.drive) {
				t.sendResponse((byte) -5);
				return;
			}
			if (action != 0)
				g.drive = action > 0;
			break;
		}
		case 32: {
			List<Object> added = new ArrayList<>();
			List<Long> ids = new ArrayList<>(), before = new ArrayList<>(g.members.keySet());
			for (long id : users(r))
				if (!g.members.containsKey(id)) {
					_store.addMember(g, id, 0);
					added.add(_store.member(g, id));
					ids.add(id);
				}
			notify(g, 5, u.id, before, added.toArray());
			notify(g, 16, u.id, ids);
			break;
		}
		case 33: {
			List<Object> removed = new ArrayList<>();
			List<Long> ids = new ArrayList<>();
			for (long id : users(r))
				if (id != u.id && g.members.containsKey(id)) {
					removed.add(_store.member(g, id));
					g.members.remove(id);
					ids.add(id);
				}
			notify(g, 17, u.id, ids);
			notify(g, 6, u.id, g.members.keySet(), removed.toArray());
			break;
		}
		case 34: {
			GroupCard info = TiObjectConverter.getObject(GroupCard.class, r.getHeader((byte) 10, (byte[]) null));
			if (info == null)
				break;
			g.info.name = info.name;
			g.info.picUrl = info.picUrl;
			g.info.desc = info.desc;
			for (long id : others)
				notify(g, 1, u.id, Collections.singleton(id), _store.groupInfo(g, id));
			break;
		}
		case 50:
			g.settings.put(u.id, r.getHeader((byte) 9, 0));
			break;
		default:
			t.sendResponse((byte) -6);
			return;
		}
		t.sendResponse(TiResponseCode.OK);
	}

	private List<Long> users(TiRequest r) {
		List<Long> ids = new ArrayList<>();
		for (TiHeader h : r.getHeaders((byte) 9))
			if (_store.users.containsKey(h.getLong()) && !ids.contains(h.getLong()))
				ids.add(h.getLong());
		return ids;
	}

	/** Sends group event 0x09/event {H1 group, H3 actor, H10 objects, H7 id, H8 time, H9 seq} to each user. */
	private void notify(Group g, int event, long actor, Collection<Long> to, Object... objects) {
		TiRequest r = new TiRequest(TiRequestMethod.GroupNotify);
		r.setEvent(event);
		r.addHeader((byte) 1, g.info.id);
		r.addHeader((byte) 3, actor);
		for (Object o : objects)
			r.addHeader(o, (byte) 10);
		r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
		r.addHeader((byte) 8, System.currentTimeMillis());
		r.addHeader((byte) 9, _store.nextId());
		for (long id : new ArrayList<>(to))
			_server.push(id, r);
	}
}
