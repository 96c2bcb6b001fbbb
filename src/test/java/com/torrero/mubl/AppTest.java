package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.preference.Preference;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app under Robolectric against the running server stand-in (bash stubs/server/start). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String API = "http://home.service.example/api/2.0/";
	static final String SETTINGS = "stubs/server/target/settings.properties";
	private static final AtomicInteger SEQ = new AtomicInteger();

	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
		serverSettings(new Properties());
	}

	@After
	public void resetServerSettings() throws Exception {
		serverSettings(new Properties());
	}

	/** Writes the server stand-in's settings (notice, version, render pace). */
	protected static void serverSettings(Properties p) throws Exception {
		try (OutputStream o = new FileOutputStream(SETTINGS)) {
			p.store(o, null);
		}
	}

	/** Lets the main looper run (and its clock move) until the condition holds. */
	protected static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity the app starts, checks its class, and brings it up as Android would. */
	protected <T extends Activity> T follow(Class<T> expected) {
		until("a start of " + expected.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Waits for an alert dialog to show, checks its message and returns it. */
	protected static AlertDialog dialog(String msg) {
		until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(msg, shadowOf(d).getMessage().toString());
		return d;
	}

	/** Clicks a dialog button and lets the click run. */
	protected static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new account on the server stand-in; returns its acs. */
	protected static String newAccount(String email, String password) throws Exception {
		JSONObject r = new JSONObject(call("POST", API + "user", "email=" + URLEncoder.encode(email, "UTF-8")
				+ "&username=tester&password=" + password + "&confirm_password=" + password + "&p=android"));
		return r.getString("acs");
	}

	protected static String uniqueEmail() {
		return "u" + System.nanoTime() + "_" + SEQ.incrementAndGet() + "@mail.example";
	}

	/** Starts the app with a saved e-mail login (the prefs LoginActivity writes) and follows it to the main page. */
	protected MainActivity startLoggedIn(String acs) {
		Preference.getInstance().putSharedPreference(app, "is_auto_login", true);
		Preference.getInstance().putSharedPreference(app, "login_type", 0);
		Preference.getInstance().putSharedPreference(app, "mubl_token", acs);
		Robolectric.buildActivity(InitActivity.class).setup();
		return follow(MainActivity.class);
	}

	/** A plain HTTP call to the server stand-in (test set-up and checks only). */
	protected static String call(String method, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), "UTF-8");
	}
}
