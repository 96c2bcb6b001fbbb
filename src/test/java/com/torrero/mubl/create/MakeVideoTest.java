/*
 * Runs a video through its whole making process: building a project in the editor with the real
 * pickers, handing it over with the make-video item, then watching the main screen's being-made
 * list until it empties. The first test checks that the list shows a render percent and that the
 * server then lists the made video for the account. The second deletes a video on the server
 * before it is made, and checks that the refused one stays listed while a later one is still made.
 * madeId reads the handed-over project's server id from the local database, so it must run after
 * the editor closes.
 */
package com.torrero.mubl.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.upload.AlbumActivity;
import com.torrero.mubl.upload.AlbumSelectActivity;
import com.torrero.mubl.upload.VideoActivity;
import com.torrero.mubl.upload.VideoSelectActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MakeVideoTest extends AppTest {
	@Test
	public void madeVideoIsUploadedRenderedAndThenInMyVideo() throws Exception {
		// A picture and a 12 s clip in the Camera folder give the real pickers something to list.
		image("Camera", "p.jpg", 100);
		video("Camera", "c.mp4", 12000);
		String acs = newAccount(uniqueEmail(), "pw1234");
		MainActivity main = startLoggedIn(acs);
		ThemaEditActivity editor = openEditor(main);
		editorMenu(editor, R.id.lly_themaedit_add_text);

		// The photo grid's done button is btn_done, while the video grid's is tv_abs_done.
		pickFirst(editor, R.id.lly_themaedit_add_photo, AlbumActivity.class, AlbumSelectActivity.class, R.id.btn_done);
		pickFirst(editor, R.id.lly_themaedit_add_video, VideoActivity.class, VideoSelectActivity.class, R.id.tv_abs_done);
		assertEquals(4, ((AbsListView) editor.findViewById(R.id.lsv_themaedit_items)).getCount()); // music, text, photo, video

		editorMenu(editor, R.id.lly_themaedit_make_video);
		until("the editor to close", editor::isFinishing);
		// The id is read only once the editor has closed and the project holds state 2.
		String id = madeId();
		backTo(main);

		// Editing / being made: the row counts the uploads, then shows the render percent that WAMP brings
		List<String> shown = new ArrayList<String>();
		// Records the first row's progress text on each poll until the list is empty.
		until("the video to leave the list", () -> {
			AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
			if (made != null && made.getCount() > 0)
				shown.add(((TextView) row(made, 0).findViewById(R.id.txv_createvdieo_item_progress)).getText().toString());
			return made != null && made.getCount() == 0;
		});
		// At least one poll must have seen a whole-ten percent from 10% to 90%.
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("[1-9]0%")));
		// Once the made video has left the list, the My Video empty view shows.
		assertEquals(View.VISIBLE, main.findViewById(R.id.lly_myvideo_empty).getVisibility());

		JSONArray mine = new JSONObject(call("GET", API + "mubl?acs=" + acs, null)).getJSONArray("mubls");
		assertEquals(1, mine.length());
		assertEquals(id, mine.getJSONObject(0).getString("id"));
		assertTrue(mine.getJSONObject(0).getString("video").endsWith(".mp4"));
	}

	@Test
	public void refusedUploadKeepsTheVideoListedAndLaterVideosStillGetMade() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		MainActivity main = startLoggedIn(acs);
		makeTextVideo(main);
		// meanwhile the video is deleted on the server (from another phone): its process is refused
		call("DELETE", API + "mubl/" + madeId() + "?acs=" + acs, null);
		backTo(main);
		// Waits only for the list to appear, not for it to empty, since the refused video stays.
		until("the list of videos being made", () -> main.findViewById(R.id.lsv_createvideo_list) != null);

		makeTextVideo(main);
		String second = madeId();
		backTo(main);
		until("the second video to be made", () -> {
			try {
				// Matching the id followed by a comma in the raw JSON keeps an id of 12 from
				// matching 123.
				return call("GET", API + "mubl?acs=" + acs, null).contains("\"id\":" + second + ",");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// One row stays, the refused first video, after the second one is made.
		until("the list to drop it", () -> ((AbsListView) main.findViewById(R.id.lsv_createvideo_list)).getCount() == 1);
	}

	/** Adds through the editor's menu item and the real picker (buckets, then grid) the first pick of the first bucket. */
	private void pickFirst(ThemaEditActivity editor, int item, Class<? extends Activity> buckets, Class<? extends Activity> grid, int done) {
		editorMenu(editor, item);
		Activity albums = follow(buckets);
		// Row 0 of the bucket list opens the grid of its first bucket.
		row(albums.findViewById(R.id.lsv_album_list), 0).performClick();
		Activity picks = follow(grid);
		row(picks.findViewById(R.id.gdv_album_list), 0).findViewById(R.id.iv_item_sel).performClick();
		picks.findViewById(done).performClick();
		// The grid answers the bucket list first, then the bucket list answers the editor, which
		// is the order the editor expects.
		answer(albums, picks);
		answer(editor, albums);
	}

	/** The server id of the project the editor has just handed over for making. */
	private static String madeId() {
		// Picks the newest project in state 2 by f_video_date, the one the editor handed over
		// last.
		return DatabaseUtils.stringForQuery(Commons.g_SqliteDb,
				"select f_muble_id from t_project where f_state=2 order by f_video_date desc limit 1", null);
	}
}
