// Stand-in for the app's backend (a Discuz-style PHP forum with the app's own JSON calls): the
// server's state. Everything a user can create lives here in memory; the operator's lists (places,
// city events, companies, investors, people, verified users, cities) come from data.txt.
package ju.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all server state in memory behind synchronized methods, and one counter, ids, hands out
 * every uid, tid, pid, comment, notice, board and attachment id, so no two of them are ever equal.
 * Handlers call register or login, then session for a random sid, and sessionUid maps that sid
 * back to a uid, with 0 for a guest. Replies, comments, likes, follows, invitations, tips and
 * verification decisions each add a Notice through notice, which skips self-notices and unknown
 * uids and puts the newest first. balance is recomputed from received tips minus withdrawals
 * rather than stored. load posts the operator's rows as uid-0 threads and records each row's key,
 * so a later row can refer to the tid of an earlier one.
 */
public class Model {

	public static final class User {
		public final int uid;
		public final long regdate = now();
		public String username, password, phone, email, company, position, realname, bio = "";
		public byte[] avatar;
		/** Targets (uid) or threads (tid) mapped to the time of the follow / 赞 / like. */
		public final Map<Integer, Long> following = new LinkedHashMap<>(), userliking = new LinkedHashMap<>(),
				liked = new LinkedHashMap<>();
		public final Set<String> accounts = new LinkedHashSet<>();

		User(int uid) {
			this.uid = uid;
		}
	}

	public static final class Thread {
		public final int tid, fid, special, authorid;
		public final long dateline = now();
		public final String subject, link;
		/** Kind-specific fields: place, investor, people, company and project data. */
		public final Map<String, String> ex = new LinkedHashMap<>();
		public final List<Post> posts = new ArrayList<>();
		public final Set<Integer> invited = new LinkedHashSet<>();
		/** Invitations (special 14): the invited user, and the parties who removed it from their list. */
		public int touid;
		public final Set<Integer> hidden = new HashSet<>();

		Thread(int tid, int fid, int authorid, String subject, String link) {
			this.tid = tid;
			this.fid = fid;
			this.special = special(fid);
			this.authorid = authorid;
			this.subject = subject;
			this.link = link;
		}

		public String ex(String k) {
			return ex.getOrDefault(k, "");
		}
	}

	public static final class Post {
		public final int pid, tid, authorid;
		public final long dateline = now();
		/** The poster's own text (HTML-escaped) and the quote markup put before it, or "". */
		public final String text, quote;
		public final List<Comment> comments = new ArrayList<>();

		Post(int pid, int tid, int authorid, String text, String quote) {
			this.pid = pid;
			this.tid = tid;
			this.authorid = authorid;
			this.text = text;
			this.quote = quote;
		}
	}

	public static final class Comment {
		public final int id, pid, tid, authorid, ruid;
		public final long dateline = now();
		public final String text, rusername;

		Comment(int id, Post p, int authorid, String text, int ruid, String rusername) {
			this.id = id;
			this.pid = p.pid;
			this.tid = p.tid;
			this.authorid = authorid;
			this.text = text;
			this.ruid = ruid;
			this.rusername = rusername;
		}
	}

	public static final class Board {
		public final int ctid, owner;
		public final String name;
		public final Map<Integer, Long> tids = new LinkedHashMap<>();
		public final Set<Integer> followers = new LinkedHashSet<>();

		Board(int ctid, int owner, String name) {
			this.ctid = ctid;
			this.owner = owner;
			this.name = name;
		}
	}

	public static final class Notice {
		public final int id, uid, authorid, tid, special;
		public final long dateline = now();
		/** The tip's amount (threadreward) or the refusal's reason (verifyvid1refusal), else "". */
		public final String type, subject, text;
		public boolean isnew = true;

		Notice(int id, int uid, String type, int authorid, Thread t, String text) {
			this.id = id;
			this.uid = uid;
			this.type = type;
			this.authorid = authorid;
			this.tid = t == null ? 0 : t.tid;
			// user-level notices (follow, 赞, reward) carry special 0, thread notices the thread's
			this.special = t == null || type.equals("threadreward") ? 0 : t.special;
			this.subject = t == null ? "" : t.subject;
			this.text = text;
		}
	}

