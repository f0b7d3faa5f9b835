// Stand-in for the app's backend (a Discuz-style PHP forum with the app's own JSON calls): the one
// dispatcher, every endpoint that the app calls and the shared row builders.
// Every reply is the "data" object; JuServer wraps it. Scalars go out as strings.
package ju.server;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import ju.server.Model.Board;
import ju.server.Model.Comment;
import ju.server.Model.Notice;
import ju.server.Model.Post;
import ju.server.Model.Thread;
import ju.server.Model.User;

/**
 * Unlike a PHP site behind a web server, route() answers any path it is given: an unknown page
 * gets {"result":"0"} and a missing .png, .jpg or .gif gets a generated PNG, where a web server
 * would answer 404.
 */
final class Api {
	static final int PAGE = 20;
	static final String VERSION_FILE = "api/appversion/version.txt", APK = "download/ju.apk",
			SHARE_ICON = "static/image/common/shareicon.png", BOARD_IMAGE = "static/image/common/board.png",
			PROJECT_IMAGE = "static/image/common/project.png";
	static final Map<Integer, String> NAMES = Map.of(0, "讨论", 6, "链接", 7, "产品", 8, "众创空间", 9, "活动",
			10, "投资机构", 11, "他们", 12, "公司", 13, "项目", 14, "邀约");
	static final Map<String, String> NOTES = Map.ofEntries(Map.entry("post", "评论了您的主题"),
			Map.entry("postreply", "回复了您的评论"), Map.entry("threadlike", "赞了您的主题"), Map.entry("userfollow", "关注了您"),
			Map.entry("userlike", "赞了您"), Map.entry("threadreward", "赞赏了您"), Map.entry("threadcontact", "邀约了您"),
			Map.entry("threadcontactreply", "回复了您的邀约"), Map.entry("userinvitethread", "邀请您参与讨论"),
			Map.entry("threadpeoplelike", "赞了您"), Map.entry("threadpeoplereply", "评论了您"));
	static final Set<Integer> POSTABLE = Set.of(2, 36, 37, 49, 50, 51);

	/** A reply that is a file, not JSON. */
	record Raw(byte[] bytes, String type) {
	}

	/** One request: merged query and body parameters, the raw body and the cookie user. */
	static final class Req {
		final String path;
		final boolean post;
		final Map<String, String> p;
		final byte[] body;
		final String sid;
		final int me;
		final User u;
		String setCookie;

		Req(String path, boolean post, Map<String, String> p, byte[] body, String sid, Model m) {
			this.path = path;
			this.post = post;
			this.p = p;
			this.body = body;
			this.me = m.sessionUid(sid);
			this.sid = me == 0 ? null : sid;
			this.u = me == 0 ? null : m.user(me);
		}

		String s(String k) {
			return p.getOrDefault(k, "");
		}

		/** A routing value, without the "?" a naive client appends to the URL. */
		String r(String k) {
			String v = s(k);
			return v.indexOf('?') < 0 ? v : v.substring(0, v.indexOf('?'));
		}

		int i(String k) {
			return num(s(k));
		}

		/**
		 * A Discuz formhash is a hash computed from the user, the time and the site's key, and
		 * guests get one too; here it is simply the first 8 characters of the session id, or "0"
		 * with no session.
		 */
		String hash() {
			return sid == null ? "0" : sid.substring(0, 8);
		}
	}

	private final Model m;
	private final String base;

	Api(Model m, String base) {
		this.m = m;
		this.base = base;
	}

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	/** The leading integer of a text, 0 when there is none. */
	static int num(String v) {
		v = v.trim();
		// Where PHP's intval reads "+5" as 5 and "12345678901" whole, here the sign is not
		// skipped, so "+5" gives 0. At most 10 characters are read, so "12345678901" gives
		// 1234567890, and "9999999999" overflows parseInt and gives 0.
		int n = v.startsWith("-") ? 1 : 0;
		while (n < v.length() && n < 10 && Character.isDigit(v.charAt(n))) n++;
		try {
			return Integer.parseInt(v.substring(0, n));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String flag(boolean b) {
		return b ? "1" : "0";
	}

	static <T> List<Object> map(List<T> l, Function<T, Object> f) {
		List<Object> r = new ArrayList<>();
		for (T t : l) r.add(f.apply(t));
		return r;
	}

	/** One page of a list; puts "nextpage" (0 = last page) into d. */
	static <T> List<T> page(List<T> all, Req q, Map<String, Object> d) {
		int from = Math.min(all.size(), (Math.max(1, q.i("page")) - 1) * PAGE), to = Math.min(all.size(), from + PAGE);
		d.put("nextpage", flag(to < all.size()));
		return all.subList(from, to);
	}

	static String ymd(long t) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(t * 1000));
	}

	static String dayLabel(long t) {
		long today = Model.now();
		return ymd(t).equals(ymd(today)) ? "今天" : ymd(t).equals(ymd(today - 86400)) ? "昨天"
				: new SimpleDateFormat("M月d日").format(new Date(t * 1000));
	}

