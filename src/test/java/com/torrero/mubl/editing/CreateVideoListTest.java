/*
 * Checks the being-made list on the main screen: a row shows its render percent, and a long-press
 * delete removes the video locally and on the server. The second test slows rendering so that the
 * upper video finishes while the delete question for the lower one is still open. It checks that
 * the video whose row was asked about is the one deleted, even though that row has moved up by
 * then.
 */
package com.torrero.mubl.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.main.MainActivity;

import java.util.Properties;

import org.junit.Test;

public class CreateVideoListTest extends AppTest {
	@Test
	public void videoBeingMadeShowsItsPercentAndIsDeletedOnTheServer() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		MainActivity main = startLoggedIn(acs);
		makeTextVideo(main);
		backTo(main);

		until("a render percent in the list", () -> {
			AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
			return made != null && made.getCount() == 1 && ((TextView) row(made, 0)
					.findViewById(R.id.txv_createvdieo_item_progress)).getText().toString().matches("[1-8]0%");
		});
		AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
		// The id is read before the delete, so the server can be asked about it afterwards.
		String id = main._videoList.get(0).mubl_id;
		row(made, 0).performLongClick();
		press(dialog("정말 삭제 하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);

		until("the row to go", () -> made.getCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.lly_myvideo_empty).getVisibility());
		// The server answers not_found for a deleted video.
		assertTrue(call("GET", API + "mubl/" + id + "?acs=" + acs, null).contains("not_found"));
	}

	/** The video above finishes while the delete of the one below is being asked: the asked one goes. */
	@Test
	public void deleteAfterTheListMovedTakesTheAskedVideo() throws Exception {
		Properties slow = new Properties();
		// A 400 ms render step keeps the first video in progress long enough to queue the second.
		slow.setProperty("render.step_ms", "400");
		serverSettings(slow);
		String acs = newAccount(uniqueEmail(), "pw1234");
		MainActivity main = startLoggedIn(acs);
		makeTextVideo(main);
		backTo(main);
		until("the first video half made", () -> main._videoList.size() == 1 && main._videoList.get(0).render_percent >= 50);
		makeTextVideo(main);
		backTo(main);
		until("both rows", () -> main.findViewById(R.id.lsv_createvideo_list) != null
				&& ((AbsListView) main.findViewById(R.id.lsv_createvideo_list)).getCount() == 2);
		AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
		// The asked video's id is taken from position 1 before the list changes.
		String asked = main._videoList.get(1).mubl_id;
		row(made, 1).performLongClick();
		AlertDialog sure = dialog("정말 삭제 하시겠습니까?");
		// The dialog stays open while the first video finishes, so the asked row moves from 1 to
		// 0.
		until("the first video made", () -> main._videoList.size() == 1);
		press(sure, AlertDialog.BUTTON_POSITIVE);

		until("the row to go", () -> made.getCount() == 0);
		assertTrue(call("GET", API + "mubl/" + asked + "?acs=" + acs, null).contains("not_found"));
	}
}