	public static final class Message {
		public final int from, to;
		public final long dateline = now();
		public final String text;

		Message(int from, int to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	public static final class Tip {
		public final int payer, receiver, tid, special;
		public final long cents, dateline = now();
		public final String subject;

		Tip(int payer, int receiver, Thread t, long cents) {
			this.payer = payer;
			this.receiver = receiver;
			this.tid = t == null ? 0 : t.tid;
			this.special = t == null ? 0 : t.special;
			this.subject = t == null ? "" : t.subject;
			this.cents = cents;
		}
	}

	public static final class Withdrawal {
		public final int uid;
		public final long cents, dateline = now();
		public final String type, account, status = "0";

		Withdrawal(int uid, String type, String account, long cents) {
			this.uid = uid;
			this.type = type;
			this.account = account;
			this.cents = cents;
		}
	}

	/** The user behind uid 0: the operator's threads and unknown uids. */
	public static final User NOBODY = new User(0);
	static {
		NOBODY.username = NOBODY.password = NOBODY.phone = NOBODY.email = "";
		NOBODY.company = NOBODY.position = NOBODY.realname = "";
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Thread> threads = new LinkedHashMap<>();
	public final Map<Integer, Board> boards = new LinkedHashMap<>();
	public final List<Notice> notices = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	/** Conversations with unread messages, as "reader:other". */
	public final Set<String> unread = new HashSet<>();
	public final List<Tip> tips = new ArrayList<>();
	public final List<Withdrawal> withdrawals = new ArrayList<>();
	public final List<String[]> feedback = new ArrayList<>();
	/** The app version (versionCode) the operator publishes; a higher one than the app's offers the update. */
	public volatile String version = "1";
	/** Stored files (uploads) by relative path, and attachment ids to paths. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<Integer, String> attachments = new HashMap<>();
	/** Operator data: cities, verification tags, verified users by name, investment events. */
	public final List<Map<String, String>> cities = new ArrayList<>(), events = new ArrayList<>();
	public final Map<String, Map<String, String>> tags = new LinkedHashMap<>(), verified = new HashMap<>();
	/** Applications to be verified (BecomeThey) by uid: realname, company, position, intro, state, reason. */
	public final Map<Integer, Map<String, String>> applications = new HashMap<>();

	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, String[]> sms = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int ids;

	/** Unix seconds from the real clock (Instant, which a Robolectric sandbox leaves alone). */
	public static long now() {
		return Instant.now().getEpochSecond();
	}

	/** Discuz-style display time: 刚刚, N 分钟前, N 小时前, else the date. */
	public static String when(long t) {
		long d = now() - t;
		if (d < 60) return "刚刚";
		if (d < 3600) return d / 60 + " 分钟前";
		if (d < 86400) return d / 3600 + " 小时前";
		return new SimpleDateFormat("yyyy-M-d HH:mm").format(new Date(t * 1000));
	}

	/** The forum's special (content kind) of each fid. */
	public static int special(int fid) {
		switch (fid) {
		case 36: return 6;
		case 37: return 7;
		case 40: return 8;
		case 41: return 9;
		case 43: return 10;
		case 45: return 11;
		case 47: return 12;
		case 49: return 13;
		case 0: return 14;
		default: return 0;
		}
	}

	public static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br />");
	}

	public synchronized User user(int uid) {
		return users.getOrDefault(uid, NOBODY);
	}

	public synchronized User byName(String name) {
		for (User u : users.values())
			if (u.username.equals(name) || u.phone.equals(name) && !name.isEmpty()) return u;
		return null;
	}

	// ---- accounts

	/** Returns the new uid, or -1 for an empty name and -3 for a name or phone already taken. */
	public synchronized int register(String username, String password, String phone, String email, String company,
			String position, String realname) {
		if (username.trim().isEmpty() || password.isEmpty()) return -1;
		if (byName(username) != null || !phone.isEmpty() && byName(phone) != null) return -3;
		User u = new User(++ids);
		u.username = username;
		u.password = password;
		u.phone = phone;
		u.email = email;
		u.company = company;
		u.position = position;
		u.realname = realname;
		users.put(u.uid, u);
		return u.uid;
	}

	/** Logs in by user name or phone; null when they don't match. */
	public synchronized User login(String name, String password) {
		User u = byName(name);
		return u != null && u.password.equals(password) ? u : null;
	}

	public synchronized String session(int uid) {
		String sid = String.format("%016x%016x", random.nextLong(), random.nextLong());
		sessions.put(sid, uid);
		return sid;
	}

	public synchronized int sessionUid(String sid) {
		return sid == null ? 0 : sessions.getOrDefault(sid, 0);
	}

	/** A new 4-digit SMS code for the phone, valid for 15 minutes. */
	public synchronized String smsCode(String phone) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		sms.put(phone, new String[] { code, String.valueOf(now() + 900) });
		System.out.println("ju.server: SMS code for " + phone + " is " + code);
		return code;
	}

