/*
 * Checks what InitActivity does at start: with no saved login or no network it reaches the intro,
 * and with a saved login or a stored Facebook token it reaches the main page. Server settings
 * built by settings drive the notice, force-kill, redirect and update dialogs, which press
 * answers, and follow checks which screen comes next. A denied storage permission leads to an exit
 * dialog.
 */
package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.preference.Preference;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
	@Test
	public void startWithoutLoginReachesIntro() {
		Robolectric.buildActivity(InitActivity.class).setup();
		IntroActivity intro = follow(IntroActivity.class);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.txv_intro_login).getVisibility());
	}

	/** With the network down, the start does not stay on its checks of the service and the version. */
	@Test
	public void startWithoutNetworkGoesOn() {
		offline(() -> {
			Robolectric.buildActivity(InitActivity.class).setup();
			follow(IntroActivity.class);
		});
	}

	@Test
	public void savedLoginReachesMainPage() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		assertEquals("tester", Commons.g_user.user_name);
	}

	/** The notice shows at each start until "don't show again" remembers its date. */
	@Test
	public void noticeDontShowAgainHoldsForItsDate() throws Exception {
		serverSettings(settings("notice.msg", "점검 안내", "notice.date", "2026-03-01 10:00"));
		Robolectric.buildActivity(InitActivity.class).setup();
		// The positive button only closes the notice, so it shows again at the next start.
		press(dialog("점검 안내"), AlertDialog.BUTTON_POSITIVE);
		follow(IntroActivity.class);

		Robolectric.buildActivity(InitActivity.class).setup();
		// The negative button is the "don't show again" choice, which stores the notice's date.
		press(dialog("점검 안내"), AlertDialog.BUTTON_NEGATIVE);
		follow(IntroActivity.class);

		// Forgets earlier dialogs, so the null check below sees only what this start shows.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(InitActivity.class).setup();
		follow(IntroActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A new date counts as a new notice, so the stored choice no longer hides it.
		serverSettings(settings("notice.msg", "점검 안내", "notice.date", "2026-03-02 10:00"));
		Robolectric.buildActivity(InitActivity.class).setup();
		dialog("점검 안내");
	}

	/** Force-kill ends the app; a redirect shows the page, and coming back from it goes on. */
	@Test
	public void forceKillEndsAndRedirectGoesOnAfterThePage() throws Exception {
		serverSettings(settings("notice.msg", "서비스 종료", "notice.force_kill", "true"));
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		press(dialog("서비스 종료"), AlertDialog.BUTTON_POSITIVE);
		// The kill ends the start: InitActivity finishes and nothing else is launched.
		assertTrue(init.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		String href = "http://home.service.example/res/notice.html";
		serverSettings(settings("notice.msg", "새 소식", "notice.redirect", "true", "notice.href", href));
		init = Robolectric.buildActivity(InitActivity.class).setup().get();
		press(dialog("새 소식"), AlertDialog.BUTTON_POSITIVE);
		LinkActivity link = follow(LinkActivity.class);
		assertEquals(href, shadowOf((WebView) link.findViewById(R.id.wbv_link_page)).getLastLoadedUrl());
		link.onBackPressed();
		assertTrue(link.isFinishing());
		// Robolectric does not deliver activity results by itself, so the link page's result is
		// handed to InitActivity here; the start then goes on to the intro.
		shadowOf(init).receiveResult(link.getIntent(), shadowOf(link).getResultCode(), null);
		follow(IntroActivity.class);
	}

	/** An optional update can be declined and the start goes on; a forced one opens the store and ends. */
	@Test
	public void updatePromptsOptionalAndForced() throws Exception {
		// With only version.latest set, the prompt is optional: after its positive button the
		// start still reaches the intro.
		serverSettings(settings("version.latest", "9.0"));
		Robolectric.buildActivity(InitActivity.class).setup();
		press(dialog("무블의 새로운 버전으로 업데이트 하시겠어요?"), AlertDialog.BUTTON_POSITIVE);
		follow(IntroActivity.class);

		// A minimum version makes the update forced: the positive button opens the given store URL
		// as a view intent, and InitActivity finishes.
		serverSettings(settings("version.minimum", "9.0", "version.update_url", "market://details?id=x"));
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		press(dialog("무블을 새로운 버전으로 업데이트 하셔야합니다."), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=x", store.getDataString());
		assertTrue(init.isFinishing());
	}

	@Test
	public void facebookTokenLogsInAgain() throws Exception {
		Preference.getInstance().putSharedPreference(app, "is_auto_login", true);
		Preference.getInstance().putSharedPreference(app, "login_type", 1);
		// Sets auto-login with login type 1 and a Facebook token that System.nanoTime makes differ
		// on each run.
		Preference.getInstance().putSharedPreference(app, "facebook_access_token", "fb" + System.nanoTime());
		Robolectric.buildActivity(InitActivity.class).setup();
		follow(MainActivity.class);
		assertTrue(Commons.g_user.user_name.startsWith("facebook_"));
		assertTrue(Commons.g_user.sns_facebook);
		assertFalse(Commons.g_acs.isEmpty());
	}

	@Test
	public void deniedStorageShowsExitDialog() {
		shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// The storage permissions are requested with request code 1, which the simulated answer
		// must reuse.
		assertEquals(1, shadowOf(init).getLastRequestedPermission().requestCode);
		// Robolectric does not answer permission requests, so both permissions are reported denied
		// by calling the callback directly.
		init.onRequestPermissionsResult(1, shadowOf(init).getLastRequestedPermission().requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("앱 종료", shadowOf(d).getTitle());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(init.isFinishing());
	}

	/**
	 * Turns alternating keys and values into Properties; an odd count of arguments throws
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private static Properties settings(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}
}