	Object route(Req q) {
		if (q.i("noticeid") > 0) m.readNotice(q.me, q.i("noticeid"));
		switch (q.path) {
		case "appconfig.php":
			return o("hostapp", base, "hostappdownandroidversion", base + "/" + VERSION_FILE, "hostappdownandroid",
					base + "/" + APK, "hostappdownandroidshareicon", base + "/" + SHARE_ICON);
		case "uc_server/avatar.php":
			// UCenter keeps small, middle and big avatar files and its avatar.php redirects to the
			// right one. Here the size parameter is ignored and the bytes are sent directly: JPEG
			// when the user has stored an avatar, else a PNG from JuServer.png.
			byte[] a = m.user(q.i("uid")).avatar;
			return a != null ? new Raw(a, "image/jpeg") : new Raw(JuServer.png("avatar"), "image/png");
		case "api/appxq/myprompt.php":
			String n = String.valueOf(m.unreadNotices(q.me));
			return o("countnewnotice", n, "count", n);
		case "api/appversion/android.php":
			return o("version", m.version, "formhash", q.hash());
		case VERSION_FILE:
			return new Raw(m.version.getBytes(), "text/plain");
		case APK: // an empty zip archive
			return new Raw(new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					"application/vnd.android.package-archive");
		case "member.php":
			return member(q);
		case "misc.php":
			return misc(q);
		case "community.php":
			for (Map<String, String> c : m.cities)
				if (!q.s("searchkey").isEmpty() && (c.get("name").contains(q.s("searchkey")) || q.s("searchkey").contains(c.get("name"))))
					return o("cityinfo", c);
			return o("cityinfo", o());
		case "search.php":
			return search(q);
		case "forum.php":
			return forum(q, o("formhash", q.hash()));
		case "home.php":
			return q.r("mod").equals("spacecp") ? spacecp(q) : space(q, o("formhash", q.hash()));
		default:
			byte[] f = m.files.get(q.path);
			if (f != null) return new Raw(f, "image/jpeg");
			if (q.path.matches(".*\\.(png|jpg|gif)")) return new Raw(JuServer.png(q.path), "image/png");
			return o("result", "0");
		}
	}

	// ---- shared rows

	String name(int uid) {
		return m.user(uid).username;
	}

	boolean liked(Req q, int tid) {
		return q.u != null && q.u.liked.containsKey(tid);
	}

	/** T row; the kind's own fields (place, people, project...) follow, so it is also the P and place row. */
	Map<String, Object> thread(Thread t, Req q) {
		Map<String, Object> r = o("tid", t.tid, "subject", t.subject, "replies", t.posts.size() - 1, "liketimes",
				m.likers(t.tid).size(), "collections", m.collections(t.tid), "authorid", t.authorid, "author",
				name(t.authorid), "dateline", Model.when(t.dateline), "fid", t.fid, "special", t.special,
				"specialname", NAMES.get(t.special), "message", summary(t.posts.get(0).text), "isliked",
				flag(liked(q, t.tid)), "threadsrclink", t.link, "threadviewurl",
				base + "/forum.php?mod=viewthread&tid=" + t.tid);
		for (Map.Entry<String, String> e : t.ex.entrySet()) r.putIfAbsent(e.getKey(), e.getValue());
		if (t.special == 11) r.put("peopleuid", m.byNameUid(t.ex("username")));
		return r;
	}

	List<Object> threads(List<Thread> l, Req q) {
		return map(l, t -> thread(t, q));
	}

	static String summary(String html) {
		String s = html.replaceAll("<[^>]*>", " ").trim();
		return s.length() > 100 ? s.substring(0, 100) : s;
	}

	/** A user row, also the feed's user card and a liker row; isinvited refers to thread inv. */
	Map<String, Object> user(User u, Req q, Thread inv) {
		Map<String, String> v = m.verified.getOrDefault(u.username, Map.of());
		return o("uid", u.uid, "username", u.username, "userliker", m.fans(u.uid, false).size(), "userliking",
				u.userliking.size(), "realname", u.realname, "liker", m.fans(u.uid, true).size(), "liking",
				u.following.size(), "company", u.company, "position", u.position, "bio", u.bio, "verifytype",
				v.getOrDefault("verifytype", "0"), "verifytypename", v.getOrDefault("verifytypename", ""),
				"verifyintro", v.getOrDefault("verifyintro", ""), "self", flag(u.uid == q.me), "isfollow",
				flag(q.u != null && q.u.following.containsKey(u.uid)), "isuserlike",
				flag(q.u != null && q.u.userliking.containsKey(u.uid)), "isinvited",
				flag(inv != null && inv.invited.contains(u.uid)));
	}

	List<Object> users(List<Integer> uids, Req q, Thread inv) {
		return map(uids, uid -> user(m.user(uid), q, inv));
	}

	/** D row: a post with its latest two comments. */
	Map<String, Object> post(Post p, Thread t) {
		List<Comment> c = p.comments;
		return o("pid", p.pid, "tid", p.tid, "fid", t.fid, "author", name(p.authorid), "authorid", p.authorid,
				"dateline", Model.when(p.dateline), "message", p.quote + p.text, "commentcount", c.size(),
				"commentlist", map(c.subList(Math.max(0, c.size() - 2), c.size()), this::comment));
	}

