// Stand-in for the app's server: the /api/2.0 and /editor endpoints and the media URLs the app loads, routed on the path only.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stub.server.Http.Fail;
import stub.server.Http.Part;
import stub.server.Http.Req;
import stub.server.State.Album;
import stub.server.State.Mubl;
import stub.server.State.User;

/**
 * Every host name the app uses reaches this one handler; the same API answers under all of them.
 * A refusal the app reads from the body (wrong login, wrong password, taken e-mail) comes back as
 * HTTP 200 with {"success":false,"error":code,"message":text} and no "acs"/"user"; a missing or unknown
 * acs is HTTP 401, an unknown id 404, a request that cannot be carried out 400/403/409, all with that body.
 */
final class Api implements HttpHandler {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	/**
	 * Every .mp3 path found in the catalogue or the asset list is answered with this one fixed
	 * clip, and every .mp4 path (a theme's media or a rendered video) with the single MP4 below,
	 * whatever track or video it names. A server that holds the real files would send each one's
	 * own bytes, so durations and content seen by the app here do not follow the catalogue.
	 */
	private static final byte[] MP3 = Media.mp3();
	private static final byte[] MP4 = Media.mp4();

	private final State st;
	private final Render render;
	private final String scheme;

	Api(State st, Render render, String scheme) {
		this.st = st;
		this.render = render;
		this.scheme = scheme;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String path = ex.getRequestURI().getPath();
		try {
			Req r = new Req(ex, scheme);
			path = r.path;
			synchronized (st) {
				if (serveMedia(r)) {
					return;
				}
				Http.sendJson(ex, 200, route(r));
			}
		} catch (Fail f) {
			status = f.status;
			Http.sendJson(ex, f.status, Http.obj("success", false, "error", f.code, "message", f.getMessage()));
		} catch (Exception e) {
			status = 500;
			e.printStackTrace();
			Http.sendJson(ex, 500, Http.obj("success", false, "error", "server_error", "message", String.valueOf(e)));
		} finally {
			System.out.println(scheme + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + path + ")");
		}
	}

