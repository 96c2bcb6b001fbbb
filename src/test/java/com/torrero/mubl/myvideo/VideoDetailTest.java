/*
 * Follows one video from its album list into the detail screen and then its settings screen,
 * changes the title, story and album there, and checks that the screens and the server reflect
 * each change. Each child activity's result is handed to its parent with receiveResult. The last
 * step confirms that the album list reloads once the video has left it.
 */
package com.torrero.mubl.myvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

public class VideoDetailTest extends AppTest {

	@Test
	public void detailShowsTheVideoAndItsSettingsChangeTitleStoryAndAlbum() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		int id = videos(acs, 1, true)[0];
		// Title and story are set on the server first, so the detail screen has known values to
		// show.
		call("PUT", API + "mubl/" + id + "?acs=" + acs, "title=Sea&description=Waves");
		int other = AlbumsTest.newAlbum(acs, "Other");
		MainActivity main = startLoggedIn(acs);
		// Two albums exist: the video's own, opened here at index 0, and Other, which the picker
		// later offers at index 1.
		View list = openAlbum(main, albums(main), 2, 0);
		row(list, 1, 0).findViewById(R.id.iv_myvideoview_image).performClick();

		MyVideoViewDetailActivity detail = follow(MyVideoViewDetailActivity.class);
		until("the video", () -> text(detail, R.id.txv_myvideodetail_title).equals("Sea"));
		assertEquals("Waves", text(detail, R.id.txv_myvideodetail_story));
		// Only the date's shape is checked, three two-digit fields split by slashes, since its
		// value depends on when the video was made.
		assertTrue(text(detail, R.id.txv_myvideodetail_date).matches("\\d\\d/\\d\\d/\\d\\d"));
		detail.findViewById(R.id.txv_myvideodetail_setting).performClick();
		MyVideoViewDetailSettingActivity setting = follow(MyVideoViewDetailSettingActivity.class);
		until("the settings", () -> text(setting, R.id.txv_myvideosetting_title).equals("Sea"));
		assertEquals("기본 앨범", text(setting, R.id.txv_myvideosetting_curalbum));

		setting.findViewById(R.id.txv_myvideosetting_title).performClick();
		answer("Sunset");
		setting.findViewById(R.id.txv_myvideosetting_detail).performClick();
		answer("Long story");
		assertEquals("Sunset", text(setting, R.id.txv_myvideosetting_title));

		// cancel on the album picker changes nothing
		setting.findViewById(R.id.txv_myvideosetting_curalbum).performClick();
		MyVideoMoveDetailActivity move = follow(MyVideoMoveDetailActivity.class);
		move.findViewById(R.id.txv_myvideomove_cancel).performClick();
		// The cancelled picker's code and data are handed back too; the settings screen must keep
		// the default album name.
		shadowOf(setting).receiveResult(move.getIntent(), shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
		assertEquals("기본 앨범", text(setting, R.id.txv_myvideosetting_curalbum));

		setting.findViewById(R.id.imv_myvideosetting_arrow).performClick();
		MyVideoMoveDetailActivity move2 = follow(MyVideoMoveDetailActivity.class);
		row(move2.findViewById(R.id.liv_myvideomove_list), 2, 1).findViewById(R.id.lly_myvideomove_item).performClick();
		move2.findViewById(R.id.txv_myvideomove_move).performClick();
		until("the move", move2::isFinishing);
		shadowOf(setting).receiveResult(move2.getIntent(), shadowOf(move2).getResultCode(), shadowOf(move2).getResultIntent());
		// The new album shows on the settings screen as soon as the picker's result arrives,
		// before anything is saved.
		assertEquals("Other", text(setting, R.id.txv_myvideosetting_curalbum));

		setting.findViewById(R.id.txv_myvideosetting_save).performClick();
		until("the save", setting::isFinishing);
		// Save closes the settings screen; its result makes the detail screen show the saved title
		// and story, and the server then holds the new album and title.
		shadowOf(detail).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), null);
		until("the new title", () -> text(detail, R.id.txv_myvideodetail_title).equals("Sunset"));
		assertEquals("Long story", text(detail, R.id.txv_myvideodetail_story));
		JSONObject mubl = new JSONObject(call("GET", API + "mubl/" + id + "?acs=" + acs, null)).getJSONObject("mubl");
		assertEquals(other, mubl.getInt("album_id"));
		assertEquals("Sunset", mubl.getString("title"));

		// the album's list reloads: its only video has moved away
		detail.onBackPressed();
		// Once the detail screen's result reaches MainActivity, the album whose only video moved
		// away must show its empty layout.
		shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		backTo(main);
		until("the empty album", () -> page(main).getView().findViewById(R.id.lly_myvideo_empty).getVisibility() == View.VISIBLE);
	}
}
