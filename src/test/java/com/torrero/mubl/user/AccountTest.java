/*
 * Walks through registration and login from the intro screen, checking the refusal dialog for each
 * bad field and then the signed-in user in Commons.g_user. The second test also restarts from
 * InitActivity with Commons.g_acs cleared and expects the app to reach the main page by itself
 * with the same acs.
 */
package com.torrero.mubl.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.InitActivity;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {
	@Test
	public void registerMakesAccountAndRefusesBadFields() throws Exception {
		RegisterActivity reg = fromIntro(R.id.txv_intro_register, RegisterActivity.class);
		String email = uniqueEmail();
		fill(reg, R.id.edt_register_name, "새사람");
		fill(reg, R.id.edt_register_password, "pw1234");
		// Each submit changes only the e-mail and expects a refusal: first empty, then malformed,
		// then one already registered.
		submit(reg, R.id.edt_register_email, "", R.id.txv_register_ok, "이메일 주소를 입력하세요.");
		submit(reg, R.id.edt_register_email, "new@", R.id.txv_register_ok, "이메일 주소를 정확히 입력하세요.");
		String taken = uniqueEmail();
		newAccount(taken, "pw1");
		// An address that is already taken gets the general failure text, not a message about the
		// field.
		submit(reg, R.id.edt_register_email, taken, R.id.txv_register_ok, "회원가입에 실패했습니다.\n다시 시도해주세요");

		fill(reg, R.id.edt_register_email, email);
		reg.findViewById(R.id.txv_register_ok).performClick();
		follow(MainActivity.class);
		assertEquals(email, Commons.g_user.email);
		assertEquals("새사람", Commons.g_user.user_name);
		// Logging in directly, and finding an "acs" key in the answer, shows that the account
		// exists with the password given at registration.
		assertTrue(call("POST", "http://home.service.example/api/2.0/user/login",
				"p=android&email=" + email + "&password=pw1234").contains("\"acs\""));
	}

	@Test
	public void loginOpensMainPageAndTheNextStartLogsInByItself() throws Exception {
		String email = uniqueEmail();
		newAccount(email, "pw1234");
		LoginActivity login = fromIntro(R.id.txv_intro_login, LoginActivity.class);
		fill(login, R.id.edt_login_email, email);
		submit(login, R.id.edt_login_password, "", R.id.txv_login_ok, "비밀번호를 입력하세요.");
		submit(login, R.id.edt_login_password, "wrong", R.id.txv_login_ok, "이메일 또는 비밀번호가 맞지 않습니다.");

		fill(login, R.id.edt_login_password, "pw1234");
		login.findViewById(R.id.txv_login_ok).performClick();
		follow(MainActivity.class);
		assertEquals(email, Commons.g_user.email);
		String acs = Commons.g_acs;

		// The acs comes back even though the static field was cleared, so InitActivity must
		// restore it from somewhere that outlives the field, and it logs in without any typing.
		Commons.g_acs = null;
		Robolectric.buildActivity(InitActivity.class).setup();
		follow(MainActivity.class);
		assertEquals(email, Commons.g_user.email);
		assertEquals(acs, Commons.g_acs);
	}

	/**
	 * InitActivity leads to the intro screen; the given button there opens the screen that is
	 * returned.
	 */
	private <T extends Activity> T fromIntro(int button, Class<T> screen) {
		Robolectric.buildActivity(InitActivity.class).setup();
		follow(IntroActivity.class).findViewById(button).performClick();
		return follow(screen);
	}

	private static void fill(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** Sets one field, presses OK and expects the refusal message. */
	private static void submit(Activity a, int field, String text, int ok, String refusal) {
		fill(a, field, text);
		a.findViewById(ok).performClick();
		// The refusal dialog is closed with its positive button, so the next submit starts from
		// the form again.
		press(dialog(refusal), AlertDialog.BUTTON_POSITIVE);
	}
}
