/*
 * Checks the main page's bottom bar after a logged-in start: each tab button shows its fragment
 * and colours its own label while the other three turn grey. It also checks that every reachable
 * page survives recreation of the activity, and that back must be pressed twice within three
 * seconds to end the app. open clicks a button and drains the main looper, so the fragment change
 * is committed before the page is read.
 */
package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.create.ChooseThemaBgFragment;
import com.torrero.mubl.editing.EditingMainFragment;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.more.MoreFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainTabsTest extends AppTest {
	/**
	 * The four tab labels whose text colour assertMarked checks, in bar order.
	 */
	private static final int[] TABS = { R.id.txv_main_myvideo, R.id.txv_main_editing, R.id.txv_main_create, R.id.txv_main_more };

	@Test
	public void eachTabOpensItsScreenAndTheBarMarksIt() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		// The main page opens on the Create tab.
		until("the create tab", () -> page(main) instanceof ChooseThemaBgFragment);
		assertMarked(main, R.id.txv_main_create, R.color.color_df565e);

		// tab 0 shows the "my video" fragment (its class is decided elsewhere)
		open(main, R.id.vg_main_myvideo);
		assertNotNull(page(main));
		assertTrue(!(page(main) instanceof ChooseThemaBgFragment));
		assertMarked(main, R.id.txv_main_myvideo, R.color.color_309bac);

		open(main, R.id.vg_main_editing);
		assertTrue(page(main) instanceof EditingMainFragment);
		assertMarked(main, R.id.txv_main_editing, R.color.color_a460a0);

		open(main, R.id.vg_main_more);
		assertTrue(page(main) instanceof MoreFragment);
		assertMarked(main, R.id.txv_main_more, R.color.color_ffa000);

		open(main, R.id.vg_main_create);
		assertTrue(page(main) instanceof ChooseThemaBgFragment);
		assertMarked(main, R.id.txv_main_create, R.color.color_df565e);
	}

	/** Every page of the main page, the Create tab's paid list and the Editing tab's videos being made among them, is made again when Android recreates the main page. */
	@Test
	public void everyPageSurvivesRecreation() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		videos(acs, 1, true);
		// Each step puts the main page in another state before it is recreated, from the album
		// views through the Editing tab and the paid theme list to the More tab.
		List<Consumer<MainActivity>> pages = Arrays.asList(
				m -> albums(m),
				m -> openAlbum(m, albums(m), 1, 0),
				m -> open(m, R.id.vg_main_editing),
				m -> {
					open(m, R.id.vg_main_editing);
					page(m).getView().findViewById(R.id.fly_editingmain_video).performClick();
				},
				m -> page(m).getView().findViewById(R.id.fly_cthemabg_charge).performClick(),
				m -> open(m, R.id.vg_main_more));
		MainActivity main = startLoggedIn(acs);
		for (Consumer<MainActivity> p : pages) {
			p.accept(main);
			// Drains posted work so the step's changes are in place before recreation.
			shadowOf(Looper.getMainLooper()).idle();
			main = recreate(main);
			themes(main, 4); // the new main page goes on to its first tab, the Create tab
		}
	}

	/** Back asks once more; the ask lapses after 3 s; a second back within them ends the app. */
	@Test
	public void backTwiceWithinThreeSecondsExits() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		String again = main.getString(R.string.str_back_one_more_end);
		main.onBackPressed();
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		// 3100 ms passes the 3000 ms window, so the next back only asks again instead of exiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		// Clears the first toast so the next assertion sees a new one.
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals(again, ShadowToast.getTextOfLatestToast());

		SecurityManager none = System.getSecurityManager();
		// A security manager whose checkExit throws turns System.exit into a catchable
		// SecurityException carrying the status, so the JVM running the tests is not stopped.
		// checkPermission is left empty so every other check passes, including putting the old
		// manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onBackPressed();
			fail("the second back did not end the app");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// The app must have closed its SQLite database before exiting.
		assertTrue(!Commons.g_SqliteDb.isOpen());
	}

	private static void open(MainActivity main, int button) {
		main.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the marked label may carry its tab colour; each other label in TABS must be grey
	 * b0b0b0.
	 */
	private static void assertMarked(MainActivity main, int marked, int colour) {
		for (int id : TABS)
			assertEquals(main.getResources().getColor(id == marked ? colour : R.color.color_b0b0b0),
					((TextView) main.findViewById(id)).getCurrentTextColor());
	}
}
