package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.providers.media.MediaStoreStandIn;
import com.torrero.mubl.create.ThemaDetailActivity;
import com.torrero.mubl.create.ThemaEditActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.myvideo.MyVideoFragment;
import com.torrero.mubl.myvideo.MyVideoViewFragment;
import com.torrero.mubl.preference.Preference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the app under Robolectric against the running server stand-in (bash stubs/server/start). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String API = "http://home.service.example/api/2.0/";
	static final String SETTINGS = "stubs/server/target/settings.properties";
	private static final AtomicInteger SEQ = new AtomicInteger();

	protected Application app;
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
		serverSettings(new Properties());
	}

	@After
	public void resetServerSettings() throws Exception {
		for (ActivityController<? extends Activity> c : controllers.values())
			if (c.get() instanceof MainActivity)
				((MainActivity) c.get())._isRunThreadForUpload = false; // the upload thread the main page started
		// no reply to this test's requests may reach the next test's looper
		MublApplication.getInstance().getRequestQueue().cancelAll(r -> true);
		MublApplication.getInstance().getRequestQueue().stop();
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
		ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** The activity made anew from its saved state, as Android does after a rotation or for a restored process. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T a) {
		if (a instanceof MainActivity)
			((MainActivity) a)._isRunThreadForUpload = false; // the old page's upload thread
		ActivityController<? extends Activity> c = controllers.remove(a).recreate();
		controllers.put(c.get(), c);
		return (T) c.get();
	}

	/** The controller of an activity that follow() brought up. */
	protected ActivityController<? extends Activity> controller(Activity a) {
		return controllers.get(a);
	}

	/** Waits until every request the app has sent has been answered and handled. */
	protected static void settled() {
		until("the app's requests to be answered", () -> {
			int[] pending = { 0 };
			MublApplication.getInstance().getRequestQueue().cancelAll(r -> pending[0]++ < 0);
			return pending[0] == 0;
		});
	}

	/** Runs with the network down: each connection the app's requests open is refused. */
	protected static void offline(Runnable r) {
		String[][] down = { { "http.proxyPort", "1" }, { "https.proxyHost", "127.0.0.1" }, { "https.proxyPort", "1" },
				{ "http.nonProxyHosts", "" } };
		String[] kept = new String[down.length];
		for (int i = 0; i < down.length; i++)
			kept[i] = System.setProperty(down[i][0], down[i][1]);
		try {
			r.run();
		} finally {
			for (int i = 0; i < down.length; i++)
				if (kept[i] == null)
					System.clearProperty(down[i][0]);
				else
					System.setProperty(down[i][0], kept[i]);
		}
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
		MainActivity main = follow(MainActivity.class);
		until("the main page's first tab", () -> page(main) != null); // shown once the video list has answered
		return main;
	}

	/** Videos made as the app makes them (POST mubl, then process: one text scene, the theme's music); finished: waits for the render. */
	protected static int[] videos(String acs, int n, boolean finished) throws Exception {
		int[] ids = new int[n];
		String data = URLEncoder.encode("{\"Tracks\":[{\"Type\":\"library\",\"Music\":\"T0101\"}],\"Scenes\":{\"s1\":{\"Type\":\"text\"}}}", "UTF-8");
		for (int i = 0; i < n; i++) {
			ids[i] = new JSONObject(call("POST", API + "mubl", "acs=" + acs + "&theme_id=1")).getInt("id");
			call("POST", API + "mubl/" + ids[i] + "/process", "acs=" + acs + "&data=" + data);
		}
		long end = System.currentTimeMillis() + 20000;
		for (int i = 0; finished && i < n; i++) {
			while (new JSONObject(call("GET", API + "mubl/" + ids[i] + "?acs=" + acs, null)).getJSONObject("mubl").getInt("status") != 2) {
				assertTrue("render timed out", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
		return ids;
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

	/** The theme list the Create tab shows now, once it holds n rows. */
	protected static ListView themes(MainActivity main, int n) {
		ListView[] lv = new ListView[1];
		until(n + " themes", () -> {
			Fragment tab = page(main), f = tab == null ? null : tab.getChildFragmentManager().findFragmentById(R.id.lly_cthemabg_fragments);
			lv[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.lsv_create_chothema);
			return lv[0] != null && lv[0].getAdapter().getCount() == n && lv[0].getVisibility() == View.VISIBLE;
		});
		lv[0].measure(0, 0);
		lv[0].layout(0, 0, 1080, 4000);
		return lv[0];
	}

	protected static void tap(ListView lv, int i) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Create tab, the first free theme ("여름 바다"), its detail page, OK: the editor with a new project. */
	protected ThemaEditActivity openEditor(MainActivity main) {
		main.findViewById(R.id.vg_main_create).performClick();
		tap(themes(main, 4), 0);
		follow(ThemaDetailActivity.class).findViewById(R.id.txv_themadetail_ok).performClick();
		return follow(ThemaEditActivity.class);
	}

	/** From a new editor, a video of one text scene handed over for making (the editor closes). */
	protected void makeTextVideo(MainActivity main) {
		ThemaEditActivity editor = openEditor(main);
		editorMenu(editor, R.id.lly_themaedit_add_text);
		editorMenu(editor, R.id.lly_themaedit_make_video);
		until("the editor to close", editor::isFinishing);
	}

	/** Opens the editor's add menu (the + shown) and picks an item of it. */
	protected static void editorMenu(ThemaEditActivity editor, int item) {
		View center = editor.findViewById(R.id.iv_add_center);
		(center.getVisibility() == View.VISIBLE ? center : editor.findViewById(R.id.iv_add_bottom)).performClick();
		editor.findViewById(item).performClick();
	}

	/** The row a list or grid shows for a position (after a layout pass). */
	protected static View row(AbsListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("no row " + position, v);
		return v;
	}

	/** The My video tab's album grid. */
	protected static View albums(MainActivity main) {
		main.findViewById(R.id.vg_main_myvideo).performClick();
		until("the albums", () -> page(main) instanceof MyVideoFragment && page(main).getView() != null);
		return page(main).getView().findViewById(R.id.gdv_myvideo_list);
	}

	/** Opens the album at pos (of n shown) and returns its video grid. */
	protected static View openAlbum(MainActivity main, View albums, int n, int pos) {
		row(albums, n, pos).findViewById(R.id.iv_myvideo_image).performClick();
		until("the album's videos", () -> page(main) instanceof MyVideoViewFragment && page(main).getView() != null);
		return page(main).getView().findViewById(R.id.gdv_myvideoview_list);
	}

	/** Hands the result of a finished activity to the one that started it for result. */
	protected static void answer(Activity caller, Activity callee) {
		assertTrue(callee.getClass().getSimpleName() + " finished", callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The activity comes back to the front after the screens it started have finished. */
	protected static void backTo(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
	}

	/** A small real JPEG in the phone's storage (folder = bucket), added to the media store at dateAdded (s). */
	protected static File image(String folder, String name, long dateAdded) throws Exception {
		File f = jpeg(mediaFile(folder, name));
		insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, f, MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		return f;
	}

	/** A video file in the phone's storage (folder = bucket), in the media store with its duration (ms; negative: none stored). */
	protected static File video(String folder, String name, long durationMs) throws Exception {
		File f = file(folder, name);
		Uri u = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, f, durationMs < 0 ? null : MediaStore.Video.VideoColumns.DURATION, durationMs);
		insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, jpeg(mediaFile(".thumbnails", name + ".jpg")), // the phone's thumbnail
				MediaStore.Video.Thumbnails.VIDEO_ID, ContentUris.parseId(u));
		return f;
	}

	/** An audio file in the phone's storage, in the media store; returns its content Uri. */
	protected static Uri audio(String folder, String name) throws Exception {
		return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(folder, name), null, 0);
	}

	private static Uri insert(Uri table, File f, String key, long value) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		if (key != null)
			v.put(key, value);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
	}

	private static File file(String folder, String name) throws Exception {
		File f = mediaFile(folder, name);
		try (OutputStream o = new FileOutputStream(f)) {
			o.write(("media " + name).getBytes("UTF-8"));
		}
		return f;
	}

	private static File jpeg(File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (OutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	private static Application mediaOf;

	private static File mediaFile(String folder, String name) {
		if (mediaOf != RuntimeEnvironment.getApplication()) { // a new app: a new media store
			Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
			mediaOf = RuntimeEnvironment.getApplication();
		}
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		return new File(dir, name);
	}

	protected static Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.lly_main_fragmentbg);
	}

	/** The row at pos once the list shows n rows. */
	protected static View row(View list, int n, int pos) {
		AdapterView<?> a = (AdapterView<?>) list;
		until(n + " rows", () -> a.getAdapter() != null && a.getAdapter().getCount() == n && !a.isLayoutRequested()
				&& a.getChildCount() > Math.min(pos, n - 1));
		return a.getChildAt(pos);
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Answers a dialog that asks for a name (the code puts its action on the negative button). */
	protected static void answer(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		press(d, AlertDialog.BUTTON_NEGATIVE);
	}
}
