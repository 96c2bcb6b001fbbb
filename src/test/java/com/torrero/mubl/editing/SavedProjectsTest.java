/*
 * Exercises a locally saved project through the Editing tab's saved list: listing, renaming,
 * reopening in the editor and deleting. The project and its scenes are written straight into the
 * local tables the editor uses (t_project, t_scenes and one detail table per scene type), so the
 * list reads them as if the editor had saved them. After the delete, all four tables must be
 * empty.
 */
package com.torrero.mubl.editing;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.create.ThemaEditActivity;
import com.torrero.mubl.main.MainActivity;

import org.junit.Test;

public class SavedProjectsTest extends AppTest {

	/**
	 * pairs alternate column and value; every value is stored as a String, and an odd count throws
	 * ArrayIndexOutOfBoundsException. Returns the new rowid, or -1 as SQLiteDatabase.insert does
	 * on failure.
	 */
	static long insert(String table, Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return Commons.g_SqliteDb.insert(table, null, v);
	}

	static long rows(String table) {
		return android.database.DatabaseUtils.queryNumEntries(Commons.g_SqliteDb, table);
	}

	@Test
	public void savedProjectIsListedRenamedReopenedAndDeleted() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		// a project as the editor saves it: the theme's music, then a text scene
		long p = insert("t_project", "f_th_id", 1, "f_th_theme_id", "T0101", "f_th_name", "여름 바다", "f_th_thumb", "/res/theme/1/thumb.png",
				"f_th_media", "/res/theme/1/sample.mp4", "f_th_music_limit", "184", "f_th_image_caption", 40, "f_th_text_title", 20,
				"f_th_text_description", 80, "f_create_date", "26/01/05", "f_state", 0);
		// The inner insert returns the scene's rowid, which becomes f_sno and links the music row
		// to its scene.
		insert("t_musicscene", "f_sno", insert("t_scenes", "f_pno", p, "f_type", 4), "f_music", "T0101", "f_type", "library", "f_limit", "184");
		insert("t_textscene", "f_sno", insert("t_scenes", "f_pno", p, "f_type", 0), "f_text", "Hello", "f_subtext", "");

		main.findViewById(R.id.vg_main_editing).performClick();
		// Waits until the tab's child fragment is the saved list, which happens after the tab
		// click.
		until("the saved tab", () -> page(main) != null && page(main).getChildFragmentManager().findFragmentById(R.id.lly_editingmain_fragments) instanceof EditingSavedFragment);
		View saved = page(main).getChildFragmentManager().findFragmentById(R.id.lly_editingmain_fragments).getView();
		View grid = saved.findViewById(R.id.gdv_editing_list);
		// A project with no title shows 제목없음, even though it has a theme name.
		assertEquals("제목없음", text(row(grid, 1, 0), R.id.txv_esaved_name));
		assertEquals("26/01/05", text(row(grid, 1, 0), R.id.txv_esaved_date));

		row(grid, 1, 0).findViewById(R.id.fly_esaved_edit).performClick();
		EditingEditTitleActivity title = follow(EditingEditTitleActivity.class);
		((EditText) title.findViewById(R.id.edt_pop_edittitle_title)).setText("바다 여행");
		title.findViewById(R.id.txv_pop_edittitle_ok).performClick();
		backTo(main);
		// The rename is applied after the title screen closes, so the row is polled.
		until("the new title", () -> text(row(grid, 1, 0), R.id.txv_esaved_name).equals("바다 여행"));

		row(grid, 1, 0).findViewById(R.id.fly_esaved_layout).performClick();
		ThemaEditActivity editor = follow(ThemaEditActivity.class);
		ListView scenes = (ListView) editor.findViewById(R.id.lsv_themaedit_items);
		// The reopened project loads its two scenes, the music and the text.
		until("the saved scenes", () -> scenes.getAdapter().getCount() == 2);

		row(grid, 1, 0).findViewById(R.id.fly_esaved_delete).performClick();
		press(dialog("정말 삭제 하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		until("no projects", () -> saved.findViewById(R.id.lly_myvideo_empty).getVisibility() == View.VISIBLE);
		// The sum is zero only if the delete removed the project and every one of its scene rows.
		assertEquals(0, rows("t_project") + rows("t_scenes") + rows("t_textscene") + rows("t_musicscene"));
	}
}
