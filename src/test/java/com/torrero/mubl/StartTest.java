package com.torrero.mubl;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void startWithoutLoginReachesIntro() {
		Robolectric.buildActivity(InitActivity.class).setup();
		IntroActivity intro = follow(IntroActivity.class);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.txv_intro_login).getVisibility());
	}

	@Test
	public void savedLoginReachesMainPage() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		assertEquals("tester", com.torrero.mubl.constants.Commons.g_user.user_name);
	}
}
