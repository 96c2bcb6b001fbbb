/*
 * Covers the editing screens that work on videos already on the server. MyEditingEditActivity
 * selects several videos in its grid and deletes them together, reloading the grid even when one
 * pick is already gone. EditingMoveActivity refuses a too-short album name, creates an album and
 * moves the given videos into it. Each test makes its own account and videos with the server
 * helpers before building the activity.
 */
package com.torrero.mubl.editing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.myvideo.AlbumsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EditingScreensTest extends AppTest {

	@Test
	public void myEditedVideosAreDeletedTogether() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		// Two videos are made for the new account; v holds their ids.
		int[] v = videos(acs, 2, true);
		call("PUT", API + "mubl/" + v[0] + "?acs=" + acs, "title=Old");
		startLoggedIn(acs);
		MyEditingEditActivity edit = Robolectric.buildActivity(MyEditingEditActivity.class).setup().get();
		View grid = edit.findViewById(R.id.gdv_myvideoviewedit_list);
		// The video titled Old, v[0], shows as row 1 of the two-row grid.
		assertEquals("Old", text(row(grid, 2, 1), R.id.txv_myvideoview_name));
		// The move action stays invisible on this screen; only delete is offered.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.lly_myvideo_move).getVisibility());

		row(grid, 2, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		row(grid, 2, 1).findViewById(R.id.iv_myvideoview_image).performClick();
		// Tapping both images selects them, and the header counts 2.
		assertEquals("2개 선택됨", text(edit.getWindow().getDecorView(), R.id.txv_myvideoviewedit_count));
		edit.findViewById(R.id.lly_myvideo_delete).performClick();
		press(dialog("삭제하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		row(grid, 0, 0);
		// The editor listing for the account is empty once both deletes are done.
		assertEquals(0, new JSONObject(call("GET", "http://home.clipstudio.example/editor?acs=" + acs, null)).getJSONArray("mubls").length());
		edit.findViewById(R.id.txv_myvideoviewedit_cancel).performClick();
		// Cancel after a delete returns RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	/** The last pick is already gone from the server: the list is still loaded again once every pick has answered. */
	@Test
	public void deleteReloadsWhenTheLastPickIsGone() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		videos(acs, 2, true);
		String editor = "http://home.clipstudio.example/editor?acs=" + acs;
		startLoggedIn(acs);
		MyEditingEditActivity edit = Robolectric.buildActivity(MyEditingEditActivity.class).setup().get();
		View grid = edit.findViewById(R.id.gdv_myvideoviewedit_list);
		row(grid, 2, 0).findViewById(R.id.iv_myvideoview_image).performClick();
		row(grid, 2, 1).findViewById(R.id.iv_myvideoview_image).performClick();
		// Deletes the second listed video on the server before the screen's own delete, so one of
		// its two requests finds nothing.
		int last = new JSONObject(call("GET", editor, null)).getJSONArray("mubls").getJSONObject(1).getInt("id");
		call("DELETE", API + "mubl/" + last + "?acs=" + acs, null);
		edit.findViewById(R.id.lly_myvideo_delete).performClick();
		press(dialog("삭제하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		row(grid, 0, 0);
		// The count back at 0 shows the selection was cleared by the reload.
		assertEquals("0개 선택됨", text(edit.getWindow().getDecorView(), R.id.txv_myvideoviewedit_count));
	}

	@Test
	public void editingMoveMakesAnAlbumAndMovesTheVideosThere() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		int[] v = videos(acs, 2, true);
		startLoggedIn(acs);
		EditingMoveActivity move = Robolectric.buildActivity(EditingMoveActivity.class,
				new Intent(app, EditingMoveActivity.class).putExtra("SelectedID", v)).setup().get();
		View list = move.findViewById(R.id.liv_myvideomove_list);
		row(list, 1, 0);

		EditText name = (EditText) move.findViewById(R.id.edt_myvideomove_name);
		// A two-letter name is refused with a dialog, and no album is made.
		name.setText("ab");
		move.findViewById(R.id.lly_myvideomove_create).performClick();
		dialog("앨범의 이름을 정확히 입력하세요.");
		name.setText("Trips");
		move.findViewById(R.id.lly_myvideomove_create).performClick();
		// The new album appears as row 1 of two in the album list.
		assertEquals("Trips", text(row(list, 2, 1), R.id.txv_myvideomove_name));

		row(list, 2, 1).findViewById(R.id.lly_myvideomove_item).performClick();
		move.findViewById(R.id.txv_myvideomove_move).performClick();
		// The account's album at index 1 is Trips.
		int trips = AlbumsTest.albums(acs).getJSONObject(1).getInt("id");
		// The move finishes in the background, so the album's list is polled until both videos are
		// in it.
		until("both moved", () -> {
			try {
				return new JSONObject(call("GET", API + "album/" + trips + "?acs=" + acs, null)).getJSONArray("mubls").length() == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
