package com.torrero.mubl.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gsf.PushServiceStandIn;
import com.torrero.mubl.AppTest;
import com.torrero.mubl.InitActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.preference.Preference;
import com.zenritra.airshake.AirshakeSDK;
import com.zenritra.airshake.push.AirshakePushIntentService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
	@Before
	public void newPushSdk() throws Exception {
		// the SDK keeps the first context it gets for the process, and Robolectric keeps statics between tests
		Field shared = AirshakeSDK.class.getDeclaredField("mSharedInstance");
		shared.setAccessible(true);
		// The receiver is null because the field is static.
		shared.set(null, null);
	}

	@Test
	public void registrationIdReachesServerBeforeMainPage() throws Exception {
		startWithLogin(newAccount(uniqueEmail(), "pw1234"));
		pushServiceAnswers();
		String regId = AirshakeSDK.shared().getRegistrationId();
		assertNotNull(regId);
		follow(MainActivity.class);
		// Once MainActivity has started, the server log must hold an exact line that ends in the
		// registration id.
		assertTrue(serverLogHas("device " + Commons.g_deviceId + " of user " + Commons.g_user.user_id + ": token " + regId));
	}

	@Test
	public void mainPageDoesNotWaitForPushService() throws Exception {
		startWithLogin(newAccount(uniqueEmail(), "pw1234"));
		follow(MainActivity.class);
		// Nothing answers the register request here, so the exact line ends right after "token ":
		// the main page starts anyway and reports an empty token.
		assertTrue(serverLogHas("device " + Commons.g_deviceId + " of user " + Commons.g_user.user_id + ": token "));
	}

	@Test
	public void pushMessageBecomesNotification() {
		Robolectric.buildActivity(InitActivity.class).setup();
		pushServiceAnswers();
		// The body arrives form-encoded and must be shown decoded, + as a space and %21 as !, so
		// "a+b%21" becomes "a b!".
		assertTrue(PushServiceStandIn.deliverMessage(app, "제목", "a+b%21"));
		handOverToApp();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("제목", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("a b!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens InitActivity.
		assertEquals(InitActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private void startWithLogin(String acs) {
		// The preferences are written before InitActivity is built, so its setup sees the
		// auto-login flag, login type 0 and the token.
		Preference.getInstance().putSharedPreference(app, "is_auto_login", true);
		Preference.getInstance().putSharedPreference(app, "login_type", 0);
		Preference.getInstance().putSharedPreference(app, "mubl_token", acs);
		Robolectric.buildActivity(InitActivity.class).setup();
	}

	/** The push service stand-in answers the app's REGISTER request, and the app handles the answer. */
	private void pushServiceAnswers() {
		// until polls because the request may not have been started yet; getNextStartedService
		// then removes it from the queue.
		until("a request to the push service", () -> shadowOf(app).peekNextStartedService() != null);
		Intent request = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(PushServiceStandIn.class, request).create().startCommand(0, 1);
		handOverToApp();
	}

	/** The push service's broadcast reaches GCMBroadcastReceiver, which starts the app's push intent service. */
	private void handOverToApp() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(AirshakePushIntentService.class, service).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean serverLogHas(String line) throws Exception {
		// The path is relative to the working directory, and contains needs a whole line to match.
		return Files.readAllLines(Paths.get("stubs/server/target/server.log")).contains(line);
	}
}