	private JsonObject route(Req r) throws IOException {
		String p = r.path;
		Matcher m;
		if (p.equals("/api/2.0/status")) {
			allow(r, "GET");
			return status();
		}
		if (p.equals("/api/2.0/version/check")) {
			allow(r, "GET");
			return versionCheck(r);
		}
		if (p.equals("/api/2.0/user")) {
			switch (r.method) {
			case "GET":
				User u = auth(r);
				return Http.obj("success", true, "user", userJson(u, r));
			case "POST":
				return register(r);
			case "PUT":
				return updateUser(r);
			default:
				throw notAllowed(r);
			}
		}
		if (p.equals("/api/2.0/user/login")) {
			allow(r, "POST");
			return login(r);
		}
		if (p.equals("/api/2.0/facebook/login")) {
			allow(r, "POST");
			return facebookLogin(r);
		}
		if (p.equals("/api/2.0/twitter/login")) {
			allow(r, "POST");
			return twitterLogin(r);
		}
		if (p.equals("/api/2.0/user/device")) {
			allow(r, "POST");
			return device(r);
		}
		if (p.equals("/api/2.0/user/password")) {
			allow(r, "POST");
			return password(r);
		}
		if (p.equals("/api/2.0/user/avatar")) {
			allow(r, "POST");
			return avatar(r);
		}
		if (p.equals("/api/2.0/theme/category")) {
			allow(r, "GET");
			return Http.obj("categories", categories("theme_categories"));
		}
		if (p.equals("/api/2.0/theme")) {
			allow(r, "GET");
			return themes(r);
		}
		if ((m = match("/api/2.0/theme/(\\d+)", p)) != null) {
			JsonObject t = st.find("themes", Integer.parseInt(m.group(1)));
			if (t == null) {
				throw new Fail(404, "not_found", "no theme " + m.group(1));
			}
			allow(r, "GET");
			return Http.obj("success", true, "theme", themeJson(t));
		}
		if (p.equals("/api/2.0/music/category")) {
			allow(r, "GET");
			return Http.obj("categories", categories("music_categories"));
		}
		if (p.equals("/api/2.0/music")) {
			allow(r, "GET");
			return musics(r);
		}
		if (p.equals("/api/2.0/mubl")) {
			if (r.method.equals("GET")) {
				return mublList(r);
			}
			allow(r, "POST");
			return createMubl(r);
		}
		if ((m = match("/api/2.0/mubl/(\\d+)", p)) != null) {
			User u = auth(r);
			Mubl v = mubl(u, m.group(1));
			switch (r.method) {
			case "GET":
				return Http.obj("success", true, "mubl", mublJson(v, r, false));
			case "PUT":
				return updateMubl(r, u, v);
			case "DELETE":
				st.mubls.remove(v.id);
				return Http.obj("success", true, "mubl", mublJson(v, r, false));
			case "POST":
				return upload(r, v);
			default:
				throw notAllowed(r);
			}
		}
		if ((m = match("/api/2.0/mubl/(\\d+)/process", p)) != null) {
			User u = auth(r);
			allow(r, "POST");
			return process(r, mubl(u, m.group(1)));
		}
		if ((m = match("/api/2.0/mubl/(\\d+)/duplicate", p)) != null) {
			User u = auth(r);
			allow(r, "GET");
			return duplicate(r, mubl(u, m.group(1)));
		}
		if (p.equals("/api/2.0/album")) {
			User u = auth(r);
			if (r.method.equals("GET")) {
				JsonArray list = new JsonArray();
				for (Album a : albumsOf(u)) {
					list.add(albumJson(a, r));
				}
				return Http.obj("success", true, "albums", list);
			}
			allow(r, "POST");
			return createAlbum(r, u);
		}
		if ((m = match("/api/2.0/album/(\\d+)", p)) != null) {
			User u = auth(r);
			Album a = st.albums.get(Integer.parseInt(m.group(1)));
			if (a == null || a.userId != u.id) {
				throw new Fail(404, "not_found", "no album " + m.group(1));
			}
			switch (r.method) {
			case "GET":
				JsonArray list = new JsonArray();
				for (Mubl v : st.mublsOf(u.id)) {
					if (v.albumId == a.id && v.status == State.DONE) {
						list.add(mublJson(v, r, false));
					}
				}
				return Http.obj("success", true, "album", albumJson(a, r), "mubls", list);
			case "PUT":
				return renameAlbum(r, a);
			case "DELETE":
				return deleteAlbum(a, r);
			default:
				throw notAllowed(r);
			}
		}
		if (p.equals("/editor")) {
			User u = auth(r);
			JsonArray list = new JsonArray();
			for (Mubl v : st.mublsOf(u.id)) {
				list.add(mublJson(v, r, false));
			}
			allow(r, "GET");
			return Http.obj("success", true, "mubls", list);
		}
		if ((m = match("/editor/(\\d+)/produce", p)) != null) {
			User u = auth(r);
			allow(r, "GET");
			return produce(r, mubl(u, m.group(1)));
		}
		throw new Fail(404, "not_found", "nothing at " + p);
	}

	// ---- start and account

	private JsonObject status() {
		Settings s = st.settings;
		String msg = s.get("notice.msg", "");
		return Http.obj("msg", msg, "show_msg", s.flag("notice.show", !msg.isEmpty()),
				"force_kill", s.flag("notice.force_kill", false), "redirect", s.flag("notice.redirect", false),
				"updated", s.noticeDate(), "href", s.get("notice.href", ""));
	}