	Map<String, Object> comment(Comment c) {
		return o("id", c.id, "tid", c.tid, "pid", c.pid, "author", name(c.authorid), "authorid", c.authorid,
				"dateline", Model.when(c.dateline), "comment", c.text, "ruid", c.ruid, "rusername", c.rusername);
	}

	Map<String, Object> notice(Notice n) {
		Thread t = m.threads.get(n.tid);
		return o("id", n.id, "uid", n.uid, "type", n.type, "new", flag(n.isnew), "authorid", n.authorid, "author",
				name(n.authorid), "note", name(n.authorid) + " " + NOTES.getOrDefault(n.type, ""), "dateline",
				Model.when(n.dateline), "from_id", n.tid != 0 ? n.tid : n.authorid, "from_idtype", n.type, "from_num",
				"1", "subject", n.subject, "special", n.special, "specialname", n.tid == 0 ? "" : NAMES.get(n.special),
				"datelineapp", Model.when(n.dateline), "threadsrclink", t == null ? "" : t.link, "tid", n.tid,
				"otherusers", List.of(), "authorthreadtid", "", "authorthreadsubject", "", "authorthreadspecial", "",
				"reason", n.text, "threadrewardprice", n.text, "authorthreadiamge", "");
	}

	Map<String, Object> company(Thread t) {
		return o("companytid", t.tid, "companysubject", t.subject, "imagelogo", t.ex("imagelogo"), "companyintro",
				t.ex("companyintro"), "companywebsite", t.ex("companywebsite"));
	}

	/** A board row, also a row of the list of every board. */
	Map<String, Object> board(Board b) {
		List<Object> lastthreads = new ArrayList<>();
		for (int tid : b.tids.keySet()) lastthreads.add(0, o("tid", tid, "subject", m.threads.get(tid).subject));
		return o("ctid", b.ctid, "name", b.name, "threadnum", b.tids.size(), "image", BOARD_IMAGE, "lastthreads",
				lastthreads.subList(0, Math.min(3, lastthreads.size())));
	}