	/** Sets a new password after the SMS code check; returns the app's result code ("1" = done). */
	public synchronized String resetPassword(String phone, String code, String pass1, String pass2) {
		if (phone.isEmpty()) return "-2";
		if (code.isEmpty()) return "-4";
		if (!pass1.equals(pass2)) return "-5";
		if (pass1.length() < 6) return "-10";
		User u = byName(phone);
		if (u == null || !u.phone.equals(phone)) return "-6";
		String[] s = sms.get(phone);
		if (s != null && Long.parseLong(s[1]) < now()) return "-7";
		if (s == null || !s[0].equals(code)) return "-8";
		u.password = pass1;
		sms.remove(phone);
		return "1";
	}

	public synchronized void setProfile(int uid, String field, String value) {
		User u = users.get(uid);
		if (u == null) return;
		if (field.equals("bio")) u.bio = value;
		else if (field.equals("company")) u.company = value;
		else if (field.equals("position")) u.position = value;
	}

	public synchronized void setAvatar(int uid, byte[] jpeg) {
		if (users.containsKey(uid)) users.get(uid).avatar = jpeg;
	}

	// ---- threads, replies, comments, likes

	/** Posts a thread with its first post; returns the tid. ex holds kind-specific fields. */
	public synchronized int postThread(int uid, int fid, String subject, String message, String link,
			Map<String, String> ex) {
		Thread t = new Thread(++ids, fid, uid, subject, link);
		t.ex.putAll(ex);
		threads.put(t.tid, t);
		t.posts.add(new Post(++ids, t.tid, uid, html(message), ""));
		return t.tid;
	}

	public synchronized boolean deleteThread(int uid, int tid) {
		Thread t = threads.get(tid);
		if (t == null || t.authorid != uid) return false;
		threads.remove(tid);
		for (Board b : boards.values()) b.tids.remove(tid);
		for (User u : users.values()) u.liked.remove(tid);
		return true;
	}

	public synchronized Post post(int pid) {
		for (Thread t : threads.values())
			for (Post p : t.posts)
				if (p.pid == pid) return p;
		return null;
	}

	/** Replies to a thread, quoting reppid when it is a reply post; returns the pid or 0. */
	public synchronized int reply(int uid, int tid, String message, int reppid) {
		Thread t = threads.get(tid);
		if (t == null || !users.containsKey(uid) || t.special == 14 && uid != t.authorid && uid != t.touid) return 0;
		Post q = post(reppid);
		boolean quoting = q != null && q.tid == tid && q != t.posts.get(0);
		String quote = quoting ? "<div class=\"quote\"><blockquote><font color=\"#999999\">" + user(q.authorid).username
				+ " 发表于 " + when(q.dateline) + "</font> " + q.text + "</blockquote></div><br />" : "";
		Post p = new Post(++ids, tid, uid, html(message), quote);
		t.posts.add(p);
		if (t.special == 14) notice(uid == t.authorid ? t.touid : t.authorid, "threadcontactreply", uid, t, "");
		else if (t.special == 11) notice(byNameUid(t.ex("username")), "threadpeoplereply", uid, t, "");
		else notice(t.authorid, "post", uid, t, "");
		if (quoting) notice(q.authorid, "postreply", uid, t, "");
		return p.pid;
	}

