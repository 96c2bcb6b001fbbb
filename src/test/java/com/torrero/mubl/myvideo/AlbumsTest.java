/*
 * Drives the My Video album screens against the test server. Each test makes an account and videos
 * through REST helpers, arranges albums with newAlbum and PUT calls, then starts the logged-in
 * MainActivity and clicks through the screens. Where a change is made, the assertions check both
 * what the views show and what the server returns afterward. newAlbum and albums are public static
 * so other tests in the package can build album fixtures the same way.
 */
package com.torrero.mubl.myvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.main.MainActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlbumsTest extends AppTest {

	/**
	 * Posts the account token and title as a form body and returns the id inside the reply's
	 * "album" object; a reply without it throws JSONException and fails the caller.
	 */
	public static int newAlbum(String acs, String title) throws Exception {
		return new JSONObject(call("POST", API + "album", "acs=" + acs + "&title=" + title)).getJSONObject("album").getInt("id");
	}

	/**
	 * Returns the albums as the server lists them; callers use the array's length, and
	 * UnstartedScreensTest takes index 0 as the album its videos start in.
	 */
	public static JSONArray albums(String acs) throws Exception {
		return new JSONObject(call("GET", API + "album?acs=" + acs, null)).getJSONArray("albums");
	}

	@Test
	public void myVideoTabShowsAlbumsAndOpensOnlyThatAlbumsVideos() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		int[] v = videos(acs, 2, true);
		int travel = newAlbum(acs, "Travel");
		newAlbum(acs, "Empty");
		// One PUT both moves the second video into Travel and titles it, so Travel's count reads 1
		// while Empty has no video.
		call("PUT", API + "mubl/" + v[1] + "?acs=" + acs, "album_id=" + travel + "&title=Beach");
		MainActivity main = startLoggedIn(acs);

		View grid = albums(main);
		View empty = row(grid, 3, 2);
		assertEquals("Travel", text(row(grid, 3, 1), R.id.txv_myvideo_name));
		assertEquals("1", text(row(grid, 3, 1), R.id.txv_myvideo_cnt));
		assertEquals("Empty", text(empty, R.id.txv_myvideo_name));

		// an empty album does not open
		empty.findViewById(R.id.iv_myvideo_image2).performClick();
		// The empty album answers with a no-videos dialog instead of opening; openAlbum then shows
		// that Travel opens with its single video, Beach.
		dialog("등록된 동영상이 없습니다.");
		View list = openAlbum(main, grid, 3, 1);
		assertEquals("Beach", text(row(list, 1, 0), R.id.txv_myvideoview_name));

		// Back from the album list must return to MyVideoFragment.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until("the albums again", () -> page(main) instanceof MyVideoFragment);
	}

	@Test
	public void editAlbumsCreatesRenamesAndDeletes() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		int[] v = videos(acs, 1, true);
		// The only video goes into a new album, Full, before startup, so that album holds a video
		// when it is deleted later.
		call("PUT", API + "mubl/" + v[0] + "?acs=" + acs, "album_id=" + newAlbum(acs, "Full"));
		MainActivity main = startLoggedIn(acs);
		albums(main);
		page(main).getView().findViewById(R.id.txv_myvideo_edit).performClick();
		MyVideoEditActivity edit = follow(MyVideoEditActivity.class);
		View grid = edit.findViewById(R.id.gdv_myvideoedit_list);
		row(grid, 1, 0);

		edit.findViewById(R.id.imv_myvideoedit_create).performClick();
		// A two-character name is refused with a dialog and nothing is made, so the create button
		// has to be clicked again for a new prompt.
		answer("ab");
		dialog("앨범의 이름을 정확히 입력하세요.");
		edit.findViewById(R.id.imv_myvideoedit_create).performClick();
		answer("Family");
		assertEquals("Family", text(row(grid, 2, 1), R.id.txv_myvideoedit_name));
		row(grid, 2, 1).findViewById(R.id.imv_myvideoedit_rename).performClick();
		answer("가족 앨범");
		// The Korean name must survive the request and come back into the grid; until polls rather
		// than asserting at once.
		until("the new name", () -> text(row(grid, 2, 1), R.id.txv_myvideoedit_name).equals("가족 앨범"));

		// delete both: the one with a video asks twice
		row(grid, 2, 0).findViewById(R.id.iv_myvideoedit_image).performClick();
		row(grid, 2, 1).findViewById(R.id.iv_myvideoedit_image2).performClick();
		assertEquals("2개 선택됨", ((TextView) edit.findViewById(R.id.txv_myvideoedit_cnt)).getText().toString());
		edit.findViewById(R.id.imv_myvideoedit_delete).performClick();
		// Both dialogs must be answered in this order; afterward the grid empties while the server
		// still lists one album.
		press(dialog("삭제하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		press(dialog("앨범에 비디오가 있습니다. 삭제하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		row(grid, 0, 0);
		assertEquals(1, albums(acs).length());

		edit.findViewById(R.id.txv_myvideoedit_cancel).performClick();
		assertTrue(edit.isFinishing());
		// Robolectric does not pass results between activities by itself, so the edit screen's
		// result code is handed to MainActivity before going back; the album grid then shows one
		// entry.
		shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		backTo(main);
		View albums = page(main).getView().findViewById(R.id.gdv_myvideo_list);
		row(albums, 1, 0);
	}

	@Test
	public void albumVideosAreRenamedAndDeleted() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		int[] v = videos(acs, 2, true);
		MainActivity main = startLoggedIn(acs);
		View list = openAlbum(main, albums(main), 1, 0);
		// Videos made without a title show the untitled label; the row shown first is v[1], as the
		// later server check on v[1] confirms.
		assertEquals("제목없음", text(row(list, 2, 0), R.id.txv_myvideoview_name));

		row(list, 2, 0).findViewById(R.id.fly_myvideoview_edit).performClick();
		MyVideoEditTitleActivity title = follow(MyVideoEditTitleActivity.class);
		((EditText) title.findViewById(R.id.edt_pop_edittitle_title)).setText("Birthday");
		title.findViewById(R.id.txv_pop_edittitle_ok).performClick();
		until("the rename", title::isFinishing);
		backTo(main);
		until("the new title", () -> text(row(list, 2, 0), R.id.txv_myvideoview_name).equals("Birthday"));
		assertEquals("Birthday", new JSONObject(call("GET", API + "mubl/" + v[1] + "?acs=" + acs, null)).getJSONObject("mubl").getString("title"));

		// a long press on the picture asks to delete, and opens nothing
		View picture = row(list, 2, 0).findViewById(R.id.iv_myvideoview_image);
		// A long press is built by hand: ACTION_DOWN, then the main looper runs 200 ms past the
		// long-press timeout so the pending long-press callback fires, then ACTION_UP at the
		// current time.
		long t = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		press(dialog("정말 삭제 하시겠습니까?"), AlertDialog.BUTTON_NEGATIVE);
		// Cancelling keeps the row, and no activity was started, so the long press must not also
		// act as a click that opens the video.
		assertNull(shadowOf(app).getNextStartedActivity());

		row(list, 2, 0).findViewById(R.id.lyt_myvideoview_delete).performClick();
		press(dialog("정말 삭제 하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		// Confirming the delete leaves one row, the other untitled video, and the server lists one
		// video.
		assertEquals("제목없음", text(row(list, 1, 0), R.id.txv_myvideoview_name));
		assertEquals(1, new JSONObject(call("GET", API + "mubl?acs=" + acs, null)).getJSONArray("mubls").length());
	}
}