	private JsonObject versionCheck(Req r) {
		Settings s = st.settings;
		String version = text(r, "version");
		String latest = s.get("version.latest", "");
		String minimum = s.get("version.minimum", "");
		boolean force = !minimum.isEmpty() && compareVersions(version, minimum) < 0;
		boolean isLatest = !force && (latest.isEmpty() || compareVersions(version, latest) >= 0);
		return Http.obj("is_latest", isLatest, "force_update", force, "latest_version", latest.isEmpty() ? version : latest,
				"update_url", s.get("version.update_url", "market://details?id=com.torrero.mubl"));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("[.\\-]");
		String[] y = b.split("[.\\-]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(p.isEmpty() ? "0" : p), Long.parseLong(q.isEmpty() ? "0" : q));
			} catch (NumberFormatException e) {
				c = p.compareTo(q);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private JsonObject register(Req r) {
		String email = text(r, "email");
		String password = raw(r, "password");
		String confirm = r.p("confirm_password");
		if (email.isEmpty()) {
			throw refuse("empty_email", "이메일을 입력해주세요.");
		}
		if (!EMAIL.matcher(email).matches()) {
			throw refuse("invalid_email", "이메일 형식이 올바르지 않습니다.");
		}
		if (password.isEmpty()) {
			throw refuse("empty_password", "비밀번호를 입력해주세요.");
		}
		if (confirm != null && !confirm.equals(password)) {
			throw refuse("password_mismatch", "비밀번호가 일치하지 않습니다.");
		}
		if (st.userByEmail(email) != null) {
			throw refuse("duplicate_email", "이미 가입된 이메일입니다.");
		}
		User u = st.newUser();
		u.email = email;
		String name = text(r, "username");
		u.username = name.isEmpty() ? email.substring(0, email.indexOf('@')) : name;
		u.salt = st.token(8);
		u.passwordHash = State.hash(u.salt, password);
		return signedIn(r, u);
	}

	private JsonObject login(Req r) {
		String email = text(r, "email");
		String password = raw(r, "password");
		if (email.isEmpty() || password.isEmpty()) {
			throw refuse("empty_field", "이메일과 비밀번호를 입력해주세요.");
		}
		User u = st.userByEmail(email);
		if (u == null || u.passwordHash == null || !u.passwordHash.equals(State.hash(u.salt, password))) {
			throw refuse("wrong_login", "이메일 또는 비밀번호가 맞지 않습니다.");
		}
		return signedIn(r, u);
	}

	/** The sign-in provider's stand-in: an access token names one account, made at its first use. */
	private JsonObject facebookLogin(Req r) {
		String at = text(r, "at");
		if (at.isEmpty()) {
			throw refuse("empty_token", "페이스북 인증 정보가 없습니다.");
		}
		for (User u : st.users.values()) {
			if (at.equals(u.facebookToken)) {
				return signedIn(r, u);
			}
		}
		User u = st.newUser();
		u.facebookToken = at;
		u.username = "facebook_" + u.id;
		return signedIn(r, u);
	}

	/** As Facebook, with a token and its secret; a known token with another secret is refused. */
	private JsonObject twitterLogin(Req r) {
		String ot = text(r, "ot");
		String ots = text(r, "ots");
		if (ot.isEmpty() || ots.isEmpty()) {
			throw refuse("empty_token", "트위터 인증 정보가 없습니다.");
		}
		for (User u : st.users.values()) {
			if (ot.equals(u.twitterToken)) {
				if (!ots.equals(u.twitterSecret)) {
					throw refuse("wrong_token", "트위터 인증 정보가 맞지 않습니다.");
				}
				return signedIn(r, u);
			}
		}
		User u = st.newUser();
		u.twitterToken = ot;
		u.twitterSecret = ots;
		u.username = "twitter_" + u.id;
		return signedIn(r, u);
	}

	private JsonObject signedIn(Req r, User u) {
		String deviceId = text(r, "device_id");
		if (!deviceId.isEmpty() && !u.devices.containsKey(deviceId)) {
			State.Device d = new State.Device();
			d.platform = r.p("p") != null ? text(r, "p") : text(r, "platform");
			d.token = "";
			u.devices.put(deviceId, d);
		}
		return Http.obj("success", true, "acs", st.newSession(u), "user", userJson(u, r));
	}

	private JsonObject device(Req r) {
		User u = auth(r);
		String deviceId = text(r, "device_id");
		if (deviceId.isEmpty()) {
			throw refuse("empty_device_id", "device_id is empty");
		}
		State.Device d = u.devices.computeIfAbsent(deviceId, k -> new State.Device());
		d.platform = r.p("platform") == null ? "android" : text(r, "platform");
		d.token = text(r, "token");
		System.out.println("device " + deviceId + " of user " + u.id + ": token " + d.token);
		return Http.obj("success", true, "device", Http.obj("device_id", deviceId, "platform", d.platform, "token", d.token));
	}

	private JsonObject updateUser(Req r) {
		User u = auth(r);
		String name = r.p("username") == null ? u.username : text(r, "username");
		String email = r.p("email") == null ? u.email : text(r, "email");
		int notify = u.notifyConvertingComplete;
		if (name.isEmpty()) {
			throw refuse("empty_username", "이름을 입력해주세요.");
		}
		boolean sns = u.passwordHash == null;
		if (!(sns && email.isEmpty())) {
			if (!EMAIL.matcher(email).matches()) {
				throw refuse("invalid_email", "이메일 형식이 올바르지 않습니다.");
			}
			User other = st.userByEmail(email);
			if (other != null && other != u) {
				throw refuse("duplicate_email", "이미 가입된 이메일입니다.");
			}
		}
		if (r.p("notification_converting_complete") != null) {
			try {
				notify = Integer.parseInt(text(r, "notification_converting_complete"));
			} catch (NumberFormatException e) {
				throw refuse("invalid_setting", "notification_converting_complete must be 0 or 1");
			}
			if (notify != 0 && notify != 1) {
				throw refuse("invalid_setting", "notification_converting_complete must be 0 or 1");
			}
		}
		u.username = name;
		u.email = email;
		u.notifyConvertingComplete = notify;
		return Http.obj("success", true, "user", userJson(u, r));
	}

	private JsonObject password(Req r) {
		User u = auth(r);
		String old = raw(r, "old_password");
		String fresh = raw(r, "new_password");
		String confirm = raw(r, "confirm_password");
		if (u.passwordHash == null) {
			throw refuse("no_password", "SNS 계정은 비밀번호가 없습니다.");
		}
		if (!u.passwordHash.equals(State.hash(u.salt, old))) {
			throw refuse("wrong_password", "현재 비밀번호가 맞지 않습니다.");
		}
		if (fresh.isEmpty()) {
			throw refuse("empty_password", "새 비밀번호를 입력해주세요.");
		}
		if (!fresh.equals(confirm)) {
			throw refuse("password_mismatch", "새 비밀번호가 일치하지 않습니다.");
		}
		u.salt = st.token(8);
		u.passwordHash = State.hash(u.salt, fresh);
		return Http.obj("success", true, "user", userJson(u, r));
	}

	private JsonObject avatar(Req r) {
		User u = auth(r);
		Part file = r.parts.get("file");
		if (file == null || file.data.length == 0) {
			throw new Fail(400, "no_file", "the part \"file\" is missing or empty");
		}
		u.avatar = file.data;
		u.avatarVersion++;
		return Http.obj("success", true, "user", userJson(u, r));
	}

	private JsonObject userJson(User u, Req r) {
		int done = 0;
		int editing = 0;
		for (Mubl v : st.mublsOf(u.id)) {
			if (v.status == State.DONE) {
				done++;
			} else {
				editing++;
			}
		}
		return Http.obj("id", u.id, "username", u.username, "email", u.email, "mubls", done, "albums", albumsOf(u).size(),
				"comments", 0, "is_admin", u.isAdmin, "notification_converting_complete", u.notifyConvertingComplete,
				"editing", editing,
				"avatar", Http.obj("isset", u.avatar != null, "medium", avatarUrl(u, r, "medium"), "small", avatarUrl(u, r, "small")),
				"sns", Http.obj("facebook", u.facebookToken != null, "twitter", u.twitterToken != null));
	}

	private static String avatarUrl(User u, Req r, String size) {
		return u.avatar == null ? "" : r.base() + "/res/avatar/" + u.id + "/" + u.avatarVersion + "/" + size + ".png";
	}

	// ---- catalogue

	private JsonArray categories(String list) {
		JsonArray out = new JsonArray();
		for (JsonElement e : st.list(list)) {
			JsonObject c = e.getAsJsonObject();
			out.add(Http.obj("id", c.get("id").getAsInt(), "name", c.get("name").getAsString(), "thumb", c.get("thumb").getAsString()));
		}
		return out;
	}

	/** free=1: themes without a coin price; free=0: priced ones; category=N: one category; page/limit if given. */
	private JsonObject themes(Req r) {
		String free = text(r, "free");
		int category = number(r, "category", -1);
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : st.list("themes")) {
			JsonObject t = e.getAsJsonObject();
			boolean isFree = t.get("price2").getAsInt() == 0;
			if ((free.equals("1") && !isFree) || (free.equals("0") && isFree)) {
				continue;
			}
			if (category >= 0 && t.get("category").getAsInt() != category) {
				continue;
			}
			found.add(t);
		}
		found.sort((a, b) -> b.get("recommended").getAsInt() - a.get("recommended").getAsInt());
		int limit = number(r, "limit", found.size());
		int page = Math.max(1, number(r, "page", 1));
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
			out.add(themeJson(found.get(i)));
		}
		return Http.obj("success", true, "page", page, "limit", limit, "total", found.size(), "themes", out);
	}