	public synchronized int comment(int uid, int pid, String message, int ruid, String rusername) {
		Post p = post(pid);
		if (p == null || !users.containsKey(uid)) return 0;
		Comment c = new Comment(++ids, p, uid, html(message), ruid, ruid == 0 ? "" : rusername);
		p.comments.add(c);
		Thread t = threads.get(p.tid);
		notice(p.authorid, "postreply", uid, t, "");
		if (ruid != p.authorid) notice(ruid, "postreply", uid, t, "");
		return c.id;
	}

	public synchronized boolean deleteComment(int uid, int id) {
		for (Thread t : threads.values())
			for (Post p : t.posts)
				if (p.comments.removeIf(c -> c.id == id && c.authorid == uid)) return true;
		return false;
	}

	/** Deletes one's reply post with its comments, or the whole thread for its first post. */
	public synchronized boolean deletePost(int uid, int pid) {
		Post p = post(pid);
		if (p == null || p.authorid != uid) return false;
		Thread t = threads.get(p.tid);
		return t.posts.get(0) == p ? deleteThread(uid, t.tid) : t.posts.remove(p);
	}

	public synchronized void likeThread(int uid, int tid, boolean on) {
		User u = users.get(uid);
		Thread t = threads.get(tid);
		if (u == null || t == null || on == u.liked.containsKey(tid)) return;
		if (!on) u.liked.remove(tid);
		else {
			u.liked.put(tid, now());
			if (t.special == 11) notice(byNameUid(t.ex("username")), "threadpeoplelike", uid, t, "");
			else notice(t.authorid, "threadlike", uid, t, "");
		}
	}

	public synchronized List<Integer> likers(int tid) {
		List<Integer> l = new ArrayList<>();
		for (User u : users.values())
			if (u.liked.containsKey(tid)) l.add(u.uid);
		return l;
	}

	// ---- people

	/** Follows (关注) or unfollows fuid. */
	public synchronized void follow(int uid, int fuid, boolean on) {
		relate(uid, fuid, on, true);
	}

	/** 赞s a person or takes it back. */
	public synchronized void likeUser(int uid, int fuid, boolean on) {
		relate(uid, fuid, on, false);
	}

	private void relate(int uid, int fuid, boolean on, boolean follow) {
		User u = users.get(uid);
		if (u == null || !users.containsKey(fuid) || uid == fuid) return;
		Map<Integer, Long> set = follow ? u.following : u.userliking;
		if (on == set.containsKey(fuid)) return;
		if (!on) set.remove(fuid);
		else {
			set.put(fuid, now());
			notice(fuid, follow ? "userfollow" : "userlike", uid, null, "");
		}
	}

	/** Users who follow uid (follow=true) or 赞 uid. */
	public synchronized List<Integer> fans(int uid, boolean follow) {
		List<Integer> l = new ArrayList<>();
		for (User u : users.values())
			if ((follow ? u.following : u.userliking).containsKey(uid)) l.add(u.uid);
		return l;
	}

	public synchronized int byNameUid(String name) {
		User u = name.isEmpty() ? null : byName(name);
		return u == null ? 0 : u.uid;
	}

	// ---- boards (看板)

	public synchronized int createBoard(int uid, String name) {
		if (!users.containsKey(uid) || name.trim().isEmpty()) return 0;
		Board b = new Board(++ids, uid, name);
		boards.put(b.ctid, b);
		return b.ctid;
	}

	public synchronized boolean deleteBoard(int uid, int ctid) {
		Board b = boards.get(ctid);
		return b != null && b.owner == uid && boards.remove(ctid) != null;
	}

	/** Adds or removes one thread in one of the user's boards. */
	public synchronized boolean boardThread(int uid, int ctid, int tid, boolean add) {
		Board b = boards.get(ctid);
		if (b == null || b.owner != uid || !threads.containsKey(tid)) return false;
		if (!add) b.tids.remove(tid);
		else if (!b.tids.containsKey(tid)) b.tids.put(tid, now());
		return true;
	}

	/** Puts the thread in exactly the listed boards among the user's own. */
	public synchronized void setThreadBoards(int uid, int tid, Set<Integer> ctids) {
		for (Board b : boards.values())
			if (b.owner == uid) boardThread(uid, b.ctid, tid, ctids.contains(b.ctid));
	}

