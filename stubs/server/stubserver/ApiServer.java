/*
 * An in-memory HTTP server that answers the app's API calls for tests. handle() has request()
 * build a Req, taking parameters from an OAuth header, the query and a form body, resolving the
 * caller from Basic credentials or an access token, and counting the hit. route() then runs under
 * the object's lock and dispatches on the first path segment: open paths first, then, once need()
 * confirms a caller, the signed-in ones. A Fail thrown anywhere becomes a JSON error with its
 * code, and any other exception becomes a 500.
 */
package stubserver;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Twitter-style v1 REST API the app talks to (api.twitter.com/1, search.twitter.com and the
 * OAuth pages), plus the side services the settings point at: picture upload, link shortening, crash reports,
 * avatars and plain web pages. The real services cannot be had here. State lives in memory, starts from a seed
 * file (stubs/server/seed.txt) and is guarded by this object's lock. Sign-in checks the seed passwords (Basic,
 * xAuth, OAuth with a PIN page) and maps tokens back to users; OAuth signatures are not verified.
 * Every path is accepted with or without a leading "/1".
 * Run: java stubs/server/stubserver/ApiServer.java 8080 stubs/server/seed.txt
 * Tests: ApiServer s = ApiServer.start(0, null); s.port(); s.stop();
 */
