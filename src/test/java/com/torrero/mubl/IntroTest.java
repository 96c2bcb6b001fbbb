package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroTest extends AppTest {
	/** Swiping fades the next background in and moves the indicator; the login button opens the login page. */
	@Test
	public void pagesFadeBackgroundsMoveIndicatorAndLoginOpens() {
		Robolectric.buildActivity(InitActivity.class).setup();
		IntroActivity intro = follow(IntroActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.vpr_intro_bgs);
		ImageView bg2 = (ImageView) intro.findViewById(R.id.imgv_bg_02);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, bg2.getImageAlpha());

		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() / 2f);
		assertTrue("alpha " + bg2.getImageAlpha(), Math.abs(bg2.getImageAlpha() - 127) <= 2);
		pager.endFakeDrag();

		pager.setCurrentItem(3, false);
		assertEquals(R.drawable.main_img_pageorder_unselect, indicator(intro, R.id.imv_intro_indicator1));
		assertEquals(R.drawable.main_img_pageorder_select, indicator(intro, R.id.imv_intro_indicator4));

		intro.findViewById(R.id.txv_intro_login).performClick();
		follow(LoginActivity.class);
	}

	private static int indicator(IntroActivity intro, int id) {
		return shadowOf(intro.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