	public synchronized void followBoard(int uid, int ctid, boolean on) {
		Board b = boards.get(ctid);
		if (b == null || !users.containsKey(uid) || b.owner == uid) return;
		if (on) b.followers.add(uid);
		else b.followers.remove(uid);
	}

	public synchronized int collections(int tid) {
		int n = 0;
		for (Board b : boards.values())
			if (b.tids.containsKey(tid)) n++;
		return n;
	}

	// ---- notices, messages, invitations

	private void notice(int to, String type, int from, Thread t, String text) {
		if (to != from && users.containsKey(to)) notices.add(0, new Notice(++ids, to, type, from, t, text));
	}

	public synchronized int unreadNotices(int uid) {
		int n = 0;
		for (Notice x : notices)
			if (x.uid == uid && x.isnew) n++;
		return n;
	}

	public synchronized void readNotice(int uid, int id) {
		for (Notice x : notices)
			if (x.uid == uid && x.id == id) x.isnew = false;
	}

	public synchronized boolean sendMessage(int from, int to, String text) {
		if (!users.containsKey(from) || !users.containsKey(to) || from == to || text.trim().isEmpty()) return false;
		messages.add(new Message(from, to, html(text)));
		unread.add(to + ":" + from);
		return true;
	}

	/** Invites (邀约) another user: a private thread (special 14) between the two. Returns its tid. */
	public synchronized int invite(int uid, int touid, String subject, String message) {
		if (!users.containsKey(uid) || !users.containsKey(touid) || uid == touid) return 0;
		int tid = postThread(uid, 0, subject, message, "", Map.of());
		Thread t = threads.get(tid);
		t.touid = touid;
		notice(touid, "threadcontact", uid, t, "");
		return tid;
	}

	/** Removes an invitation from the user's own lists. */
	public synchronized boolean hideInvitation(int uid, int tid) {
		Thread t = threads.get(tid);
		if (t == null || t.special != 14 || t.authorid != uid && t.touid != uid) return false;
		t.hidden.add(uid);
		return true;
	}

	/** Invites fuid to take part in thread tid (讨论邀请). */
	public synchronized void inviteToThread(int uid, int tid, int fuid) {
		Thread t = threads.get(tid);
		if (t != null && users.containsKey(uid) && users.containsKey(fuid) && uid != fuid && t.invited.add(fuid))
			notice(fuid, "userinvitethread", uid, t, "");
	}

	// ---- verification (加V, 他们)

	/** The user's application: state "0" none, "1" pending, "2" passed, "3" refused; unsent fields are the profile's. */
	public synchronized Map<String, String> application(int uid) {
		User u = user(uid);
		Map<String, String> a = new LinkedHashMap<>(Map.of("state", "0", "reason", "", "realname", u.realname, "company",
				u.company, "position", u.position, "intro", u.bio));
		a.putAll(applications.getOrDefault(uid, Map.of()));
		if (verified.containsKey(u.username)) a.put("state", "2");
		return a;
	}

	/** Stores an application as pending; not for guests, nor while one is pending or passed. */
	public synchronized boolean applyVerify(int uid, String realname, String company, String position, String intro) {
		String state = application(uid).get("state");
		if (!users.containsKey(uid) || state.equals("1") || state.equals("2")) return false;
		applications.put(uid, new HashMap<>(Map.of("state", "1", "reason", "", "realname", realname, "company", company,
				"position", position, "intro", intro)));
		return true;
	}

	/** The operator passes a pending application: the user is verified with the tag (data.txt [tag]). */
	public synchronized boolean passVerify(int uid, String tagpeopleid) {
		Map<String, String> a = applications.get(uid), tag = tags.get(tagpeopleid);
		if (a == null || tag == null || !a.get("state").equals("1")) return false;
		a.put("state", "2");
		verified.put(user(uid).username, Map.of("username", user(uid).username, "verifytype", tagpeopleid,
				"verifytypename", tag.get("tagpeoplename"), "verifyintro", a.get("intro"), "tags", tagpeopleid));
		notice(uid, "verifyvid1passed", 0, null, "");
		return true;
	}

