package com.torrero.mubl.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.junit.After;
import org.junit.Test;

public class MakeVideoTest extends AppTest {
	private MainActivity main;

	@After
	public void stopUploadThread() {
		if (main != null)
			main._isRunThreadForUpload = false;
	}

	@Test
	public void madeVideoIsUploadedRenderedAndThenInMyVideo() throws Exception {
		image("Camera", "p.jpg", 100);
		video("Camera", "c.mp4", 12000);
		String acs = newAccount(uniqueEmail(), "pw1234");
		main = startLoggedIn(acs);
		ThemaEditActivity editor = openEditor(main);
		editorMenu(editor, R.id.lly_themaedit_add_text);

		editorMenu(editor, R.id.lly_themaedit_add_photo);
		AlbumActivity albums = follow(AlbumActivity.class);
		row(albums.findViewById(R.id.lsv_album_list), 0).performClick();
		AlbumSelectActivity photos = follow(AlbumSelectActivity.class);
		row(photos.findViewById(R.id.gdv_album_list), 0).findViewById(R.id.iv_item_sel).performClick();
		photos.findViewById(R.id.btn_done).performClick();
		answer(albums, photos);
		answer(editor, albums);

		editorMenu(editor, R.id.lly_themaedit_add_video);
		VideoActivity videoAlbums = follow(VideoActivity.class);
		row(videoAlbums.findViewById(R.id.lsv_album_list), 0).performClick();
		VideoSelectActivity videos = follow(VideoSelectActivity.class);
		row(videos.findViewById(R.id.gdv_album_list), 0).findViewById(R.id.iv_item_sel).performClick();
		videos.findViewById(R.id.tv_abs_done).performClick();
		answer(videoAlbums, videos);
		answer(editor, videoAlbums);
		assertEquals(4, ((AbsListView) editor.findViewById(R.id.lsv_themaedit_items)).getCount()); // music, text, photo, video

		editorMenu(editor, R.id.lly_themaedit_make_video);
		until("the editor to close", editor::isFinishing);
		String id = madeId();
		backTo(main);

		// Editing / being made: the row counts the uploads, then shows the render percent that WAMP brings
		List<String> shown = new ArrayList<String>();
		until("the video to leave the list", () -> {
			AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
			if (made != null && made.getCount() > 0)
				shown.add(((TextView) row(made, 0).findViewById(R.id.txv_createvdieo_item_progress)).getText().toString());
			return made != null && made.getCount() == 0;
		});
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("[1-9]0%")));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lly_myvideo_empty).getVisibility());

		JSONArray mine = new JSONObject(call("GET", API + "mubl?acs=" + acs, null)).getJSONArray("mubls");
		assertEquals(1, mine.length());
		assertEquals(id, mine.getJSONObject(0).getString("id"));
		assertTrue(mine.getJSONObject(0).getString("video").endsWith(".mp4"));
	}

	@Test
	public void refusedUploadKeepsTheVideoListedAndLaterVideosStillGetMade() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		main = startLoggedIn(acs);
		ThemaEditActivity editor = openEditor(main);
		editorMenu(editor, R.id.lly_themaedit_add_text);
		editorMenu(editor, R.id.lly_themaedit_make_video);
		until("the editor to close", editor::isFinishing);
		// meanwhile the video is deleted on the server (from another phone): its process is refused
		call("DELETE", API + "mubl/" + madeId() + "?acs=" + acs, null);
		backTo(main);
		until("the list of videos being made", () -> main.findViewById(R.id.lsv_createvideo_list) != null);

		editor = openEditor(main);
		editorMenu(editor, R.id.lly_themaedit_add_text);
		editorMenu(editor, R.id.lly_themaedit_make_video);
		until("the editor to close", editor::isFinishing);
		String second = madeId();
		backTo(main);
		until("the second video to be made", () -> {
			try {
				return call("GET", API + "mubl?acs=" + acs, null).contains("\"id\":" + second + ",");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		until("the list to drop it", () -> ((AbsListView) main.findViewById(R.id.lsv_createvideo_list)).getCount() == 1);
	}

	/** The server id of the project the editor has just handed over for making. */
	private static String madeId() {
		return DatabaseUtils.stringForQuery(Commons.g_SqliteDb,
				"select f_muble_id from t_project where f_state=2 order by f_video_date desc limit 1", null);
	}
}