	/** An object of the thread's own fields under the given names ("" when unset). */
	static Map<String, Object> ex(Thread t, String... keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : keys) r.put(k, t.ex(k));
		return r;
	}

	/** Threads newest first. */
	List<Thread> find(Predicate<Thread> f) {
		List<Thread> l = new ArrayList<>();
		for (Thread t : m.threads.values())
			if (f.test(t)) l.add(0, t);
		return l;
	}

	/**
	 * Public content for the all-section lists: not people (他们) threads, not city events (they have
	 * their own 同城 list), not private invitations.
	 */
	static boolean open(Thread t) {
		return t.special != 11 && t.special != 9 && t.special != 14;
	}

	/** The thread is in the "cityid" city, or no city is asked for. */
	static boolean inCity(Thread t, Req q) {
		return q.r("cityid").isEmpty() || t.ex("cityid").equals(q.r("cityid"));
	}

	int target(Req q) {
		return q.i("uid") > 0 ? q.i("uid") : q.me;
	}

	// ---- endpoints

	Object member(Req q) {
		switch (q.r("mod")) {
		case "logging":
			if (!q.post) return o("formhash", q.hash(), "referer", base + "/", "loginhash", "L" + q.hash());
			User u = m.login(q.s("username"), q.s("password"));
			return u == null ? o("success", "0")
					: login(q, u, o("success", "1", "uid", u.uid, "username", u.username, "phone", u.phone));
		case "register":
			if (!q.post) return o("formhash", q.hash(), "referer", base + "/", "regsubmit", "yes", "username",
					"username", "password", "password", "password2", "password2", "email", "email", "phone", "phone",
					"company", "company", "position", "position", "truename", "truename");
			int uid = m.register(q.s("username"), q.s("password"), q.s("phone"), q.s("email"), q.s("company"),
					q.s("position"), q.s("truename"));
			return uid < 0 ? o("success", "0", "uid", uid)
					: login(q, m.user(uid), o("success", "1", "userinfo", o("uid", uid, "username", q.s("username"))));
		case "getpasswdapp":
			return !q.post ? o("formhash", q.hash())
					: o("result", m.resetPassword(q.s("phone"), q.s("gpwdcode"), q.s("newpasswd1"), q.s("newpasswd2")));
		}
		return o("result", "0");
	}

	/** Starts a session: the only replies that set the cookie. */
	Map<String, Object> login(Req q, User u, Map<String, Object> d) {
		// A Discuz login sets its own auth and saltkey cookies; here the session is the single
		// "sid" cookie for the whole site. With no Expires or Max-Age it is a session cookie, kept
		// only as long as the client keeps those.
		q.setCookie = "sid=" + m.session(u.uid) + "; Path=/";
		return d;
	}

	Object misc(Req q) {
		switch (q.r("mod")) {
		case "mobileverify":
			String phone = q.s("mobilenumber").trim(), result;
			User u = phone.isEmpty() ? null : m.byName(phone);
			boolean known = u != null && u.phone.equals(phone);
			if (q.r("op").equals("getpassword")) result = known ? "1" : "-1";
			else result = !phone.matches("1\\d{10}") ? "-2" : known ? "-1" : "1";
			return o("result", result, "smscode", result.equals("1") ? m.smsCode(phone) : "");
		case "checkpasswd": // "0" means the password is right
			return o("result", q.u != null && q.u.password.equals(q.s("oldpassword")) ? "0" : "-1");
		case "about":
			m.feedback(q.me, q.s("content"), q.s("contact"));
			return o("result", "1");
		case "uploadandroid": // plain-text path
			return new Raw(q.me == 0 ? new byte[0] : m.storeFile(q.body).getBytes(), "text/plain");
		case "swfupload":
			return o("aid", q.me == 0 ? 0 : m.attach(q.s("attachment").trim()));
		}
		return o("result", "0");
	}

	Object search(Req q) {
		String key = q.s("srchtxt").trim().toLowerCase();
		int special = q.i("special");
		List<Thread> l = find(t -> (special == -1 ? open(t) : t.special == special)
				&& (t.subject + " " + t.posts.get(0).text + " " + t.ex("peoplecompany") + " " + t.ex("peopleintro"))
						.toLowerCase().contains(key));
		Map<String, Object> d = o("formhash", q.hash());
		d.put("list", threads(page(l, q, d), q));
		return d;
	}

	Object forum(Req q, Map<String, Object> d) {
		int tid = q.i("tid");
		Thread t = m.threads.get(tid);
		switch (q.r("mod")) {
		case "": // one day group per call, "daybefore" is the next older day
			int type = q.i("type");
			int sp = type == 1 ? 0 : type == 2 ? 6 : type == 3 ? 7 : -1;
			String day = q.r("day"), next = "0";
			List<Thread> group = new ArrayList<>();
			for (Thread x : find(x -> open(x) && (sp < 0 || x.special == sp))) {
				String xd = ymd(x.dateline);
				if (!day.isEmpty() && xd.compareTo(day) > 0) continue;
				if (!group.isEmpty() && !xd.equals(ymd(group.get(0).dateline))) {
					next = xd;
					break;
				}
				group.add(x);
			}
			d.put("daybefore", next);
			long g = group.isEmpty() ? 0 : group.get(0).dateline;
			d.put("datalist", group.isEmpty() ? List.of() : List.of(o("count", group.size(), "date", dayLabel(g),
					"datesrc", ymd(g), "istoday", flag(ymd(g).equals(ymd(Model.now()))), "list", threads(group, q))));
			return d;
		case "feedcytome":
			return feed(q, d);
		case "allthread":
			d.put("list", threads(page(find(Api::open), q, d), q));
			return d;
		case "people":
			d.put("list", threads(page(find(x -> x.special == 11), q, d), q));
			return d;
		case "place":
			d.put("list", threads(page(find(x -> x.special == 8 && inCity(x, q)), q, d), q));
			return d;
		case "forumdisplay": // TouZi, Company, OneSearchResultActivity: a forum (2 with 50, 51); TongCheng: special 9 in a city
			int fid = q.i("fid");
			d.put("list", threads(page(find(x -> x.special != 14 && (q.p.containsKey("special")
					? x.special == q.i("special") && inCity(x, q) : x.fid == fid || fid == 2 && (x.fid == 50 || x.fid == 51))), q, d), q));
			return d;
		case "threadplacerelcompanys":
			d.put("list", map(page(companies(q.i("placetid")), q, d), this::company));
			return d;
		case "investevent":
			List<Map<String, String>> ev = new ArrayList<>();
			for (Map<String, String> e : m.events)
				if (e.get("investortid").equals(String.valueOf(tid))) ev.add(e);
			d.put("list", map(page(ev, q, d), e -> {
				Thread c = m.threads.get(Integer.parseInt(e.get("companytid")));
				return o("companytid", e.get("companytid"), "companysubject", c == null ? "" : c.subject,
						"investdateline", e.get("investdateline"), "investmoney", e.get("investmoney"),
						"investcurrency", e.get("investcurrency"), "investround", e.get("investround"));
			}));
			return d;
		case "searchmember":
			String key = q.s("searchkey").trim().toLowerCase();
			List<Integer> found = new ArrayList<>();
			for (User u : m.users.values())
				if ((u.username + " " + u.realname + " " + u.company).toLowerCase().contains(key)) found.add(u.uid);
			d.put("list", users(page(found, q, d), q, t));
			return d;
		case "viewthread":
			return t == null || t.special == 14 && q.me != t.authorid && q.me != t.touid ? d : view(t, q, d);
		case "post":
			return post(q, d, t);
		case "getthreadlinkurl":
			String url = q.s("inputurl").trim(), host = null;
			try {
				host = url.matches("(?i)https?://\\S+") ? new URI(url).getHost() : null;
			} catch (Exception e) {
			}
			return o("result", host == null ? "-1" : "1", "title", host == null ? "" : host);
		case "threadreward": // PayOther: a paid tip to the thread's author
			return o("success", flag(t != null && m.tip(q.me, t.authorid, tid, q.s("price")) != null));
		case "threaddeletecp":
			return o("success", flag(m.deleteThread(q.me, tid)));
		case "threadlikecp":
			m.likeThread(q.me, tid, !q.r("op").equals("unlike"));
			return o("result", flag(q.me > 0 && t != null));
		case "misc":
			return comments(q, d);
		case "likeuserrecommend":
			if (q.r("op").equals("add")) {
				for (String f : q.s("fuids").split(","))
					if (!f.trim().isEmpty()) m.follow(q.me, num(f), true);
				return o("result", "1");
			}
			List<Integer> rec = new ArrayList<>();
			for (User u : m.users.values())
				if (u.uid != q.me && (q.u == null || !q.u.following.containsKey(u.uid))) rec.add(u.uid);
			d.put("list", users(rec, q, null));
			return d;
		case "collection":
			return board(q, d, t);
		case "inviteuser":
			if (q.r("op").equals("add")) {
				for (String f : q.s("fuids").split(","))
					if (!f.trim().isEmpty()) m.inviteToThread(q.me, tid, num(f));
				return o("result", "1");
			}
			d.put("list", users(page(q.u == null ? List.of() : new ArrayList<>(q.u.following.keySet()), q, d), q, t));
			return d;
		case "withdrawalapply":
			return money(q, d);
		case "uploadphoto_android":
			m.setAvatar(q.me, q.body);
			return o("result", flag(q.me > 0));
		}
		return o("result", "0");
	}

	List<Thread> companies(int placetid) {
		return find(x -> x.special == 12 && x.ex("placetid").equals(String.valueOf(placetid)));
	}

	Object view(Thread t, Req q, Map<String, Object> d) {
		List<Object> details = new ArrayList<>();
		if (Math.max(1, q.i("page")) == 1) details.add(post(t.posts.get(0), t));
		for (Post p : page(t.posts.subList(1, t.posts.size()), q, d)) details.add(post(p, t));
		String manager = t.ex("managersusername");
		d.putAll(o("fid", t.fid, "replies", t.posts.size() - 1, "liketimes", m.likers(t.tid).size(), "isliked",
				flag(liked(q, t.tid)), "authorid", t.authorid, "author", name(t.authorid), "dateline",
				Model.when(t.dateline), "subject", t.subject, "threadsrclink", t.link, "threadlikers",
				map(m.likers(t.tid), uid -> o("uid", uid, "username", name(uid))), "details", details,
				"managersusername", manager, "managersuid", m.byNameUid(manager)));
		Map<String, Object> place = ex(t, "image", "placeaddress", "mapapimark", "placeemail", "placewebsite",
				"placephone", "placeintro");
		place.put("middleimage", o("url", t.ex("middleimage")));
		place.put("placeadvantages", t.ex("placeadvantages").isEmpty() ? List.of() : List.of(t.ex("placeadvantages").split(",")));
		d.put("placedata", place);
		d.put("relatedthreadcompanys", o("list", map(companies(t.tid), this::company)));
		d.put("investinstitutiondata", ex(t, "image", "investmentwebsite", "investmentstage", "investmentfield"));
		String atta = m.attachments.get(num(t.ex("aid")));
		d.put("aidlist", atta == null ? List.of() : List.of(o("aid", t.ex("aid"), "atta", atta)));
		Map<String, Object> people = ex(t, "image", "peopleintro", "peoplecompany", "peopleposition");
		people.put("peopleuid", m.byNameUid(t.ex("username")));
		d.put("peopledata", people);
		d.put("companydata", company(t));
		d.put("activitydata", ex(t, "image", "activitytime", "activityaddress", "mapapimark"));
		return d;
	}

	Object post(Req q, Map<String, Object> d, Thread t) {
		switch (q.r("action")) {
		case "newthread":
			int fid = q.i("fid");
			if (!q.post) {
				if (fid == 49 && q.me == 0) return o("result", "-1");
				d.putAll(o("posttime", Model.now(), "fid", q.r("fid"), "special", Model.special(fid)));
				return d;
			}
			if (q.r("special").equals("14")) // Invite
				return o("success", flag(m.invite(q.me, q.i("touid"), q.s("subject"), q.s("message")) > 0));
			if (fid == 0) fid = q.s("threadlink").isEmpty() ? 2 : 36;
			if (q.me == 0 || !POSTABLE.contains(fid) || !q.s("formhash").equals(q.hash())) return o("success", "0");
			String link = fid == 36 ? q.s("threadlink") : fid == 37 ? q.s("productlink") : "";
			Map<String, String> ex = fid != 49 ? Map.of() : Map.of("image", m.attachments.getOrDefault(
					q.i("threadiconlogoaid"), PROJECT_IMAGE), "intro", q.s("projectintro"), "link", q.s("projectwebsite"), "aid",
					q.s("threadiconlogoaid"));
			return o("success", "1", "tid", m.postThread(q.me, fid, q.s("subject"), q.s("message"), link, ex));
		case "reply":
			if (q.s("comment").startsWith("yes"))
				return o("success", flag(m.comment(q.me, q.i("pid"), q.s("message"), q.i("ruid"), q.s("rusername")) > 0));
			if (q.post) return o("success", flag(m.reply(q.me, q.i("tid"), q.s("message"), q.i("reppid")) > 0));
			Post rp = m.post(q.i("reppost"));
			boolean quote = rp != null && t != null && rp != t.posts.get(0);
			d.putAll(o("posttime", Model.now(), "noticeauthor", rp == null ? "" : name(rp.authorid), "noticetrimstr",
					quote ? summary(rp.text) : "", "noticeauthormsg", rp == null ? "" : summary(rp.text), "reppost",
					q.r("reppost"), "reppid", q.r("reppost")));
			return d;
		case "edit":
			return o("success", flag(m.deletePost(q.me, q.i("pid"))));
		}
		return o("success", "0");
	}

	Object comments(Req q, Map<String, Object> d) {
		switch (q.r("action")) {
		case "commentlist":
			Post p = m.post(q.i("pid"));
			if (p == null) p = new Post(0, 0, 0, "", "");
			Thread t = m.threads.get(p.tid);
			d.putAll(o("fid", t == null ? "" : t.fid, "author", name(p.authorid), "authorid", p.authorid, "dateline",
					p.dateline, "message", p.quote + p.text));
			d.put("list", map(page(p.comments, q, d), this::comment));
			return d;
		case "commentdelete":
			return o("success", flag(m.deleteComment(q.me, q.i("commentid"))));
		}
		return d;
	}

	/** new threads and 赞 cards of the people one follows (and one's own), else of everyone. */
	Object feed(Req q, Map<String, Object> d) {
		Set<Integer> who = new HashSet<>(q.u == null ? Set.of() : q.u.following.keySet());
		if (who.isEmpty()) who.addAll(m.users.keySet());
		if (q.me > 0) who.add(q.me);
		List<Object[]> items = new ArrayList<>();
		for (Thread t : m.threads.values())
			if (t.special != 14 && who.contains(t.authorid)) items.add(new Object[] { t.dateline, o("feedid", "t" + t.tid,
					"uid", t.authorid, "username", name(t.authorid), "idtype", "newthread", "id", t.tid, "feedcontent", thread(t, q)) });
		for (int uid : who)
			for (Map.Entry<Integer, Long> e : m.user(uid).userliking.entrySet())
				items.add(new Object[] { e.getValue(), o("feedid", "u" + uid + "_" + e.getKey(), "uid", uid, "username",
						name(uid), "idtype", "userlike", "id", e.getKey(), "feedcontent", user(m.user(e.getKey()), q, null)) });
		java.util.Collections.reverse(items); // newest first also within one second
		items.sort(Comparator.comparing((Object[] x) -> (Long) x[0]).reversed());
		List<Object> groups = new ArrayList<>(), group = null;
		String last = null;
		for (Object[] x : page(items, q, d)) {
			String label = dayLabel((Long) x[0]);
			if (!label.equals(last)) groups.add(o("date", label, "list", group = new ArrayList<>()));
			last = label;
			group.add(x[1]);
		}
		d.put("datalist", groups);
		return d;
	}

	Object board(Req q, Map<String, Object> d, Thread t) {
		int ctid = q.i("ctid");
		Board b = m.boards.getOrDefault(ctid, new Board(0, -1, ""));
		String op = q.r("op");
		if (q.r("action").equals("view")) {
			List<Thread> l = new ArrayList<>();
			for (int tid : b.tids.keySet()) l.add(0, m.threads.get(tid));
			d.putAll(o("ismycreated", flag(b.owner == q.me), "isfollowed", flag(b.followers.contains(q.me)), "name",
					b.name, "icon", BOARD_IMAGE));
			d.put("list", threads(page(l, q, d), q));
			return d;
		}
		if (q.r("action").equals("follow")) {
			m.followBoard(q.me, ctid, op.equals("follow"));
			return o("result", "1");
		}
		switch (op) {
		case "add":
			return o("result", flag(m.createBoard(q.me, q.s("title")) > 0));
		case "remove":
			return o("result", flag(m.deleteBoard(q.me, ctid)));
		case "all": // OneSearchBoardActivity: every board, newest first
			List<Board> all = new ArrayList<>(m.boards.values());
			java.util.Collections.reverse(all);
			d.put("list", map(page(all, q, d), this::board));
			return d;
		case "mycollection":
			List<Board> mine = new ArrayList<>();
			for (Board x : m.boards.values())
				if (x.owner == q.me) mine.add(0, x);
			d.put("subject", t == null ? "" : t.subject);
			d.put("list", map(mine, x -> o("ctid", x.ctid, "name", x.name, "iscollected", flag(t != null && x.tids.containsKey(t.tid)))));
			return d;
		case "addthreadnew":
			Set<Integer> ctids = new HashSet<>();
			for (String c : q.s("selctids").split(","))
				if (!c.trim().isEmpty()) ctids.add(num(c));
			if (t != null) m.setThreadBoards(q.me, t.tid, ctids);
			return o("result", flag(t != null));
		case "addthread":
			return o("result", flag(m.boardThread(q.me, ctid, q.i("tid"), true)));
		case "delthread":
			return o("result", flag(m.boardThread(q.me, ctid, q.i("delthread"), false)));
		}
		return o("result", "0");
	}

	Object money(Req q, Map<String, Object> d) {
		switch (q.r("op")) {
		case "apply":
			if (q.post) return o("result", m.withdraw(q.me, q.s("accountstype"), q.s("accounts"), q.s("baseprice")));
			d.put("accountstypearr", List.of(o("accountstype", "1", "accountstypename", "支付宝")));
			d.put("currentbalance", Model.money(m.balance(q.me)));
			return d;
		case "mylist":
			List<Model.Withdrawal> l = new ArrayList<>();
			for (Model.Withdrawal w : m.withdrawals)
				if (w.uid == q.me && q.me > 0) l.add(w);
			d.put("list", map(page(l, q, d), w -> o("applydateline", Model.when(w.dateline), "baseprice",
					Model.money(w.cents), "status", w.status)));
			return d;
		case "myaccounts":
			d.put("list", q.u == null ? List.of() : map(new ArrayList<>(q.u.accounts), a -> o("accountstype", "1", "accounts", a)));
			return d;
		}
		return o("result", "0");
	}

	Object spacecp(Req q) {
		boolean add = q.r("op").equals("add");
		switch (q.r("ac")) {
		case "profile": // the field is named by its body key
			for (String k : new String[] { "bio", "company", "position" })
				if (q.p.containsKey(k)) m.setProfile(q.me, k, q.s(k));
			return o("result", flag(q.me > 0));
		case "like":
			m.follow(q.me, q.i("fuid"), add);
			return o("result", flag(q.me > 0));
		case "userlike":
			m.likeUser(q.me, q.i("fuid"), add);
			return o("result", flag(q.me > 0));
		case "pm":
			if (!q.r("op").equals("send")) return o("formhash", q.hash(), "referer", base + "/home.php?mod=space&do=pm");
			User to = q.i("touid") > 0 ? m.users.get(q.i("touid")) : m.byName(q.s("username"));
			return o("result", flag(to != null && m.sendMessage(q.me, to.uid, q.s("message"))));
		case "threadcontact":
			return o("result", flag(m.hideInvitation(q.me, q.i("tid"))));
		case "verify": // BecomeThey
			if (q.r("op").equals("apply"))
				return o("success", flag(m.applyVerify(q.me, q.s("realname"), q.s("company"), q.s("position"), q.s("intro"))));
			Map<String, Object> d = o("formhash", q.hash());
			d.putAll(m.application(q.me));
			return d;
		}
		return o("result", "0");
	}

	Object space(Req q, Map<String, Object> d) {
		int uid = target(q);
		User u = m.user(uid);
		List<Thread> l;
		switch (q.r("do")) {
		case "profile":
			Map<String, String> v = m.verified.get(u.username);
			List<Thread> people = find(t -> t.special == 11 && u.uid > 0 && t.ex("username").equals(u.username));
			List<Object> tags = new ArrayList<>();
			for (String id : v == null ? new String[0] : v.get("tags").split(","))
				if (m.tags.containsKey(id)) tags.add(m.tags.get(id));
			d.putAll(o("username", u.username, "self", flag(uid == q.me), "peopletid",
					people.isEmpty() ? "" : people.get(0).tid, "avatarbig",
					base + "/uc_server/avatar.php?uid=" + uid + "&size=big", "avatarbig_width",
					u.avatar == null ? "0" : "200", "regdate", u.uid == 0 ? "" : Model.when(u.regdate), "profile",
					o("company", o("value", u.company), "position", o("value", u.position), "bio", o("value", u.bio)),
					"liking", u.following.size(), "liker", m.fans(uid, true).size(), "countproject",
					find(t -> t.special == 13 && t.authorid == uid && uid > 0).size(), "verify", flag(v != null),
					"isuserlike", flag(q.u != null && q.u.userliking.containsKey(uid)), "isfollow",
					flag(q.u != null && q.u.following.containsKey(uid)), "recommendfeedpermit", flag(v != null),
					"verifypeopletag", tags));
			return d;
		case "likeuser":
			List<Integer> ids = q.r("viewtype").equals("liker") ? m.fans(uid, true) : new ArrayList<>(u.following.keySet());
			d.put("list", users(page(ids, q, d), q, null));
			return d;
		case "threadlike": // latest like first
			l = new ArrayList<>();
			for (int tid : u.liked.keySet()) l.add(0, m.threads.get(tid));
			break;
		case "thread":
			if (q.r("type").equals("reply")) {
				l = find(t -> t.special != 14 && t.posts.stream().skip(1).anyMatch(p -> p.authorid == uid && uid > 0));
				l.sort(Comparator.comparing((Thread t) -> last(t, uid)).reversed());
				d.put("list", map(page(l, q, d), t -> {
					List<Object> mine = new ArrayList<>();
					for (Post p : t.posts.subList(1, t.posts.size()))
						if (p.authorid == uid) mine.add(o("message", p.text));
					return o("tid", t.tid, "fid", t.fid, "subject", t.subject, "message", summary(t.posts.get(0).text),
							"threadsrclink", t.link, "replylist", mine);
				}));
				return d;
			}
			l = find(t -> t.special != 14 && t.authorid == uid && uid > 0);
			break;
		case "threadproductproject":
			l = find(t -> t.special == 13 && t.authorid == uid && uid > 0);
			break;
		case "collection":
			String type = q.r("type");
			List<Board> bs = new ArrayList<>();
			for (Board b : m.boards.values())
				if (uid > 0 && (!type.equals("follow") && b.owner == uid || !type.equals("create") && b.followers.contains(uid)))
					bs.add(0, b);
			d.put("list", map(page(bs, q, d), this::board));
			return d;
		case "notice": // rows show the state before this read, then they count as read
			List<Notice> ns = new ArrayList<>();
			for (Notice n : m.notices)
				if (n.uid == q.me && q.me > 0) ns.add(n);
			List<Notice> shown = page(ns, q, d);
			d.put("list", map(shown, this::notice));
			for (Notice n : shown) n.isnew = false;
			return d;
		case "pm":
			return q.r("subop").equals("view") ? conversation(q, d) : conversations(q, d);
		case "threadcontact": // type 1 received, 2 sent
			boolean received = !q.r("type").equals("2");
			l = find(t -> t.special == 14 && q.me > 0 && !t.hidden.contains(q.me) && (received ? t.touid : t.authorid) == q.me);
			l.sort(Comparator.comparing((Thread t) -> last(t, 0)).reversed());
			d.put("list", map(page(l, q, d), t -> {
				Post p = t.posts.get(t.posts.size() - 1);
				int other = received ? t.authorid : t.touid;
				return o("tid", t.tid, "otheruid", other, "otherusername", name(other), "dateline",
						Model.when(t.dateline), "lastupdate", Model.when(p.dateline), "lastmessage", p.text);
			}));
			return d;
		case "threadorder": // tips received, or given with rewardtype=2
			boolean given = q.r("rewardtype").equals("2");
			List<Model.Tip> tl = new ArrayList<>();
			long sum = 0;
			for (Model.Tip x : m.tips)
				if ((given ? x.payer : x.receiver) == q.me && q.me > 0) {
					tl.add(x);
					sum += x.cents;
				}
			d.putAll(o("statnum", tl.size(), "statpricesum", Model.money(sum)));
			d.put("list", map(page(tl, q, d), x -> o("tid", x.tid, "subject", x.subject, "special", x.special,
					"extprice", Model.money(x.cents), "paytime", Model.when(x.dateline), "buyeruid", x.payer,
					"buyerusername", name(x.payer), "rewarduid", x.receiver, "rewardusername", name(x.receiver))));
			return d;
		default:
			return o("result", "0");
		}
		d.put("list", threads(page(l, q, d), q));
		return d;
	}

	/** Time of the last post in t by uid (any author when uid is 0). */
	static long last(Thread t, int uid) {
		long w = 0;
		for (Post p : t.posts)
			if (uid == 0 || p.authorid == uid) w = p.dateline;
		return w;
	}

	Object conversations(Req q, Map<String, Object> d) { // one row per conversation, latest first
		List<Object> rows = new ArrayList<>();
		Set<Integer> seen = new HashSet<>();
		for (int i = m.messages.size() - 1; i >= 0; i--) {
			Model.Message x = m.messages.get(i);
			int other = x.from == q.me ? x.to : x.from;
			if ((x.from == q.me || x.to == q.me) && q.me > 0 && seen.add(other))
				rows.add(o("isnew", flag(m.unread.contains(q.me + ":" + other)), "lastdateline", x.dateline, "message",
						x.text, "msgtoid", other, "tousername", name(other), "msgfrom", name(x.from), "subject", x.text));
		}
		d.put("message", page(rows, q, d));
		return d;
	}

	Object conversation(Req q, Map<String, Object> d) { // pages counted from the oldest, 0 = the latest
		int other = q.i("touid"), size = 10;
		List<Model.Message> l = new ArrayList<>();
		for (Model.Message x : m.messages)
			if (q.me > 0 && (x.from == q.me && x.to == other || x.from == other && x.to == q.me)) l.add(x);
		m.unread.remove(q.me + ":" + other);
		int pages = Math.max(1, (l.size() + size - 1) / size), page = q.i("page");
		if (page < 1 || page > pages) page = pages;
		int end = l.size() - (pages - page) * size;
		d.put("page", page);
		d.put("message", map(l.subList(Math.max(0, end - size), end), x -> o("message", x.text, "dateline", x.dateline,
				"msgfrom", name(x.from), "authorid", x.from)));
		return d;
	}
}
