/*
 * Checks the Create tab's theme catalogue for a logged-in user: the free list with its categories,
 * the paid list with coin prices, category filtering, the waiting dialog when the catalogue cannot
 * be reached, and the way from a theme through its detail page to the editor. Lists are read
 * through their adapter: title builds the row view for a position and reads its title, and
 * category clicks the category button at an index in the category bar.
 */
package com.torrero.mubl.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.PopCommonAlertActivity;
import com.torrero.mubl.main.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CatalogueTest extends AppTest {

	static String title(ListView lv, int i) {
		// Asks the adapter for a fresh row view with no recycled view, so the row need not be on
		// screen.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txv_thema_item_title)).getText().toString();
	}

	static void category(MainActivity main, int i) {
		((ViewGroup) main.findViewById(R.id.lly_choosethema_category_bg)).getChildAt(i).performClick();
	}

	/** The Create tab lists the free themes under their categories; the paid tab lists the priced ones with their coins. */
	@Test
	public void freeAndPaidThemeLists() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		// The free list holds 4 themes under 3 category buttons.
		ListView lv = themes(main, 4);
		ViewGroup cats = (ViewGroup) main.findViewById(R.id.lly_choosethema_category_bg);
		assertEquals(3, cats.getChildCount());
		assertEquals("가족", ((TextView) cats.getChildAt(1).findViewById(R.id.txv_category_name)).getText().toString());
		assertEquals("여름 바다", title(lv, 0));
		// Free rows hide the coin badge.
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.flv_choosethema_coin).getVisibility());

		main.findViewById(R.id.fly_cthemabg_charge).performClick();
		// The paid list holds 2 themes; its second row shows a badge with 300 coins.
		lv = themes(main, 2);
		assertEquals("첫 돌", title(lv, 0));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("기념일", ((TextView) row.findViewById(R.id.txv_thema_item_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.flv_choosethema_coin).getVisibility());
		assertEquals("300", ((TextView) row.findViewById(R.id.txv_choosethema_coin)).getText().toString());
	}

	/** With the network down, the paid and the free list each close their waiting dialog once the categories fail. */
	@Test
	public void unreachableCatalogueEndsTheWait() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		themes(main, 4);
		offline(() -> {
			// The paid tab first, then the free one, each reloading while offline.
			for (int tab : new int[] { R.id.fly_cthemabg_charge, R.id.fly_cthemabg_free }) {
				// The latest dialog before the click; the wait is over only once a newer dialog
				// has appeared and is no longer showing.
				Dialog before = ShadowDialog.getLatestDialog();
				main.findViewById(tab).performClick();
				until("the list's wait to end", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
			}
		});
	}

	/** A category button narrows the list to that category, on the free tab and on the paid one. */
	@Test
	public void categoryFilter() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		themes(main, 4);
		// Category 1 narrows the 4 free themes to 1.
		category(main, 1);
		ListView lv = themes(main, 1);
		assertEquals("우리 가족", title(lv, 0));

		main.findViewById(R.id.fly_cthemabg_charge).performClick();
		themes(main, 2);
		// On the paid tab, category 2 narrows the 2 themes to 1.
		category(main, 2);
		lv = themes(main, 1);
		assertEquals("기념일", title(lv, 0));
	}

	/** A priced theme shows its picture and coins, plays its sample, tells of the coins, then opens the editor. */
	@Test
	public void pricedThemeDetailLeadsToEditor() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		themes(main, 4);
		main.findViewById(R.id.fly_cthemabg_charge).performClick();
		tap(themes(main, 2), 0);
		ThemaDetailActivity detail = follow(ThemaDetailActivity.class);
		assertEquals("첫 돌", ((TextView) detail.findViewById(R.id.txv_themadetail_title)).getText().toString());
		// The first paid theme costs 150, unlike the 300 of the second row.
		assertEquals("150", ((TextView) detail.findViewById(R.id.txv_themadetail_title_price)).getText().toString());
		ImageView thumb = (ImageView) detail.findViewById(R.id.imv_themadetail_thumb);
		until("the theme's picture", () -> thumb.getDrawable() instanceof BitmapDrawable);

		detail.findViewById(R.id.imv_themadetail_play).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals("http://app.example/res/theme/4/sample.mp4", play.getDataString());
		// Opens a real connection to the sample URL, so the test needs that server reachable and
		// answering 200.
		assertEquals(200, ((HttpURLConnection) new URL(play.getDataString()).openConnection()).getResponseCode());

		detail.findViewById(R.id.txv_themadetail_ok).performClick();
		PopCommonAlertActivity notice = follow(PopCommonAlertActivity.class);
		assertEquals("영상을 모두 완성한 후 공유하거나 화질 업그레이드 할 때 엠코인을 차감합니다. ",
				((TextView) notice.findViewById(R.id.txv_pop_common_alert_content)).getText().toString());
		notice.findViewById(R.id.txv_pop_common_alert_ok).performClick();
		// Hands the confirmed notice back to the detail page, which then opens the editor.
		answer(detail, notice);
		ThemaEditActivity editor = follow(ThemaEditActivity.class);
		assertEquals("첫 돌", ((TextView) editor.findViewById(R.id.txv_themaedit_name)).getText().toString());
	}

	/** A free theme goes to the editor with no coin notice; an expired one does not open at all. */
	@Test
	public void freeThemeOpensDirectlyExpiredOneNot() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		ListView lv = themes(main, 4);
		// Row 3 is the expired free theme; tapping it and draining the looper must start no
		// activity.
		assertEquals("지난 여름", title(lv, 3));
		tap(lv, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		tap(lv, 0);
		ThemaDetailActivity detail = follow(ThemaDetailActivity.class);
		// A free theme's detail page hides the price.
		assertEquals(View.GONE, detail.findViewById(R.id.txv_themadetail_title_price).getVisibility());
		detail.findViewById(R.id.txv_themadetail_ok).performClick();
		follow(ThemaEditActivity.class);
	}
}