	/** timeinfo and theme_data go out as strings of JSON, the way ThemaEditActivity.ParseThemaData reads them. */
	private JsonObject themeJson(JsonObject t) {
		JsonObject max = t.getAsJsonObject("max_length");
		JsonObject o = Http.obj("id", t.get("id").getAsInt(), "theme_id", t.get("theme_id").getAsString(), "category", t.get("category").getAsInt());
		for (String key : new String[] { "theme_name", "description", "thumb", "media", "date_publish", "date_expired",
				"theme_type", "music_title", "music_artist", "limit", "track" }) {
			o.addProperty(key, t.get(key).getAsString());
		}
		for (String key : new String[] { "recommended", "price1", "price2", "status" }) {
			o.addProperty(key, t.get(key).getAsInt());
		}
		o.add("max_length", max.deepCopy());
		for (String key : new String[] { "image_caption", "text_title", "text_description" }) {
			o.addProperty(key, max.get(key).getAsInt());
		}
		o.addProperty("timeinfo", t.get("timeinfo").toString());
		o.addProperty("theme_data", t.get("theme_data").toString());
		o.addProperty("locked", st.locked(t));
		return o;
	}

	/** category (0 or none: all), query (in title or artist), page (from 1), limit (default 10). */
	private JsonObject musics(Req r) {
		int category = number(r, "category", 0);
		String query = text(r, "query").toLowerCase(Locale.ROOT);
		int page = Math.max(1, number(r, "page", 1));
		int limit = Math.max(1, Math.min(100, number(r, "limit", 10)));
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : st.list("musics")) {
			JsonObject t = e.getAsJsonObject();
			String words = (t.get("title").getAsString() + " " + t.get("artist").getAsString()).toLowerCase(Locale.ROOT);
			if ((category > 0 && t.get("category").getAsInt() != category) || !words.contains(query)) {
				continue;
			}
			found.add(t);
		}
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
			JsonObject t = found.get(i);
			JsonObject c = st.find("music_categories", t.get("category").getAsInt());
			out.add(Http.obj("id", t.get("id").getAsInt(), "title", t.get("title").getAsString(), "artist", t.get("artist").getAsString(),
					"duration", t.get("duration").getAsDouble(), "file", t.get("file").getAsString(),
					"category", Http.obj("id", c.get("id").getAsInt(), "name", c.get("name").getAsString())));
		}
		return Http.obj("success", true, "page", page, "limit", limit, "total", found.size(), "musics", out);
	}

	// ---- videos

	/** The user's rendered videos, newest first; album_id (or album) keeps one album's. */
	private JsonObject mublList(Req r) {
		User u = auth(r);
		int album = number(r, "album_id", number(r, "album", -1));
		JsonArray list = new JsonArray();
		for (Mubl v : st.mublsOf(u.id)) {
			if (v.status == State.DONE && (album < 0 || v.albumId == album)) {
				list.add(mublJson(v, r, true));
			}
		}
		return Http.obj("success", true, "mubls", list);
	}

	private JsonObject createMubl(Req r) {
		User u = auth(r);
		int themeId = number(r, "theme_id", -1);
		JsonObject theme = st.find("themes", themeId);
		if (theme == null) {
			throw new Fail(404, "not_found", "no theme " + r.p("theme_id"));
		}
		if (st.locked(theme)) {
			throw new Fail(403, "theme_locked", "this theme can no longer be used");
		}
		Mubl v = st.newMubl(u, themeId);
		return Http.obj("success", true, "id", Integer.toString(v.id), "pid", v.pid, "mubl", mublJson(v, r, false));
	}

	private JsonObject updateMubl(Req r, User u, Mubl v) {
		String datePublish = null;
		if (r.p("date_publish") != null) {
			datePublish = normaliseDate(text(r, "date_publish"));
		}
		if (r.p("album_id") != null) {
			Album a = st.albums.get(number(r, "album_id", -1));
			if (a == null || a.userId != u.id) {
				throw new Fail(404, "not_found", "no album " + r.p("album_id"));
			}
			v.albumId = a.id;
		}
		if (r.p("title") != null) {
			v.title = text(r, "title");
		}
		if (r.p("description") != null) {
			v.description = text(r, "description");
		}
		if (datePublish != null) {
			v.datePublish = datePublish;
		}
		return Http.obj("success", true, "mubl", mublJson(v, r, false));
	}

	/** Accepts yyyy/MM/dd or yyyy-MM-dd, with or without HH:mm:ss; stores yyyy-MM-dd HH:mm:ss. */
	private static String normaliseDate(String s) {
		String d = s.replace('/', '-');
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			SimpleDateFormat in = new SimpleDateFormat(f, Locale.US);
			in.setLenient(false);
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(in.parse(d));
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new Fail(400, "invalid_date", "date_publish is not a date: " + s);
	}

	/** One scene file of a video being made; the answer's FileName is how the process data names it. */
	private JsonObject upload(Req r, Mubl v) throws IOException {
		if (v.status != State.NEW) {
			throw new Fail(409, "not_uploading", "this video is already being made");
		}
		Part attach = r.parts.get("attach");
		if (attach == null) {
			throw new Fail(400, "no_file", "the part \"attach\" is missing");
		}
		String original = attach.filename == null ? "" : attach.filename;
		String ext = original.contains(".") ? original.substring(original.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		if (!ext.matches("[a-z0-9]{1,5}")) {
			ext = "bin";
		}
		String name = "m" + v.id + "_" + (++v.fileCount) + "." + ext;
		File dir = st.mublDir(v);
		Files.createDirectories(dir.toPath());
		File file = new File(dir, name);
		Files.write(file.toPath(), attach.data);
		v.files.put(name, file);
		return Http.obj("success", true, "FileName", name, "size", attach.data.length);
	}

	/** Checks the tracks and scenes against the uploaded files and the catalogue, then renders in the background. */
	private JsonObject process(Req r, Mubl v) {
		if (v.status != State.NEW) {
			throw new Fail(409, "already_processed", "this video is already being made");
		}
		JsonObject data;
		try {
			data = JsonParser.parseString(text(r, "data")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "bad_data", "data is not a JSON object");
		}
		String project = str(data, "ID");
		if (project != null && !project.equals(v.pid)) {
			throw new Fail(400, "wrong_project", "ID " + project + " is not this video's " + v.pid);
		}
		String theme = str(data, "Theme");
		if (theme != null && !theme.equals(Integer.toString(v.themeId))) {
			throw new Fail(400, "wrong_theme", "Theme " + theme + " is not this video's " + v.themeId);
		}
		if (!data.has("Tracks") || !data.get("Tracks").isJsonArray() || data.getAsJsonArray("Tracks").isEmpty()) {
			throw new Fail(400, "no_tracks", "data has no Tracks");
		}
		if (!data.has("Scenes") || !data.get("Scenes").isJsonObject() || data.getAsJsonObject("Scenes").isEmpty()) {
			throw new Fail(400, "no_scenes", "data has no Scenes");
		}
		JsonObject scenes = data.getAsJsonObject("Scenes");
		if (data.has("Resources") && data.get("Resources").isJsonObject()) {
			for (String name : data.getAsJsonObject("Resources").keySet()) {
				needFile(v, name);
			}
		}
		for (JsonElement e : data.getAsJsonArray("Tracks")) {
			JsonObject track = e.getAsJsonObject();
			String type = String.valueOf(str(track, "Type"));
			String music = String.valueOf(str(track, "Music"));
			if (type.equals("resource")) {
				needFile(v, music);
			} else if (type.equals("library")) {
				if (!inCatalogue("themes", "theme_id", music)) {
					throw new Fail(400, "unknown_music", "no theme music " + music);
				}
			} else if (type.equals("mubl_library")) {
				if (!inCatalogue("musics", "id", music)) {
					throw new Fail(400, "unknown_music", "no library music " + music);
				}
			} else {
				throw new Fail(400, "bad_track", "unknown track type " + type);
			}
			if (track.has("Order") && track.get("Order").isJsonArray()) {
				for (JsonElement item : track.getAsJsonArray("Order")) {
					if (!scenes.has(item.getAsString())) {
						throw new Fail(400, "unknown_scene", "Order names " + item.getAsString() + ", which is not in Scenes");
					}
				}
			}
		}
		for (Map.Entry<String, JsonElement> e : scenes.entrySet()) {
			JsonObject scene = e.getValue().getAsJsonObject();
			String type = String.valueOf(str(scene, "Type"));
			if (type.equals("image") || type.equals("video")) {
				needFile(v, String.valueOf(str(scene, "FileName")));
			} else if (!type.equals("text")) {
				throw new Fail(400, "bad_scene", e.getKey() + " has unknown type " + type);
			}
		}
		v.data = data;
		v.status = State.RENDERING;
		v.progress = 0;
		render.start(v.id);
		return Http.obj("success", true, "mubl", mublJson(v, r, false));
	}

	private void needFile(Mubl v, String name) {
		if (!v.files.containsKey(name)) {
			throw new Fail(400, "missing_file", "the file " + name + " was not uploaded for this video");
		}
	}

	private boolean inCatalogue(String list, String key, String value) {
		for (JsonElement e : st.list(list)) {
			if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private JsonObject duplicate(Req r, Mubl v) {
		if (v.status != State.DONE) {
			throw new Fail(409, "not_ready", "only a finished video can be copied");
		}
		Mubl copy = st.newMubl(st.users.get(v.userId), v.themeId);
		copy.albumId = v.albumId;
		copy.title = v.title;
		copy.description = v.description;
		copy.status = v.status;
		copy.progress = v.progress;
		copy.publish = v.publish;
		copy.confirmed = v.confirmed;
		copy.datePublish = v.datePublish;
		copy.files.putAll(v.files);
		copy.fileCount = v.fileCount;
		copy.data = v.data == null ? null : v.data.deepCopy();
		return Http.obj("success", true, "mubl", mublJson(copy, r, false));
	}

	private JsonObject produce(Req r, Mubl v) {
		if (v.status != State.DONE) {
			throw new Fail(409, "not_ready", "the preview is not finished yet");
		}
		v.publish = 1;
		v.confirmed = 1;
		v.datePublish = State.now();
		return Http.obj("success", true, "mubl", mublJson(v, r, false));
	}

	/**
	 * One video; image (its picture) and video are URLs on the host asked. MyVideoViewFragment reads theme_id, album_id, user_id and publish with getString, the other
	 * screens with getInt: textIds picks strings for that list.
	 */
	private JsonObject mublJson(Mubl v, Req r, boolean textIds) {
		User owner = st.users.get(v.userId);
		return Http.obj("id", v.id, "user_id", textIds ? Integer.toString(v.userId) : v.userId,
				"album_id", textIds ? Integer.toString(v.albumId) : v.albumId, "mubl_pid", v.pid,
				"theme_id", textIds ? Integer.toString(v.themeId) : v.themeId, "title", v.title, "description", v.description,
				"date_added", v.dateAdded, "date_publish", v.datePublish, "publish", textIds ? Integer.toString(v.publish) : v.publish,
				"status", v.status, "progress", v.progress, "comments", 0, "confirmed", v.confirmed,
				"image", r.base() + "/res/mubl/" + v.id + ".png", "video", v.status == State.DONE ? r.base() + Render.videoPath(v.id) : "",
				"username", owner.username, "avatar", avatarUrl(owner, r, "small"));
	}

	// ---- albums

	private List<Album> albumsOf(User u) {
		List<Album> list = new ArrayList<>();
		for (Album a : st.albums.values()) {
			if (a.userId == u.id) {
				if (a.isDefault) {
					list.add(0, a);
				} else {
					list.add(a);
				}
			}
		}
		return list;
	}

	/** mubls counts the rendered videos in it; thumb is the URL of the newest one's picture, or "" when it has none. */
	private JsonObject albumJson(Album a, Req r) {
		int count = 0;
		String thumb = "";
		for (Mubl v : st.mublsOf(a.userId)) {
			if (v.albumId == a.id && v.status == State.DONE) {
				if (count == 0) {
					thumb = r.base() + "/res/mubl/" + v.id + ".png";
				}
				count++;
			}
		}
		return Http.obj("id", a.id, "user_id", a.userId, "date_added", a.dateAdded, "title", a.title, "mubls", count,
				"public", a.isPublic, "status", 1, "default", a.isDefault ? 1 : 0, "thumb", thumb);
	}

	private JsonObject createAlbum(Req r, User u) {
		String title = text(r, "title");
		if (title.isEmpty()) {
			throw new Fail(400, "empty_title", "앨범의 이름을 입력하세요.");
		}
		return Http.obj("success", true, "album", albumJson(st.newAlbum(u.id, title), r));
	}

	private JsonObject renameAlbum(Req r, Album a) {
		String title = text(r, "title");
		if (a.isDefault) {
			throw new Fail(403, "default_album", "the default album keeps its name");
		}
		if (title.isEmpty()) {
			throw new Fail(400, "empty_title", "앨범의 이름을 입력하세요.");
		}
		a.title = title;
		return Http.obj("success", true, "album", albumJson(a, r));
	}

	/** Deletes the album with the videos in it (the app asks twice when it has any). */
	private JsonObject deleteAlbum(Album a, Req r) {
		if (a.isDefault) {
			throw new Fail(403, "default_album", "the default album cannot be deleted");
		}
		JsonObject out = albumJson(a, r);
		st.mubls.values().removeIf(v -> v.albumId == a.id);
		st.albums.remove(a.id);
		return Http.obj("success", true, "album", out);
	}

	// ---- media

	/** GET/HEAD of a picture, audio or video that the state names; answers false when the path is none. */
	private boolean serveMedia(Req r) throws IOException {
		if (!(r.method.equals("GET") || r.method.equals("HEAD")) || r.path.startsWith("/api/") || r.path.startsWith("/editor")) {
			return false;
		}
		Object[] found = findMedia(r.path);
		if (found == null) {
			// a size variant of a picture: name_<size>.ext
			String plain = r.path.replaceFirst("_[A-Za-z0-9]+(\\.[A-Za-z0-9]+)$", "$1");
			found = plain.equals(r.path) ? null : findMedia(plain);
		}
		if (found == null) {
			return false;
		}
		Http.send(r.ex, 200, (String) found[0], (byte[]) found[1]);
		return true;
	}

	private Object[] findMedia(String path) {
		for (String list : new String[] { "theme_categories", "themes", "music_categories", "musics" }) {
			for (JsonElement e : st.list(list)) {
				JsonObject o = e.getAsJsonObject();
				for (String key : new String[] { "thumb", "media", "file" }) {
					if (o.has(key) && o.get(key).getAsString().equals(path)) {
						return byName(path, list + "-" + o.get("id").getAsInt());
					}
				}
			}
		}
		for (JsonElement e : st.list("assets")) {
			if (e.getAsString().equals(path)) {
				return byName(path, path);
			}
		}
		Matcher m;
		if ((m = match("/res/mubl/(\\d+)\\.png", path)) != null && st.mubls.containsKey(Integer.parseInt(m.group(1)))) {
			return byName(path, "mubl-" + m.group(1));
		}
		if ((m = match("/res/output/api\\.example/(\\d+)\\.(png|mp4)", path)) != null) {
			Mubl v = st.mubls.get(Integer.parseInt(m.group(1)));
			if (v != null && (m.group(2).equals("png") ? v.status >= State.RENDERING : v.status == State.DONE)) {
				return byName(path, "mubl-" + v.id);
			}
		}
		if ((m = match("/res/avatar/(\\d+)/(\\d+)/(medium|small)\\.png", path)) != null) {
			User u = st.users.get(Integer.parseInt(m.group(1)));
			if (u != null && u.avatar != null && u.avatarVersion == Integer.parseInt(m.group(2))) {
				return new Object[] { Media.typeOf(u.avatar), u.avatar };
			}
		}
		return null;
	}

	private static Object[] byName(String path, String key) {
		if (path.endsWith(".mp3")) {
			return new Object[] { "audio/mpeg", MP3 };
		}
		if (path.endsWith(".mp4")) {
			return new Object[] { "video/mp4", MP4 };
		}
		return new Object[] { "image/png", Media.png(key) };
	}

	// ---- helpers

	private User auth(Req r) {
		String acs = text(r, "acs");
		Integer id = acs.isEmpty() ? null : st.sessions.get(acs);
		if (id == null || !st.users.containsKey(id)) {
			throw new Fail(401, "unauthorized", "acs is missing or unknown");
		}
		return st.users.get(id);
	}

	private Mubl mubl(User u, String id) {
		Mubl v = st.mubls.get(Integer.parseInt(id));
		if (v == null || v.userId != u.id) {
			throw new Fail(404, "not_found", "no video " + id);
		}
		return v;
	}

	private static void allow(Req r, String method) {
		if (!r.method.equals(method)) {
			throw notAllowed(r);
		}
	}

	private static Fail notAllowed(Req r) {
		return new Fail(405, "method_not_allowed", r.method + " is not served at " + r.path);
	}

	private static Fail refuse(String code, String message) {
		return new Fail(200, code, message);
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static String text(Req r, String name) {
		String v = r.p(name);
		return v == null ? "" : v.trim();
	}

	private static String raw(Req r, String name) {
		String v = r.p(name);
		return v == null ? "" : v;
	}

	private static int number(Req r, String name, int dflt) {
		try {
			return Integer.parseInt(text(r, name));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
