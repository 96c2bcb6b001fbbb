// Stand-in for the app's server: its operator settings (start-up notice, app versions, render pace), read from a properties file.
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The file (stubs/server/target/settings.properties) is read at each use, so a test can set the notice
 * or the versions while the server runs; the app has no way to change them.
 * Keys: notice.msg, notice.date (yyyy-MM-dd HH:mm), notice.show, notice.force_kill, notice.redirect,
 * notice.href, version.latest, version.minimum, version.update_url, render.step_ms.
 */
final class Settings {

	private final File file;

	Settings(File file) {
		this.file = file;
	}

	/** Writes key=value pairs given at start-up into the file. */
	synchronized void setAll(java.util.List<String> pairs) throws IOException {
		if (pairs.isEmpty()) {
			return;
		}
		Properties p = read();
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("--set needs key=value: " + pair);
			}
			p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "stand-in server settings");
		}
	}

	synchronized String get(String key, String dflt) {
		String v = read().getProperty(key);
		return v == null ? dflt : v.trim();
	}

	boolean flag(String key, boolean dflt) {
		String v = get(key, null);
		return v == null || v.isEmpty() ? dflt : Boolean.parseBoolean(v);
	}

	int number(String key, int dflt) {
		try {
			return Integer.parseInt(get(key, Integer.toString(dflt)));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** The notice's date: as set, or else the time the settings file was last written (stable until it changes). */
	String noticeDate() {
		String d = get("notice.date", "");
		if (!d.isEmpty() || !file.exists()) {
			return d;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
	}

	private Properties read() {
		Properties p = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
			} catch (IOException e) {
				System.err.println("settings: cannot read " + file + ": " + e);
			}
		}
		return p;
	}
}