public final class ApiServer {
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter TREND_KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US).withZone(ZoneOffset.UTC);
	static final Pattern TAG = Pattern.compile("(?<![\\w&])#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);
	static final Pattern DM_TEXT = Pattern.compile("(?s)^[dD]\\s+@?(\\w+)\\s+(.+)$");
	static final String SOURCE = "<a href=\"http://twitterwalk.example/\" rel=\"nofollow\">web</a>";
	static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	static final int HOURLY_LIMIT = 350;

	static final class User {
		long id, created;
		String screen, pass, name, location, description, url, timeZone = "UTC";
		final Set<Long> friends = new LinkedHashSet<>(), hidden = new HashSet<>(); // hidden: blocked or reported as spam
	}
	static final class Status {
		long id, created;
		User user;
		String text;
		Long replyTo;
		double[] geo;
		Status rt; // the retweeted original
		final Set<Long> favBy = new HashSet<>();
		Status(long id, User user, String text, long created) { this.id = id; this.user = user; this.text = text; this.created = created; }
	}
	static final class Dm { long id, created; User from, to; String text; }
	static final class Lst {
		long id;
		User owner;
		String name, slug, description = "", mode = "public";
		final Set<Long> members = new LinkedHashSet<>(), subs = new LinkedHashSet<>();
	}
	static final class Pending { String pin; User user; }
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String location;
		Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
	}
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String msg) { super(msg); this.code = code; }
	}
	/** One request: method (POST with _method=DELETE becomes DELETE), path segments without "/1" and ".json", params. */
	static final class Req {
		String method, host, type, path;
		String[] seg;
		final Map<String, String> p = new HashMap<>();
		User me;
		byte[] body;
		String get(String k) { String v = p.get(k); return v == null || v.isBlank() ? null : v.trim(); }
		long num(String k, long d) {
			try { String v = get(k); return v == null ? d : Long.parseLong(v); } catch (NumberFormatException e) { return d; }
		}
		int count() { return (int) Math.max(1, Math.min(200, num("count", num("rpp", num("per_page", 20))))); }
		boolean get() { return method.equals("GET") || method.equals("HEAD"); }
		User need() { if (me == null) throw new Fail(401, "Could not authenticate you."); return me; }
		void post() { if (get()) throw new Fail(405, "This method requires a POST."); }
	}

	private final long started = System.currentTimeMillis();
	private final Random rnd = new Random();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final TreeMap<Long, Status> statuses = new TreeMap<>();
	private final TreeMap<Long, Dm> dms = new TreeMap<>();
	private final TreeMap<Long, Lst> lists = new TreeMap<>();
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, Pending> requestTokens = new HashMap<>();
	private final Map<String, long[]> hits = new HashMap<>();
	private final List<byte[]> pics = new ArrayList<>();
	private final List<String> links = new ArrayList<>(), crashes = new ArrayList<>();
	private long nextStatus = 1, nextDm = 1, nextList = 1;
	private final HttpServer http;
	private final ExecutorService pool;

	public static void main(String[] args) {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		System.out.println("ApiServer listening on http://127.0.0.1:" + s.port() + "/1");
	}

	/** port 0 picks a free port; seed null means stubs/server/seed.txt under the working directory. */
	public static ApiServer start(int port, String seed) {
		try { return new ApiServer(port, Path.of(seed == null ? "stubs/server/seed.txt" : seed)); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	private ApiServer(int port, Path seed) throws IOException {
		System.setProperty("java.awt.headless", "true");
		load(seed);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	// ---------------------------------------------------------------- seed

	private void load(Path file) throws IOException {
		int n = 0;
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			n++;
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int bar = line.indexOf('|');
			String[] f = (bar < 0 ? line : line.substring(0, bar)).trim().split("\\s+");
			String[] t = bar < 0 ? new String[0] : line.substring(bar + 1).split("\\|", -1);
			try { seedLine(f, t); } catch (RuntimeException e) { throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage() + ": " + raw, e); }
		}
		nextStatus = statuses.isEmpty() ? 1 : statuses.lastKey() + 1;
	}

	private static String field(String[] t, int i, String d) { return i < t.length && !t[i].isBlank() ? t[i].trim() : d; }

	private void seedLine(String[] f, String[] t) {
		switch (f[0]) {
		case "user": {
			User u = new User();
			u.id = users.size() + 1;
			u.screen = f[1]; u.pass = f[2];
			u.name = field(t, 0, f[1]); u.location = field(t, 1, ""); u.description = field(t, 2, ""); u.url = field(t, 3, "");
			u.created = started - 400 * DAY + u.id * DAY;
			users.put(u.id, u);
			break;
		}
		case "token": tokens.put(f[2], user(f[1])); break;
		case "follow": user(f[1]).friends.add(user(f[2]).id); break;
		case "block": user(f[1]).hidden.add(user(f[2]).id); break;
		case "status": {
			Status s = new Status(Long.parseLong(f[1]), user(f[2]), field(t, 0, ""), started - ago(f[3]));
			for (int i = 4; i < f.length; i++) {
				String[] kv = f[i].split("=", 2);
				if (kv[0].equals("reply")) s.replyTo = status(kv[1]).id;
				else if (kv[0].equals("rt")) s.rt = status(kv[1]);
				else if (kv[0].equals("geo")) s.geo = Arrays.stream(kv[1].split(",")).mapToDouble(Double::parseDouble).toArray();
				else throw new IllegalArgumentException("unknown option " + f[i]);
			}
			if (s.rt != null) s.text = "RT @" + s.rt.user.screen + ": " + s.rt.text;
			statuses.put(s.id, s);
			break;
		}
		case "favorite": status(f[2]).favBy.add(user(f[1]).id); break;
		case "dm": newDm(user(f[1]), user(f[2]), field(t, 0, "")).created = started - ago(f[3]); break;
		case "list": {
			Lst l = new Lst();
			l.id = nextList++; l.owner = user(f[1]); l.slug = f[2]; l.mode = f.length > 3 ? f[3] : "public";
			l.name = field(t, 0, l.slug); l.description = field(t, 1, "");
			lists.put(l.id, l);
			break;
		}
		case "member": case "subscriber": {
			String[] os = f[1].split("/", 2);
			Lst l = lists.values().stream().filter(x -> x.owner == user(os[0]) && x.slug.equals(os[1])).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no list " + f[1]));
			(f[0].equals("member") ? l.members : l.subs).add(user(f[2]).id);
			break;
		}
		default: throw new IllegalArgumentException("unknown record " + f[0]);
		}
	}

	/** "50m", "5h", "3d" or plain minutes. */
	private static long ago(String s) {
		char u = s.charAt(s.length() - 1);
		long unit = u == 'd' ? DAY : u == 'h' ? HOUR : MINUTE;
		return Long.parseLong(Character.isDigit(u) ? s : s.substring(0, s.length() - 1)) * unit;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Req q = request(ex);
			synchronized (this) { r = route(q); }
		} catch (Fail f) {
			r = json(f.code, obj("error", f.getMessage()));
		} catch (Exception e) {
			r = json(500, obj("error", String.valueOf(e)));
		}
		if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
		ex.getResponseHeaders().set("Content-Type", r.type);
		boolean empty = r.body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
		if (!empty)
			try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
		ex.close();
	}

	private Req request(HttpExchange ex) throws IOException {
		Req q = new Req();
		q.body = ex.getRequestBody().readAllBytes();
		q.type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
		q.host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port());
		String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "").trim();
		if (auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find())
				q.p.put(m.group(1), decode(m.group(2)));
		}
		form(ex.getRequestURI().getRawQuery(), q.p);
		if (!q.type.startsWith("multipart/")) form(new String(q.body, StandardCharsets.UTF_8), q.p);
		q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		if ("DELETE".equalsIgnoreCase(q.p.get("_method"))) q.method = "DELETE";
		String path = ex.getRequestURI().getPath();
		if (path.equals("/1") || path.startsWith("/1/")) path = path.substring(2);
		if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
		q.path = path;
		q.seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
		synchronized (this) {
			if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
				String[] up = {};
				try { up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2); } catch (IllegalArgumentException e) { }
				q.me = up.length == 2 ? login(up[0], up[1]) : null;
			} else if (q.get("oauth_token") != null) {
				q.me = tokens.get(q.get("oauth_token"));
			}
			String key = q.me != null ? "user:" + q.me.id : "ip:" + ex.getRemoteAddress().getAddress().getHostAddress();
			long hour = System.currentTimeMillis() / HOUR * HOUR;
			long[] h = hits.computeIfAbsent(key, k -> new long[2]);
			if (h[0] != hour) { h[0] = hour; h[1] = 0; }
			// The count is only kept for rate_limit_status: requests past HOURLY_LIMIT are still
			// served here, whereas the real API refused them until the hour reset.
			h[1]++;
		}
		return q;
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	static String decode(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	static Reply reply(int code, String type, byte[] body) { return new Reply(code, type, body); }
	static Reply json(Object v) { return json(200, v); }
	static Reply json(int code, Object v) { return reply(code, "application/json; charset=utf-8", toJson(v).getBytes(StandardCharsets.UTF_8)); }
	static Reply text(String type, String s) { return reply(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

	// ---------------------------------------------------------------- tiny JSON writer

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String toJson(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }

	private static void write(StringBuilder sb, Object v) {
		if (v == null || v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				write(sb.append(sep), String.valueOf(e.getKey()));
				write(sb.append(':'), e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) v) {
				write(sb.append(sep), o);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	// ---------------------------------------------------------------- lookups and JSON shapes

	private User login(String name, String pass) {
		User u = find(name);
		return u != null && u.pass.equals(pass) ? u : null;
	}

	private User find(String key) {
		if (key == null) return null;
		String k = key.trim().startsWith("@") ? key.trim().substring(1) : key.trim();
		for (User u : users.values())
			if (u.screen.equalsIgnoreCase(k)) return u;
		try { return users.get(Long.parseLong(k)); } catch (NumberFormatException e) { return null; }
	}

	private User user(String key) {
		User u = find(key);
		if (u == null) throw new Fail(404, "User not found: " + key);
		return u;
	}

	/** The user named by screen_name / user_id / id / user, or dflt (null: required). */
	private User target(Req q, User dflt) {
		for (String k : new String[] {"screen_name", "user_id", "id", "user"})
			if (q.get(k) != null) return user(q.get(k));
		if (dflt == null) throw new Fail(400, "screen_name or user_id required");
		return dflt;
	}

	private Status status(String id) {
		Status s = null;
		try { s = id == null ? null : statuses.get(Long.parseLong(id.trim())); } catch (NumberFormatException e) { }
		if (s == null) throw new Fail(404, "No status found with that ID.");
		return s;
	}

	private static String avatar(Req q, String screen) { return "http://" + q.host + "/avatars/" + screen + "_normal.png"; }
	private static String date(long t) { return DATE.format(Instant.ofEpochMilli(t)); }
	private static String esc(String s) { return s.replace("<", "&lt;").replace(">", "&gt;"); }
	private static Object geo(Status s) { return s.geo == null ? null : obj("type", "Point", "coordinates", List.of(s.geo[0], s.geo[1])); }

	private List<User> followers(User u) {
		return users.values().stream().filter(x -> x.friends.contains(u.id)).collect(Collectors.toList());
	}

	private Map<String, Object> userJson(User u, Req q, boolean withStatus) {
		Map<String, Object> m = obj("id", u.id, "name", u.name, "screen_name", u.screen, "location", u.location,
			"description", u.description, "url", u.url, "entities", obj("description", obj("urls", List.of())), "profile_image_url", avatar(q, u.screen), "protected", false,
			"followers_count", followers(u).size(), "friends_count", u.friends.size(),
			"listed_count", lists.values().stream().filter(l -> l.members.contains(u.id)).count(),
			"statuses_count", statuses.values().stream().filter(s -> s.user == u).count(),
			"created_at", date(u.created), "time_zone", u.timeZone, "utc_offset", 0,
			"following", q.me != null && q.me.friends.contains(u.id));
		if (withStatus)
			statuses.descendingMap().values().stream().filter(s -> s.user == u).findFirst()
				.ifPresent(s -> m.put("status", statusJson(s, q, false)));
		return m;
	}

	/** retweeted_status comes before user, as the app's parser expects. */
	private Map<String, Object> statusJson(Status s, Req q, boolean withUser) {
		Map<String, Object> m = obj("id", s.id, "text", esc(s.text), "created_at", date(s.created), "source", SOURCE,
			"truncated", false, "in_reply_to_status_id", s.replyTo,
			"in_reply_to_screen_name", s.replyTo == null || !statuses.containsKey(s.replyTo) ? null : statuses.get(s.replyTo).user.screen,
			"favorited", q.me != null && s.favBy.contains(q.me.id), "geo", geo(s));
		if (s.rt != null) m.put("retweeted_status", statusJson(s.rt, q, true));
		if (withUser) m.put("user", userJson(s.user, q, false));
		return m;
	}

	private Map<String, Object> dmJson(Dm d, Req q) {
		return obj("id", d.id, "text", esc(d.text), "created_at", date(d.created), "sender_id", d.from.id,
			"recipient_id", d.to.id, "sender_screen_name", d.from.screen, "recipient_screen_name", d.to.screen,
			"sender", userJson(d.from, q, false), "recipient", userJson(d.to, q, false));
	}

	private Map<String, Object> listJson(Lst l, Req q) {
		return obj("id", l.id, "name", l.name, "slug", l.slug, "full_name", "@" + l.owner.screen + "/" + l.slug,
			"description", l.description, "mode", l.mode, "member_count", l.members.size(), "subscriber_count", l.subs.size(),
			"uri", "/" + l.owner.screen + "/" + l.slug, "following", q.me != null && l.subs.contains(q.me.id),
			"user", userJson(l.owner, q, false));
	}

	/** Newest first, honouring since_id, max_id, count (rpp, per_page) and page. */
	private <T> List<T> pick(Req q, NavigableMap<Long, T> src, Predicate<T> f) {
		long since = q.num("since_id", 0), max = q.num("max_id", 0);
		int count = q.count(), skip = (int) Math.max(0, (q.num("page", 1) - 1) * count);
		List<T> out = new ArrayList<>();
		for (Map.Entry<Long, T> e : src.descendingMap().entrySet()) {
			if (e.getKey() <= since || (max > 0 && e.getKey() > max) || !f.test(e.getValue()) || skip-- > 0) continue;
			out.add(e.getValue());
			if (out.size() >= count) break;
		}
		return out;
	}

	private Reply timeline(Req q, Predicate<Status> f) {
		User me = q.me;
		Predicate<Status> visible = s -> me == null || !(me.hidden.contains(s.user.id) || s.rt != null && me.hidden.contains(s.rt.user.id));
		return json(pick(q, statuses, f.and(visible)).stream().map(s -> statusJson(s, q, true)).collect(Collectors.toList()));
	}

	/** Cursor pages: cursor -1 (or none) is the first page, next_cursor 0 at the end. */
	private <T> Reply page(Req q, List<T> all, String key, Function<T, Object> f) {
		// The cursor here is a plain offset into the list: with count 2 over three users the first
		// page gives next_cursor 2 and the second gives 0; the real API's cursors are opaque
		// values.
		long c = q.num("cursor", -1);
		int off = (int) Math.min(all.size(), Math.max(0, c)), count = q.count();
		int end = Math.min(all.size(), off + count);
		return json(obj(key, all.subList(off, end).stream().map(f).collect(Collectors.toList()),
			"next_cursor", end < all.size() ? end : 0, "previous_cursor", off == 0 ? 0 : off - count <= 0 ? -1 : off - count));
	}

	private Dm newDm(User from, User to, String text) {
		Dm d = new Dm();
		d.id = nextDm++; d.from = from; d.to = to; d.text = text; d.created = System.currentTimeMillis();
		dms.put(d.id, d);
		return d;
	}

	// ---------------------------------------------------------------- routing

	private Reply route(Req q) throws IOException {
		String[] s = q.seg;
		String a = s.length > 0 ? s[0] : "", b = s.length > 1 ? s[1] : null;
		switch (a) {
		case "": return text("text/plain", "ApiServer: stand-in for the Twitter-style v1 REST API\n");
		case "version.txt": return text("text/plain", "1.0");
		case "avatars": if (b != null) return reply(200, "image/png", png(b)); break;
		case "pics": {
			long i = b == null ? 0 : parseLong(b);
			if (i < 1 || i > pics.size()) throw new Fail(404, "No such picture.");
			byte[] d = pics.get((int) i - 1);
			return reply(200, d.length > 3 && d[1] == 'P' && d[2] == 'N' ? "image/png" : "image/jpeg", d);
		}
		case "upload": q.post(); return upload(q);
		case "shorten": {
			String url = q.get("url");
			if (url == null) throw new Fail(400, "url required");
			links.add(url);
			return text("text/plain", "http://" + q.host + "/s/" + links.size());
		}
		case "s": {
			long i = b == null ? 0 : parseLong(b);
			if (i < 1 || i > links.size()) throw new Fail(404, "No such link.");
			Reply r = reply(301, "text/plain", new byte[0]);
			r.location = links.get((int) i - 1);
			return r;
		}
		case "crash":
			if (q.get()) return text("text/plain", String.join("\n----\n", crashes));
			crashes.add("package_name: " + Objects.toString(q.get("package_name"), "") + "\npackage_version: "
				+ Objects.toString(q.get("package_version"), "") + "\nstacktrace:\n" + Objects.toString(q.p.get("stacktrace"), ""));
			return text("text/plain", "OK");
		case "page": {
			String name = html(String.join("/", Arrays.copyOfRange(s, 1, s.length)));
			return text("text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>\n<body><h1>"
				+ name + "</h1><p>A page served by the ApiServer stand-in.</p><p><a href=\"/page/next\">next page</a></p></body></html>\n");
		}
		case "oauth": return oauth(q, b);
		case "search": return search(q);
		case "trends": return trends(q, b == null ? "current" : b);
		default:
		}
		q.need();
		switch (a) {
		case "account": return account(q, b);
		case "statuses": return statuses(q, b, s.length > 2 ? s[2] : null);
		case "favorites": return favorites(q, b, s.length > 2 ? s[2] : null);
		case "direct_messages": return directMessages(q, b, s.length > 2 ? s[2] : null);
		case "friendships": return friendships(q, b, s.length > 2 ? s[2] : null);
		case "blocks": case "report_spam": {
			q.post();
			User u = s.length > 2 ? user(s[2]) : target(q, null);
			q.me.hidden.add(u.id); q.me.friends.remove(u.id); u.friends.remove(q.me.id); // hide, unfollow both ways
			return json(userJson(u, q, false));
		}
		default:
			if (s.length >= 2) return lists(q, s);
		}
		throw new Fail(404, "Not found: " + q.path);
	}

	private static long parseLong(String s) {
		try { return Long.parseLong(s.replaceAll("\\..*", "")); } catch (NumberFormatException e) { return 0; }
	}

	private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	private Reply account(Req q, String b) {
		User me = q.me;
		switch (Objects.toString(b, "")) {
		case "verify_credentials": return json(userJson(me, q, true));
		case "update_profile":
			q.post();
			if (q.get("name") != null) me.name = q.get("name");
			if (q.p.containsKey("url")) me.url = q.p.get("url").trim();
			if (q.p.containsKey("location")) me.location = q.p.get("location").trim();
			if (q.p.containsKey("description")) me.description = q.p.get("description").trim();
			return json(userJson(me, q, true));
		case "rate_limit_status": {
			long[] h = hits.get("user:" + me.id);
			long reset = (h[0] + HOUR) / 1000;
			return json(obj("remaining_hits", Math.max(0, HOURLY_LIMIT - h[1]), "hourly_limit", HOURLY_LIMIT,
				"reset_time_in_seconds", reset, "reset_time", date(reset * 1000)));
		}
		default: throw new Fail(404, "Not found: " + q.path);
		}
	}

	private Reply statuses(Req q, String b, String c) {
		User me = q.me;
		switch (Objects.toString(b, "")) {
		case "home_timeline": case "friends_timeline":
			return timeline(q, s -> s.user == me || me.friends.contains(s.user.id));
		case "mentions": case "mentions_timeline": {
			Pattern at = Pattern.compile("(?i)(?<!\\w)@" + Pattern.quote(me.screen) + "(?!\\w)");
			return timeline(q, s -> s.rt == null && at.matcher(s.text).find());
		}
		case "user_timeline": {
			User u = c != null ? user(c) : target(q, me);
			return timeline(q, s -> s.user == u);
		}
		case "retweeted_by_me": return timeline(q, s -> s.rt != null && s.user == me);
		case "retweeted_to_me": return timeline(q, s -> s.rt != null && me.friends.contains(s.user.id));
		case "retweets_of_me":
			return timeline(q, s -> s.rt == null && s.user == me && statuses.values().stream().anyMatch(o -> o.rt == s));
		case "show": return json(statusJson(status(c != null ? c : q.get("id")), q, true));
		case "update": q.post(); return update(q);
		case "destroy": {
			q.post();
			Status s = status(c != null ? c : q.get("id"));
			if (s.user != me) throw new Fail(403, "You may not delete another user's status.");
			statuses.values().removeIf(o -> o == s || o.rt == s);
			return json(statusJson(s, q, true));
		}
		case "retweet": {
			q.post();
			Status o = status(c != null ? c : q.get("id"));
			Status orig = o.rt != null ? o.rt : o;
			if (statuses.values().stream().anyMatch(x -> x.user == me && x.rt == orig))
				throw new Fail(403, "Share validations failed: you already retweeted this status.");
			Status s = new Status(nextStatus++, me, "RT @" + orig.user.screen + ": " + orig.text, System.currentTimeMillis());
			s.rt = orig;
			statuses.put(s.id, s);
			return json(statusJson(s, q, true));
		}
		case "friends": case "followers": {
			User u = c != null ? user(c) : target(q, me);
			List<User> all = b.equals("friends") ? u.friends.stream().map(users::get).collect(Collectors.toList()) : followers(u);
			return page(q, all, "users", x -> userJson(x, q, true));
		}
		default: throw new Fail(404, "Not found: " + q.path);
		}
	}

	/**
	 * No length or duplicate check is made, unlike the real API, which rejected a status over 140
	 * characters and one repeating the user's previous status.
	 */
	private Reply update(Req q) {
		String text = q.get("status");
		if (text == null) throw new Fail(400, "Status is empty.");
		Matcher dm = DM_TEXT.matcher(text);
		if (dm.matches()) return json(dmJson(newDm(q.me, user(dm.group(1)), dm.group(2).trim()), q));
		Status s = new Status(nextStatus++, q.me, text, System.currentTimeMillis());
		long r = q.num("in_reply_to_status_id", 0);
		if (statuses.containsKey(r)) s.replyTo = r;
		try {
			if (q.get("lat") != null && q.get("long") != null) {
				double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("long"));
				if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) s.geo = new double[] {lat, lon};
			}
		} catch (NumberFormatException e) {
			// Twitter ignores unusable coordinates
		}
		statuses.put(s.id, s);
		return json(statusJson(s, q, true));
	}

	private Reply favorites(Req q, String b, String c) {
		if ("create".equals(b) || "destroy".equals(b)) {
			q.post();
			Status s = status(c != null ? c : q.get("id"));
			if (b.equals("create")) s.favBy.add(q.me.id);
			else s.favBy.remove(q.me.id);
			return json(statusJson(s, q, true));
		}
		User u = b != null ? user(b) : target(q, q.me);
		return timeline(q, s -> s.favBy.contains(u.id));
	}

	private Reply directMessages(Req q, String b, String c) {
		User me = q.me;
		if (b == null) return json(pick(q, dms, d -> d.to == me).stream().map(d -> dmJson(d, q)).collect(Collectors.toList()));
		switch (b) {
		case "sent": return json(pick(q, dms, d -> d.from == me).stream().map(d -> dmJson(d, q)).collect(Collectors.toList()));
		case "new": {
			q.post();
			// The recipient need not follow the sender here; the real API refused a direct message
			// to a user who did not follow the sender.
			User to = target(q, null);
			if (q.get("text") == null) throw new Fail(400, "text required");
			return json(dmJson(newDm(me, to, q.get("text")), q));
		}
		case "destroy": {
			q.post();
			Dm d = dms.get(parseLong(Objects.toString(c != null ? c : q.get("id"), "0")));
			if (d == null || (d.from != me && d.to != me)) throw new Fail(404, "No direct message with that ID found.");
			dms.remove(d.id);
			return json(dmJson(d, q));
		}
		default: throw new Fail(404, "Not found: " + q.path);
		}
	}

	private Reply friendships(Req q, String b, String c) {
		User me = q.me;
		switch (Objects.toString(b, "")) {
		case "create": case "destroy": {
			q.post();
			User u = c != null ? user(c) : target(q, null);
			if (u == me) throw new Fail(403, "You can't follow yourself.");
			if (b.equals("create")) me.friends.add(u.id);
			else me.friends.remove(u.id);
			return json(userJson(u, q, false));
		}
		case "show": {
			User src = q.get("source_screen_name") != null ? user(q.get("source_screen_name")) : q.get("source_id") != null ? user(q.get("source_id")) : me;
			User tgt = user(Objects.toString(q.get("target_screen_name"), Objects.toString(q.get("target_id"), "")));
			boolean st = src.friends.contains(tgt.id), ts = tgt.friends.contains(src.id);
			return json(obj("relationship", obj(
				"source", obj("id", src.id, "screen_name", src.screen, "following", st, "followed_by", ts),
				"target", obj("id", tgt.id, "screen_name", tgt.screen, "following", ts, "followed_by", st))));
		}
		default: throw new Fail(404, "Not found: " + q.path);
		}
	}

	// ---------------------------------------------------------------- lists

	private Lst list(Req q, User owner, String key) {
		Lst l = lists.get(parseLong(key));
		if (l == null)
			l = lists.values().stream().filter(x -> x.owner == owner && x.slug.equalsIgnoreCase(key)).findFirst().orElse(null);
		if (l == null || (l.mode.equals("private") && l.owner != q.me)) throw new Fail(404, "The list does not exist: " + key);
		return l;
	}

	private Reply listsPage(Req q, Predicate<Lst> f) {
		List<Lst> all = lists.values().stream().filter(l -> f.test(l) && (l.mode.equals("public") || l.owner == q.me)).collect(Collectors.toList());
		return page(q, all, "lists", l -> listJson(l, q));
	}

	private void own(Req q, User owner) {
		if (owner != q.me) throw new Fail(403, "You may only change your own lists.");
	}

	private Reply lists(Req q, String[] s) {
		User me = q.me, owner = user(s[0]);
		if (s[1].equals("lists")) {
			if (s.length == 2) {
				if (q.get()) return listsPage(q, l -> l.owner == owner);
				own(q, owner);
				String name = q.get("name");
				if (name == null) throw new Fail(400, "name required");
				Lst l = new Lst();
				l.id = nextList++; l.owner = me;
				edit(q, l);
				lists.put(l.id, l);
				return json(listJson(l, q));
			}
			if (s.length == 3 && q.get() && s[2].equals("memberships")) return listsPage(q, l -> l.members.contains(owner.id));
			if (s.length == 3 && q.get() && s[2].equals("subscriptions")) return listsPage(q, l -> l.subs.contains(owner.id));
			Lst l = list(q, owner, s[2]);
			if (s.length == 4 && s[3].equals("statuses") && q.get()) return timeline(q, st -> l.members.contains(st.user.id));
			if (s.length > 3) throw new Fail(404, "Not found: " + q.path);
			if (q.get()) return json(listJson(l, q));
			own(q, l.owner);
			if (q.method.equals("DELETE"))
				lists.remove(l.id);
			else
				edit(q, l);
			return json(listJson(l, q));
		}
		Lst l = list(q, owner, s[1]);
		String what = s.length > 2 ? s[2] : "";
		if (!what.equals("members") && !what.equals("subscribers")) throw new Fail(404, "Not found: " + q.path);
		Set<Long> set = what.equals("members") ? l.members : l.subs;
		if (s.length == 4) {
			User u = find(s[3]);
			if (u == null || !set.contains(u.id))
				throw new Fail(404, "The specified user is not a " + what.substring(0, what.length() - 1) + " of this list.");
			return json(userJson(u, q, false));
		}
		if (q.get()) return page(q, set.stream().map(users::get).collect(Collectors.toList()), "users", u -> userJson(u, q, true));
		User u = me;
		if (what.equals("members")) {
			own(q, l.owner);
			u = target(q, null);
		}
		if (q.method.equals("DELETE")) set.remove(u.id);
		else set.add(u.id);
		return json(listJson(l, q));
	}

	private void edit(Req q, Lst l) {
		String name = q.get("name");
		if (name != null) {
			String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}_]+", "-").replaceAll("^-+|-+$", "");
			if (slug.isEmpty()) slug = "list-" + l.id;
			String sl = slug;
			if (lists.values().stream().anyMatch(x -> x != l && x.owner == l.owner && x.slug.equals(sl)))
				throw new Fail(403, "You already have a list named " + name + ".");
			l.name = name; l.slug = slug;
		}
		if (q.get("mode") != null) l.mode = q.get("mode").equals("private") ? "private" : "public";
		if (q.p.containsKey("description")) l.description = q.p.get("description").trim();
	}

	// ---------------------------------------------------------------- search and trends

	private Reply search(Req q) {
		String query = q.get("q");
		if (query == null) throw new Fail(400, "q required");
		// A query in double quotes is a phrase: the text between them.
		String needle = query.replaceAll("^\"(.*)\"$", "$1").toLowerCase(Locale.ROOT);
		User me = q.me;
		List<Object> results = new ArrayList<>();
		// Matching is a case-insensitive substring of the text, so operators such as from: or OR
		// are searched for literally, unlike the real search API; hidden users are dropped only
		// when the request names a caller.
		for (Status s : pick(q, statuses, s -> s.text.toLowerCase(Locale.ROOT).contains(needle) && (me == null || !me.hidden.contains(s.user.id))))
			results.add(obj("id", s.id, "text", s.text, "created_at", date(s.created), "from_user", s.user.screen,
				"from_user_id", s.user.id, "from_user_name", s.user.name, "profile_image_url", avatar(q, s.user.screen),
				"source", SOURCE, "geo", geo(s), "iso_language_code", "en", "to_user_id", null));
		return json(obj("results", results, "max_id", statuses.isEmpty() ? 0 : statuses.lastKey(), "since_id", q.num("since_id", 0),
			"page", q.num("page", 1), "results_per_page", q.count(), "query", query));
	}

	private Reply trends(Req q, String kind) {
		long now = System.currentTimeMillis(), span = kind.equals("daily") ? DAY : kind.equals("weekly") ? 7 * DAY : HOUR;
		Map<String, Integer> counts = new HashMap<>();
		Map<String, String> names = new LinkedHashMap<>();
		// Trends come from this server's own statuses only: the ten hashtags used most in the last
		// hour, day or week, retweets excluded, with ties kept in the order each tag first
		// appears, newest status first.
		for (Status s : statuses.descendingMap().values()) {
			if (s.rt != null || s.created < now - span) continue;
			Matcher m = TAG.matcher(s.text);
			while (m.find()) {
				String key = m.group(1).toLowerCase(Locale.ROOT);
				names.putIfAbsent(key, "#" + m.group(1));
				counts.merge(key, 1, Integer::sum);
			}
		}
		List<Object> items = names.keySet().stream().sorted((x, y) -> counts.get(y) - counts.get(x)).limit(10)
			.map(k -> obj("name", names.get(k), "query", names.get(k))).collect(Collectors.toList());
		return json(obj("as_of", date(now), "trends", obj(TREND_KEY.format(Instant.ofEpochMilli(now)), items)));
	}

	// ---------------------------------------------------------------- OAuth stand-in

	private String random(String prefix) { return prefix + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE); }

	private Reply oauth(Req q, String b) {
		switch (Objects.toString(b, "")) {
		case "request_token": {
			String rt = random("rt"), rs = random("rs");
			requestTokens.put(rt, new Pending());
			return text("text/plain", "oauth_token=" + rt + "&oauth_token_secret=" + rs + "&oauth_callback_confirmed=true");
		}
		case "authorize": case "authenticate": {
			String rt = Objects.toString(q.get("oauth_token"), "");
			Pending pd = requestTokens.get(rt);
			if (q.get()) {
				return text("text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Authorize twitterwalk</title></head><body>\n"
					+ "<form action=\"authorize\" method=\"post\">\n"
					+ "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + random("at") + "\"/>\n"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(rt) + "\"/>\n"
					+ "<input type=\"text\" name=\"session[username_or_email]\" value=\"\"/>\n"
					+ "<input type=\"password\" name=\"session[password]\" value=\"\"/>\n"
					+ "<input type=\"submit\" value=\"Authorize app\"/>\n</form>\n</body></html>\n");
			}
			User u = login(Objects.toString(q.get("session[username_or_email]"), ""), Objects.toString(q.p.get("session[password]"), ""));
			if (pd == null || u == null)
				return text("text/html", "<!DOCTYPE html>\n<html><body><p>Invalid user name, password or request token.</p></body></html>\n");
			pd.user = u;
			pd.pin = String.format("%07d", rnd.nextInt(10_000_000));
			return text("text/html", "<!DOCTYPE html>\n<html><body>\n<p>You've granted access to twitterwalk. Enter this PIN:</p>\n"
				+ "<div id=\"oauth_pin\"><code>" + pd.pin + "</code></div>\n</body></html>\n");
		}
		case "access_token": {
			User u;
			if ("client_auth".equals(q.get("x_auth_mode"))) {
				u = login(Objects.toString(q.get("x_auth_username"), ""), Objects.toString(q.p.get("x_auth_password"), ""));
			} else {
				Pending pd = requestTokens.get(Objects.toString(q.get("oauth_token"), ""));
				u = pd != null && pd.pin != null && pd.pin.equals(q.get("oauth_verifier")) ? pd.user : null;
				if (u != null) requestTokens.remove(q.get("oauth_token"));
			}
			if (u == null) throw new Fail(401, "Could not authenticate you.");
			String t = u.id + "-" + random("t"), ts = random("ts");
			tokens.put(t, u);
			return text("text/plain", "oauth_token=" + t + "&oauth_token_secret=" + ts + "&user_id=" + u.id + "&screen_name=" + u.screen);
		}
		default: throw new Fail(404, "Not found: " + q.path);
		}
	}

	// ---------------------------------------------------------------- upload and avatars

	private Reply upload(Req q) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(q.type);
		if (!q.type.startsWith("multipart/") || !m.find()) throw new Fail(400, "multipart/form-data expected");
		byte[] data = q.body, delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] media = null, anyFile = null; // the "media" part, else the first file part
		Pattern nameAttr = Pattern.compile("(?i)(?<![\\w])name=\"([^\"]*)\"");
		int pos = indexOf(data, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd + 4);
			if (next < 0) break;
			String head = new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] part = Arrays.copyOfRange(data, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher nm = nameAttr.matcher(head);
			String name = nm.find() ? nm.group(1) : "";
			if (name.equals("media"))
				media = part;
			else if (anyFile == null && head.contains("filename="))
				anyFile = part;
			pos = next;
		}
		byte[] file = media != null ? media : anyFile;
		if (file == null) throw new Fail(400, "No media part.");
		pics.add(file);
		return json(obj("url", "http://" + q.host + "/pics/" + pics.size() + ".jpg"));
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (data[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A solid-colour PNG: alice_normal.png is 48px, _bigger 73px, _mini 24px, otherwise 128px; colour from the name. */
	private static byte[] png(String file) throws IOException {
		String base = file.replaceFirst("\\.\\w+$", "");
		int size = base.endsWith("_bigger") ? 73 : base.endsWith("_normal") ? 48 : base.endsWith("_mini") ? 24 : 128;
		String name = base.replaceFirst("_(normal|bigger|mini)$", "").toLowerCase(Locale.ROOT);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[size * size];
		Arrays.fill(px, rgb);
		img.setRGB(0, 0, size, size, px, 0, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
