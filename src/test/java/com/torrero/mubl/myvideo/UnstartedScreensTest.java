/*
 * Opens screens directly from built intents instead of navigating to them, then checks what they
 * do: the album-edit screen's duplicate, move and delete actions, measured against the server's
 * album counts; the purchase confirm dialog's three buttons; the theme preview's
 * render-then-produce flow; and the video player's start. start builds each activity through setup
 * with the given extras, and count reads an album's video total from the server. Where one
 * activity returns to another, the result is handed back with receiveResult.
 */
package com.torrero.mubl.myvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.create.PriceHelpActivity;
import com.torrero.mubl.create.ThemaPreviewActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.upload.VideoViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class UnstartedScreensTest extends AppTest {

	<T extends Activity> T start(Class<T> c, Intent extras) {
		// setClass points the caller's intent at c in place, so one extras intent can be reused
		// for the same class, as the purchase test does; setup runs the activity through create,
		// start and resume before it is returned.
		return Robolectric.buildActivity(c, extras.setClass(app, c)).setup().get();
	}

	/**
	 * Counts the entries of the "mubls" array the server returns for one album.
	 */
	static int count(String acs, int album) throws Exception {
		return new JSONObject(call("GET", API + "album/" + album + "?acs=" + acs, null)).getJSONArray("mubls").length();
	}

	@Test
	public void albumEditDuplicatesMovesAndDeletes() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		videos(acs, 2, true);
		int other = AlbumsTest.newAlbum(acs, "Other");
		// Index 0 of the server's list is taken as the album holding the two videos; Other, made
		// just before, receives the move.
		int album = AlbumsTest.albums(acs).getJSONObject(0).getInt("id");
		startLoggedIn(acs);
		MyVideoViewEditActivity edit = start(MyVideoViewEditActivity.class, new Intent().putExtra("AlbumId", album));
		View grid = edit.findViewById(R.id.gdv_myvideoviewedit_list);

		row(grid, 2, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		assertEquals("1개 선택됨", text(edit, R.id.txv_myvideoviewedit_count));
		edit.findViewById(R.id.lly_myvideo_duplicate).performClick();
		// Copying one picked video adds a row: two videos become three.
		press(dialog("복사하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		row(grid, 3, 0);

		row(grid, 3, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		edit.findViewById(R.id.lly_myvideo_move).performClick();
		MyVideoMoveActivity move = follow(MyVideoMoveActivity.class);
		// The picker lists two albums and index 1 is Other; once the result is handed back, the
		// grid goes from three rows to two and Other gains one video.
		row(move.findViewById(R.id.liv_myvideomove_list), 2, 1).findViewById(R.id.lly_myvideomove_item).performClick();
		move.findViewById(R.id.txv_myvideomove_move).performClick();
		until("the move", move::isFinishing);
		shadowOf(edit).receiveResult(move.getIntent(), shadowOf(move).getResultCode(), null);
		row(grid, 2, 0);
		assertEquals(1, count(acs, other));

		row(grid, 2, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		row(grid, 2, 1).findViewById(R.id.iv_myvideoview_image).performClick();
		// With two videos picked, the duplicate action is hidden.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.lly_myvideo_duplicate).getVisibility());
		edit.findViewById(R.id.lly_myvideo_delete).performClick();
		press(dialog("삭제하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		row(grid, 0, 0);
		assertEquals(0, count(acs, album));
		edit.findViewById(R.id.txv_myvideoviewedit_cancel).performClick();
		// Cancel ends the screen with RESULT_OK after these changes.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	/** Picks already gone from the server: the delete still shows what is left, and the move is not reported done. */
	@Test
	public void albumEditWaitsForEveryAnswer() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		videos(acs, 4, true);
		AlbumsTest.newAlbum(acs, "Other");
		int album = AlbumsTest.albums(acs).getJSONObject(0).getInt("id");
		// The server's list is read before the screen opens, so its ids can be deleted on the
		// server while the screen still shows and holds them as picks.
		JSONArray shown = new JSONObject(call("GET", API + "album/" + album + "?acs=" + acs, null)).getJSONArray("mubls");
		startLoggedIn(acs);
		MyVideoViewEditActivity edit = start(MyVideoViewEditActivity.class, new Intent().putExtra("AlbumId", album));
		View grid = edit.findViewById(R.id.gdv_myvideoviewedit_list);

		row(grid, 4, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		row(grid, 4, 1).findViewById(R.id.iv_myvideoview_image).performClick();
		call("DELETE", API + "mubl/" + shown.getJSONObject(1).getInt("id") + "?acs=" + acs, null); // the last pick
		edit.findViewById(R.id.lly_myvideo_delete).performClick();
		// Only one of the two picks still exists when the delete runs, yet the grid must drop to
		// the two unpicked rows: 4 - 2 = 2.
		press(dialog("삭제하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);

		row(grid, 2, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		row(grid, 2, 1).findViewById(R.id.iv_myvideoview_image).performClick();
		call("DELETE", API + "mubl/" + shown.getJSONObject(2).getInt("id") + "?acs=" + acs, null); // the first pick
		edit.findViewById(R.id.lly_myvideo_move).performClick();
		MyVideoMoveActivity move = follow(MyVideoMoveActivity.class);
		// Index 1 of the two listed albums is Other.
		row(move.findViewById(R.id.liv_myvideomove_list), 2, 1).findViewById(R.id.lly_myvideomove_item).performClick();
		move.findViewById(R.id.txv_myvideomove_move).performClick();
		// settled lets the requests finish; the move screen must then still be open, since one of
		// its two picks was already gone.
		settled();
		assertFalse(move.isFinishing());
	}

	@Test
	public void purchaseConfirmAnswersOkCancelAndOpensPriceHelp() {
		// One extras intent serves all three starts; the coin number is shown as the text "300".
		Intent extras = new Intent().putExtra("coin", 300).putExtra("title", "PD 등급").putExtra("content", "300 코인이 필요합니다.");
		PopPurchaseConfirmActivity pop = start(PopPurchaseConfirmActivity.class, extras);
		assertEquals("300", text(pop, R.id.txv_pop_purchase_coin));
		assertEquals("PD 등급", text(pop, R.id.txv_pop_purchase_page_title));
		assertEquals("300 코인이 필요합니다.", text(pop, R.id.txv_pop_purchase_page_content));
		pop.findViewById(R.id.txv_pop_purchase_ok).performClick();
		assertTrue(pop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pop).getResultCode());

		PopPurchaseConfirmActivity cancel = start(PopPurchaseConfirmActivity.class, extras);
		cancel.findViewById(R.id.txv_pop_purchase_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

		PopPurchaseConfirmActivity help = start(PopPurchaseConfirmActivity.class, extras);
		// The detail button closes the dialog and opens PriceHelpActivity instead of returning a
		// choice.
		help.findViewById(R.id.txv_pop_purchase_detail).performClick();
		assertTrue(help.isFinishing());
		follow(PriceHelpActivity.class);
	}

	@Test
	public void previewFollowsTheRenderThenProduces() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		MainActivity main = startLoggedIn(acs);
		int id = videos(acs, 1, false)[0];
		ThemaPreviewActivity preview = start(ThemaPreviewActivity.class, new Intent().putExtra("mubl_id", id));
		// The preview polls this video's render; save is checked as enabled only once progress
		// reads 100%.
		until("the finished render", () -> text(preview, R.id.tv_preview_progress).equals("100%"));
		assertTrue(preview.findViewById(R.id.tv_save).isEnabled());
		preview.findViewById(R.id.tv_save).performClick();
		until("the produce", preview::isFinishing);
		until("my videos", () -> page(main) instanceof MyVideoFragment);
		// Producing closes the preview, brings MainActivity to the My Video page, and the server
		// then stores publish as 1.
		assertEquals(1, new JSONObject(call("GET", API + "mubl/" + id + "?acs=" + acs, null)).getJSONObject("mubl").getInt("publish"));
	}

	@Test
	public void videoViewPlaysThePath() {
		String path = "http://api.example/res/output/api.example/1001.mp4";
		// The path is never fetched: the test checks only that the VideoPath extra became the
		// view's URI and that playback was started.
		VideoViewActivity view = start(VideoViewActivity.class, new Intent().putExtra("VideoPath", path));
		ShadowVideoView video = shadowOf((VideoView) view.findViewById(R.id.vv_abv_view));
		assertEquals(path, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
