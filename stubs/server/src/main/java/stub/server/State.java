// Stand-in for the app's server: everything it knows, in memory (accounts, sessions, albums, videos, the catalogue).
package stub.server;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

/** All access goes through the one monitor of this object (the handlers and the render threads lock it). */
final class State {

	static final int NEW = 0; // made, files being uploaded
	static final int RENDERING = 1; // process accepted, render running
	static final int DONE = 2; // rendered: listed under My video

	static final class Device {
		String platform;
		String token;
	}

	static final class User {
		int id;
		String email = "";
		String username = "";
		String salt;
		String passwordHash; // null for an account made through Facebook or Twitter
		String facebookToken;
		String twitterToken;
		String twitterSecret;
		int isAdmin;
		int notifyConvertingComplete = 1;
		byte[] avatar;
		int avatarVersion;
		final Map<String, Device> devices = new LinkedHashMap<>();
	}

	static final class Album {
		int id;
		int userId;
		String title;
		String dateAdded;
		boolean isDefault;
		int isPublic;
	}

	static final class Mubl {
		int id;
		int userId;
		int albumId;
		String pid;
		int themeId;
		String title = "";
		String description = "";
		String dateAdded;
		String datePublish;
		int publish;
		int confirmed;
		int status = NEW;
		int progress;
		int fileCount;
		final Map<String, File> files = new LinkedHashMap<>();
		JsonObject data;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<Integer, Album> albums = new LinkedHashMap<>();
	final Map<Integer, Mubl> mubls = new LinkedHashMap<>();
	final Settings settings;
	final File uploadDir;

	/** The catalogue file: theme categories, themes, music categories, music, fixed assets. */
	final JsonObject catalogue;

	private int nextUser = 1;
	private int nextAlbum = 1;
	private int nextMubl = 1001; // same number of digits for a long while: MainActivity matches ids with endsWith
	private final SecureRandom random = new SecureRandom();

	State(Settings settings, File uploadDir) throws Exception {
		this.settings = settings;
		this.uploadDir = uploadDir;
		try (Reader r = new InputStreamReader(State.class.getResourceAsStream("/catalogue.json"), StandardCharsets.UTF_8)) {
			JsonReader jr = new JsonReader(r);
			jr.setLenient(true); // the file opens with a comment line
			catalogue = JsonParser.parseReader(jr).getAsJsonObject();
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String hash(String salt, String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte x : d) {
				s.append(String.format("%02x", x));
			}
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new account with its default album. */
	User newUser() {
		User u = new User();
		u.id = nextUser++;
		users.put(u.id, u);
		Album a = newAlbum(u.id, "");
		a.isDefault = true;
		return u;
	}

	String newSession(User u) {
		String acs = token(16);
		sessions.put(acs, u.id);
		return acs;
	}

	User userByEmail(String email) {
		for (User u : users.values()) {
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	Album newAlbum(int userId, String title) {
		Album a = new Album();
		a.id = nextAlbum++;
		a.userId = userId;
		a.title = title;
		a.dateAdded = now();
		albums.put(a.id, a);
		return a;
	}

	Album defaultAlbum(int userId) {
		for (Album a : albums.values()) {
			if (a.userId == userId && a.isDefault) {
				return a;
			}
		}
		throw new IllegalStateException("user " + userId + " has no default album");
	}

	Mubl newMubl(User u, int themeId) {
		Mubl m = new Mubl();
		m.id = nextMubl++;
		m.userId = u.id;
		m.albumId = defaultAlbum(u.id).id;
		m.pid = "P" + token(6);
		m.themeId = themeId;
		m.dateAdded = now();
		m.datePublish = m.dateAdded;
		mubls.put(m.id, m);
		return m;
	}

	List<Mubl> mublsOf(int userId) {
		List<Mubl> list = new ArrayList<>();
		for (Mubl m : mubls.values()) {
			if (m.userId == userId) {
				list.add(0, m); // newest first
			}
		}
		return list;
	}

	File mublDir(Mubl m) {
		return new File(uploadDir, Integer.toString(m.id));
	}

	JsonArray list(String name) {
		return catalogue.getAsJsonArray(name);
	}

	JsonObject find(String list, int id) {
		for (JsonElement e : list(list)) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A theme is locked when it is withdrawn (status other than 1) or past its expiry date. */
	boolean locked(JsonObject theme) {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		return theme.get("status").getAsInt() != 1 || theme.get("date_expired").getAsString().compareTo(today) < 0;
	}
}
