/*
 * Stand-in for the app's server (test code, not the server itself): the state it keeps in memory,
 * loaded from a seed file; file contents live in the data folder.
 */
package com.brilerix.standin;

import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiMailInfo;
import com.brilerix.models.TiStructureInfo;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

	/**
	 * The wire form of com.brilerix.im.model.TiContactInfo (same field ids). That class cannot be
	 * loaded without the running Android app (its static block reads app strings) and needs the
	 * app's whole build, so the server keeps its own copy of the layout.
	 */
	public static class Card {
		@TiFieldAnnotation(id = 1) public long userId;
		@TiFieldAnnotation(id = 2) public String contactName;
		@TiFieldAnnotation(id = 3) public String nickName;
		@TiFieldAnnotation(id = 4) public int gender;
		@TiFieldAnnotation(id = 5) public String title;
		@TiFieldAnnotation(id = 6, fieldtype = TiFieldType.StringArray) public ArrayList<String> department;
		@TiFieldAnnotation(id = 7) public String company;
		@TiFieldAnnotation(id = 8) public long birthday;
		@TiFieldAnnotation(id = 9) public String pictureUrl;
		@TiFieldAnnotation(id = 10) public String mainPhone;
		@TiFieldAnnotation(id = 11, fieldtype = TiFieldType.StringArray) public ArrayList<String> phoneArray;
		@TiFieldAnnotation(id = 12, fieldtype = TiFieldType.StringArray) public ArrayList<String> mainEmail;
		@TiFieldAnnotation(id = 13, fieldtype = TiFieldType.StringArray) public ArrayList<String> emailArray;
		@TiFieldAnnotation(id = 14) public String region;
		@TiFieldAnnotation(id = 15) public String status;
		@TiFieldAnnotation(id = 16) public String aliasName;
	}

	/** The wire form of com.brilerix.im.model.TiGroupMember, whose field 5 is a TiContactInfo. */
	public static class Member {
		@TiFieldAnnotation(id = 1) public long userId;
		@TiFieldAnnotation(id = 2) public int level;
		@TiFieldAnnotation(id = 3) public String nickName;
		@TiFieldAnnotation(id = 4) public long dateTime;
		@TiFieldAnnotation(id = 5, fieldtype = TiFieldType.Object) public Card contactInfo;
	}

	/** The wire form of com.brilerix.im.model.TiGroupInfo, kept here for the same reason. */
	public static class GroupCard {
		@TiFieldAnnotation(id = 1) public long id;
		@TiFieldAnnotation(id = 2) public String name;
		@TiFieldAnnotation(id = 3) public String picUrl;
		@TiFieldAnnotation(id = 4) public String desc;
		@TiFieldAnnotation(id = 5) public long datetime;
		@TiFieldAnnotation(id = 6) public int settings;
	}

	public static class User {
		public long id;
		public int dept;
		public String mobile;
		public Card card = new Card();
		/** MD5(domain:password) and MD5(MD5(password@domain)); null until a password is set. */
		public byte[] s1, s2;
		public byte[] token, password, credential;
		public final Set<Long> contacts = new HashSet<>(), blocked = new HashSet<>();
		public final Map<Long, String> alias = new HashMap<>();
	}

	public static class Group {
		public GroupCard info = new GroupCard();
		public final LinkedHashMap<Long, Member> members = new LinkedHashMap<>();
		public final Map<Long, Integer> settings = new HashMap<>();
		public boolean drive;
	}

	/** A cloud-drive folder or file. Root 1 is each user's own drive (owner), -1 the chat area. */
	public static class Entry {
		public long id, root, owner, parent, creator, time, size;
		public boolean dir;
		public String name;
		public byte[] md5sha1;
		public File blob, thumb;
	}

	public static class Msg {
		public long seq, time, from, to;
		public boolean group, recalled;
		public byte[] msgId;
		/** The type (H11), attachments (H10 values) and body as sent. */
		public int type;
		public final List<byte[]> attachments = new ArrayList<>();
		public String body;
	}

	public static class Mail {
		public long id, from, time;
		public TiMailInfo info;
		/** {Integer type, String name, File content}, in order. */
		public final List<Object[]> parts = new ArrayList<>();
		public final Set<Long> readers = new HashSet<>();
	}

	public String domain, company;
	public final Map<Integer, TiStructureInfo> depts = new LinkedHashMap<>();
	public final Map<Integer, Integer> deptParent = new HashMap<>();
	public final Map<Long, User> users = new LinkedHashMap<>();
	public final Map<Long, Group> groups = new LinkedHashMap<>();
	public final Map<Long, Entry> entries = new LinkedHashMap<>();
	public final Map<String, Msg> messages = new HashMap<>();
	public final Map<Long, Mail> mails = new HashMap<>();
	public final File dir;
	private long _ids = 1000000;

	public Store(File seed, File dir) throws IOException {
		this.dir = dir;
		new File(dir, "files").mkdirs();
		for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("#") || f.length < 2)
				continue;
			switch (f[0]) {
			case "domain":
				domain = f[1];
				company = f[2];
				break;
			case "dept":
				TiStructureInfo d = new TiStructureInfo();
				d.id = Integer.parseInt(f[1]);
				d.name = f[3];
				depts.put(d.id, d);
				deptParent.put(d.id, Integer.parseInt(f[2]));
				break;
			case "user":
				User u = addUser(Long.parseLong(f[1]), f[2]);
				if (!f[3].isEmpty())
					setPassword(u, f[3]);
				u.card.nickName = f[4];
				u.card.contactName = f[4];
				u.card.gender = Integer.parseInt(f[5]);
				u.card.department = new ArrayList<>(Arrays.asList(depts.get(Integer.parseInt(f[6])).name));
				u.dept = Integer.parseInt(f[6]);
				u.card.title = f[7];
				u.card.mainEmail = new ArrayList<>(Arrays.asList(f[8]));
				for (String id : f[9].split(","))
					if (!id.isEmpty())
						u.contacts.add(Long.parseLong(id));
				break;
			case "group":
				Group g = new Group();
				g.info.id = Long.parseLong(f[1]);
				g.info.name = f[2];
				g.info.datetime = System.currentTimeMillis();
				groups.put(g.info.id, g);
				for (String id : f[4].split(","))
					addMember(g, Long.parseLong(id), id.equals(f[3]) ? 1 : 0);
				break;
			}
		}
	}

	public synchronized long nextId() {
		return ++_ids;
	}

	public User addUser(long id, String mobile) {
		User u = new User();
		u.id = id;
		u.mobile = mobile;
		u.card.userId = id;
		u.card.mainPhone = mobile;
		u.card.company = company;
		users.put(id, u);
		return u;
	}

	public void setPassword(User u, String password) {
		u.s1 = TiHelperDigest.md5(TiUtil.getBytes(domain + ":" + password));
		u.s2 = TiHelperDigest.md5(TiHelperDigest.md5(TiUtil.getBytes(password + "@" + domain)));
	}

	public User userByMobile(String mobile) {
		for (User u : users.values())
			if (u.mobile.equals(mobile))
				return u;
		return null;
	}

	public User userByMail(String address) {
		for (User u : users.values())
			if (u.card.mainEmail != null && u.card.mainEmail.contains(address))
				return u;
		return null;
	}

	/** A field-for-field copy made through the wire form. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T o) {
		return (T) TiObjectConverter.getObject(o.getClass(), TiObjectConverter.getBytes(o));
	}

	/** The card of u as viewer sees it, with viewer's alias. */
	public Card card(User viewer, User u) {
		Card c = copy(u.card);
		c.aliasName = viewer == null ? null : viewer.alias.get(u.id);
		return c;
	}

	public GroupCard groupInfo(Group g, long viewer) {
		GroupCard info = copy(g.info);
		Integer s = g.settings.get(viewer);
		info.settings = s == null ? 0 : s;
		return info;
	}

	public Member addMember(Group g, long userId, int level) {
		Member m = new Member();
		m.userId = userId;
		m.level = level;
		m.dateTime = System.currentTimeMillis();
		g.members.put(userId, m);
		return m;
	}

	public Member member(Group g, long userId) {
		Member m = copy(g.members.get(userId));
		m.contactInfo = card(null, users.get(userId));
		return m;
	}

	public Entry entry(long root, long owner, long parent, boolean dir, String name, long creator) {
		Entry e = new Entry();
		e.id = nextId();
		e.root = root;
		e.owner = root == 1 ? owner : 0;
		e.parent = parent;
		e.dir = dir;
		e.name = name;
		e.creator = creator;
		e.time = System.currentTimeMillis();
		entries.put(e.id, e);
		return e;
	}

	public List<Entry> children(long root, long owner, long parent) {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries.values())
			if (e.root == root && e.owner == (root == 1 ? owner : 0) && e.parent == parent)
				list.add(e);
		return list;
	}

	public static Object model(Entry e) {
		if (e.dir) {
			TiCloudDirectoryInfo d = new TiCloudDirectoryInfo();
			d.id = e.id;
			d.name = e.name;
			d.creatorId = e.creator;
			d.createTime = e.time;
			return d;
		}
		TiCloudFileInfo f = new TiCloudFileInfo();
		f.id = e.id;
		f.name = e.name;
		f.creatorId = e.creator;
		f.createTime = e.time;
		f.path = TiUtil.getBytes(e.blob.getName());
		f.size = e.size;
		f.md5sha1 = e.md5sha1;
		return f;
	}
}