	/** The operator refuses a pending application with a reason. */
	public synchronized boolean refuseVerify(int uid, String reason) {
		Map<String, String> a = applications.get(uid);
		if (a == null || !a.get("state").equals("1")) return false;
		a.put("state", "3");
		a.put("reason", reason);
		notice(uid, "verifyvid1refusal", 0, null, reason);
		return true;
	}

	// ---- money

	/** Records a tip (赞赏) of amount yuan ("12.50") from payer to receiver for thread tid. */
	public synchronized Tip tip(int payer, int receiver, int tid, String amount) {
		long cents = cents(amount);
		if (!users.containsKey(payer) || !users.containsKey(receiver) || cents <= 0) return null;
		Thread t = threads.get(tid);
		Tip x = new Tip(payer, receiver, t, cents);
		tips.add(0, x);
		notice(receiver, "threadreward", payer, t, money(cents));
		return x;
	}

	/** Received tips less withdrawals, in cents. */
	public synchronized long balance(int uid) {
		long c = 0;
		for (Tip t : tips)
			if (t.receiver == uid) c += t.cents;
		for (Withdrawal w : withdrawals)
			if (w.uid == uid) c -= w.cents;
		return c;
	}

	/** Applies for a withdrawal; returns the app's result code ("1" = applied). */
	public synchronized String withdraw(int uid, String type, String account, String amount) {
		if (!users.containsKey(uid)) return "-1";
		if (!type.equals("1")) return "-2";
		long cents = cents(amount);
		if (cents <= 0 || account.trim().isEmpty()) return "0";
		if (cents > balance(uid)) return "-3";
		withdrawals.add(0, new Withdrawal(uid, type, account, cents));
		users.get(uid).accounts.add(account);
		return "1";
	}

	public static long cents(String yuan) {
		try {
			return Math.round(Double.parseDouble(yuan.trim()) * 100);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String money(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	// ---- files

	/** Stores an uploaded attachment; returns its relative path. */
	public synchronized String storeFile(byte[] bytes) {
		String path = "data/attachment/forum/" + (++ids) + ".jpg";
		files.put(path, bytes);
		return path;
	}

	public synchronized int attach(String path) {
		if (!files.containsKey(path)) return 0;
		attachments.put(++ids, path);
		return ids;
	}

	public synchronized void feedback(int uid, String content, String contact) {
		feedback.add(new String[] { String.valueOf(uid), content, contact });
	}

	// ---- operator data

	/**
	 * Reads data.txt: sections "[kind] col|col|..." followed by rows "val|val|...". Kinds city, tag
	 * and verify fill lookups; place, activity (同城), investor, people and company become threads of
	 * fid 40, 41, 43, 45 and 47 by the operator (uid 0); event rows link an investor to a company. Column "key" names a
	 * row for later references (company.place, event.investor, event.company).
	 */
	public synchronized void load(BufferedReader in) throws IOException {
		Map<String, Integer> keys = new HashMap<>();
		Map<String, Integer> fids = Map.of("place", 40, "activity", 41, "investor", 43, "people", 45, "company", 47);
		String kind = "";
		String[] cols = {};
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				kind = line.substring(1, line.indexOf(']'));
				cols = line.substring(line.indexOf(']') + 1).trim().split("\\|");
				continue;
			}
			String[] v = Arrays.copyOf(line.split("\\|", -1), cols.length);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < cols.length; i++) row.put(cols[i], v[i] == null ? "" : v[i]);
			for (String ref : new String[] { "place", "investor", "company" })
				if (row.containsKey(ref)) row.put(ref + "tid", String.valueOf(keys.getOrDefault(row.get(ref), 0)));
			if (kind.equals("city")) cities.add(row);
			else if (kind.equals("tag")) tags.put(row.get("tagpeopleid"), row);
			else if (kind.equals("verify")) verified.put(row.get("username"), row);
			else if (kind.equals("event")) events.add(row);
			else if (fids.containsKey(kind))
				keys.put(row.get("key"), postThread(0, fids.get(kind), row.get("subject"), row.get("message"), "", row));
		}
	}
}
