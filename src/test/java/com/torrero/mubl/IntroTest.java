/*
 * Starts the app with no saved login and checks the intro screen: its four-page background pager,
 * the video link on the first page, the background fade and page indicator as pages change, and
 * that a recreated screen keeps its page and texts, asks for a second back and opens the login
 * page.
 */
package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IntroTest extends AppTest {
	/** The first page plays the intro video; swiping fades the next background in and moves the indicator; login opens its page. */
	@Test
	public void pagesFadeBackgroundsMoveIndicatorAndLoginOpens() {
		Robolectric.buildActivity(InitActivity.class).setup();
		IntroActivity intro = follow(IntroActivity.class);
		// Runs the work the start posted to the main looper, so the pager and its backgrounds are
		// laid out before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.vpr_intro_bgs);
		ImageView bg2 = (ImageView) intro.findViewById(R.id.imgv_bg_02);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, bg2.getImageAlpha());
		intro.findViewById(R.id.iv_mubl_intro_video).performClick();
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals("http://media.example/uploads/data/intro_video.mp4", video.getDataString());
		assertEquals("video/*", video.getType());

		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() / 2f);
		// Dragging left by half the pager's width puts the swipe halfway to page 1, so the second
		// background's alpha should be near 255 / 2 = 127; the 2 of slack absorbs rounding.
		assertTrue("alpha " + bg2.getImageAlpha(), Math.abs(bg2.getImageAlpha() - 127) <= 2);
		pager.endFakeDrag();

		// Jumps to the last of the 4 pages without animation; indicators 1 and 4 must then show
		// the unselected and the selected picture.
		pager.setCurrentItem(3, false);
		assertEquals(R.drawable.main_img_pageorder_unselect, indicator(intro, R.id.imv_intro_indicator1));
		assertEquals(R.drawable.main_img_pageorder_select, indicator(intro, R.id.imv_intro_indicator4));

		// made anew (a rotation, a restored process): the same page, with its texts
		IntroActivity again = recreate(intro);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((ViewPager) again.findViewById(R.id.vpr_intro_bgs)).getCurrentItem());
		// FragmentPagerAdapter tags each page's fragment "android:switcher:" + pager id + ":" +
		// position, so this finds page 3's fragment.
		Fragment shown = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpr_intro_bgs + ":3");
		assertEquals("Fantastic", text(shown.getView(), R.id.txtv_title));
		again.onBackPressed(); // asks for a second back
		assertEquals(again.getString(R.string.str_back_one_more_end), ShadowToast.getTextOfLatestToast());
		again.findViewById(R.id.txv_intro_login).performClick();
		follow(LoginActivity.class);
	}

	/**
	 * Reads which drawable resource the indicator's background was built from.
	 */
	private static int indicator(IntroActivity intro, int id) {
		return shadowOf(intro.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
