package com.torrero.mubl.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.create.ThemaEditActivity;
import com.torrero.mubl.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CreateVideoListTest extends AppTest {
	private MainActivity main;

	@After
	public void stopUploadThread() {
		if (main != null)
			main._isRunThreadForUpload = false;
	}

	@Test
	public void videoBeingMadeShowsItsPercentAndIsDeletedOnTheServer() throws Exception {
		String acs = newAccount(uniqueEmail(), "pw1234");
		main = startLoggedIn(acs);
		ThemaEditActivity editor = openEditor(main);
		editorMenu(editor, R.id.lly_themaedit_add_text);
		editorMenu(editor, R.id.lly_themaedit_make_video);
		until("the editor to close", editor::isFinishing);
		backTo(main);

		until("a render percent in the list", () -> {
			AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
			return made != null && made.getCount() == 1 && ((TextView) row(made, 0)
					.findViewById(R.id.txv_createvdieo_item_progress)).getText().toString().matches("[1-8]0%");
		});
		AbsListView made = main.findViewById(R.id.lsv_createvideo_list);
		String id = main._videoList.get(0).mubl_id;
		row(made, 0).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("정말 삭제 하시겠습니까?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		until("the row to go", () -> made.getCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.lly_myvideo_empty).getVisibility());
		assertTrue(call("GET", API + "mubl/" + id + "?acs=" + acs, null).contains("not_found"));
	}
}
