/*
 * Drives the theme editor, ThemaEditActivity, under Robolectric: adding text, photo, video and
 * music scenes, editing each in its own screen, reordering and deleting rows, the scene-count
 * tiers and limits, swapping the track, rotation, and saving to the local database. The static
 * helpers read the scene ListView's adapter directly, building row views and reading item view
 * types, so the assertions check what the adapter would render. The two pick helpers answer the
 * album and video pickers by placing the result in Commons.g_transObj and then delivering
 * RESULT_OK. g_transObj is therefore shared state, and it must be set before receiveResult is
 * called.
 */
package com.torrero.mubl.create;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.constants.PopCommonAlertActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MVideoItem;
import com.torrero.mubl.upload.AlbumActivity;
import com.torrero.mubl.upload.VideoActivity;
import com.torrero.mubl.view.VideoSliceSeekBar;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class EditorTest extends AppTest {
	/**
	 * Returns the editor's scene list; every other row helper reads through it.
	 */
	static ListView scenes(Activity e) {
		return (ListView) e.findViewById(R.id.lsv_themaedit_items);
	}

	static View row(Activity e, int i) {
		// Builds a fresh row view with no recycled view, so the text read from it reflects the
		// adapter's current data.
		return scenes(e).getAdapter().getView(i, null, scenes(e));
	}

	static void tapRow(Activity e, int i) {
		// Passes i as both position and id, so the click handler gets the row index either way.
		scenes(e).performItemClick(row(e, i), i, i);
	}

	/** The picker the editor just started for a result: checks its class and hands back the request. */
	Intent picked(Class<?> expected) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call
		// consumes one started activity.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Answers the photo picker the way AlbumActivity does: the paths of the named pictures in Commons.g_transObj. */
	void pickPhotos(ThemaEditActivity e, String... names) throws Exception {
		editorMenu(e, R.id.lly_themaedit_add_photo);
		Intent asked = picked(AlbumActivity.class);
		// The editor asks the photo picker for at most 10 pictures through the SelectionCount
		// extra.
		assertEquals(10, asked.getIntExtra("SelectionCount", 0));
		ArrayList<String> paths = new ArrayList<>();
		for (String name : names)
			paths.add(image("DCIM", name, 0).getPath());
		// The editor takes the picks from g_transObj, not from the result Intent, which is null
		// here, so this must come before receiveResult.
		Commons.g_transObj = paths;
		shadowOf(e).receiveResult(asked, Activity.RESULT_OK, null);
	}

	/** Answers the video picker the way VideoActivity does: one MVideoItem (duration in ms) in Commons.g_transObj. */
	void pickVideo(ThemaEditActivity e, String path, int ms) {
		editorMenu(e, R.id.lly_themaedit_add_video);
		Intent asked = picked(VideoActivity.class);
		MVideoItem v = new MVideoItem();
		v.src = path;
		v.duration = ms;
		// A mutable ArrayList, the same list type that pickPhotos stores.
		Commons.g_transObj = new ArrayList<>(Arrays.asList(v));
		shadowOf(e).receiveResult(asked, Activity.RESULT_OK, null);
	}

	/** Text, photo and video scenes are added, then edited in their own screens. */
	@Test
	public void addAndEditScenes() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		// A new editor holds one row, the theme's track.
		assertEquals(1, scenes(e).getAdapter().getCount());
		assertEquals("Blue Wave - Stub Band", text(row(e, 0), R.id.txv_thema_item_track));
		assertEquals("03:04", text(row(e, 0), R.id.txv_thema_item_alltime));
		// With only the track, the theme runs 7 s: a 4 s intro plus a 3 s outro, as the
		// running-time test below also counts.
		assertEquals("00:07", text(e.getWindow().getDecorView(), R.id.txv_themaedit_thematime));

		editorMenu(e, R.id.lly_themaedit_add_text);
		// An added text scene goes in at row 1, right after the track.
		tapRow(e, 1);
		ThemaTextItemEditActivity te = follow(ThemaTextItemEditActivity.class);
		((EditText) te.findViewById(R.id.edt_txtitem_edit_title)).setText("바다로");
		((EditText) te.findViewById(R.id.edt_txtitem_edit_content)).setText("여름 휴가의 시작");
		te.findViewById(R.id.txv_txtitem_edit_save).performClick();
		answer(e, te);
		assertEquals("바다로", text(row(e, 1), R.id.txv_thema_item_title));
		assertEquals("여름 휴가의 시작", text(row(e, 1), R.id.txv_thema_item_content));

		pickPhotos(e, "wide.jpg", "tall.jpg");
		// Four rows: the track, the text scene, wide.jpg and tall.jpg.
		assertEquals(4, scenes(e).getAdapter().getCount());
		tapRow(e, 2);
		ThemaPhotoItemEditActivity pe = follow(ThemaPhotoItemEditActivity.class);
		((EditText) pe.findViewById(R.id.edt_photoitem_edit_desc)).setText("파도");
		pe.findViewById(R.id.txv_photoitem_edit_save).performClick();
		answer(e, pe);
		assertEquals("파도", text(row(e, 2), R.id.txv_thema_item_content));

		String clip = video("DCIM", "clip.mp4", 45000).getPath();
		pickVideo(e, clip, 45000);
		// On adding, the 45 s clip is cropped to 30 s, while its full length still reads 00:45.
		assertEquals("00:30", text(row(e, 4), R.id.txv_thema_item_croppedtime));
		assertEquals("00:45", text(row(e, 4), R.id.txv_thema_item_alltime));
		tapRow(e, 4);
		ThemaVideoItemEditActivity ve = follow(ThemaVideoItemEditActivity.class);
		// ShadowMediaPlayer must know the data source before prepare(); this registers a 45000 ms
		// duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(45000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(clip);
		mp.prepare();
		// Calls the VideoView's prepared listener with the prepared player, so the edit screen
		// sets up the seek bar from the 45 s duration.
		shadowOf((VideoView) ve.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(mp);
		VideoSliceSeekBar bar = (VideoSliceSeekBar) ve.findViewById(R.id.seekbar);
		assertEquals(30000, bar.getRightProgress());
		// The thumb is 12 dp wide, converted to pixels with the screen density.
		float thumb = 12 * ve.getResources().getDisplayMetrics().density;
		// The bar spans from thumb/2 to width minus thumb/2. For example, at density 1 and a width
		// of 462 px, 20 s of 45 s gives 6 + 450 × 0.444 ≈ 206 px.
		float to = thumb / 2 + (bar.getWidth() - thumb) * 20000f / 45000f;
		long t = SystemClock.uptimeMillis();
		// Pressing at x = thumb/2 grabs the left handle at 0 ms, which the move then drags to 20
		// s.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, thumb / 2, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 5, 0));
		// The 200 ms tolerance absorbs pixel rounding in the drag.
		assertEquals(20000, bar.getLeftProgress(), 200);
		ve.findViewById(R.id.iv_videoitem_edit_sound).performClick();
		ve.findViewById(R.id.tv_videoitem_edit_save).performClick();
		answer(e, ve);
		// The crop now runs from 20 s to the right handle's 30 s, so 10 s remain.
		assertEquals("00:10", text(row(e, 4), R.id.txv_thema_item_croppedtime));

		// Counts 4 scenes, the 5 rows minus the track, with three spaces on each side.
		assertEquals("   4씬   ", text(e.getWindow().getDecorView(), R.id.txv_themaedit_scenecount));
	}

	static int[] types(Activity e) {
		int[] t = new int[scenes(e).getAdapter().getCount()];
		for (int i = 0; i < t.length; i++) {
			// In these tests, a new editor's track and each added music row read 4, a text scene
			// 0, a photo 1, and a track chosen from the phone 3.
			t[i] = scenes(e).getAdapter().getItemViewType(i);
		}
		return t;
	}

	static void longPress(Activity e, int i) {
		ListView lv = scenes(e);
		// Calls the long-click listener directly with a freshly built row instead of simulating a
		// press.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(e, i), i, i);
	}

	/** Dragging moves scenes below the theme's track, which stays first and cannot be deleted; other rows go on confirmation. */
	@Test
	public void reorderAndDelete() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		editorMenu(e, R.id.lly_themaedit_add_text);
		pickPhotos(e, "one.jpg");
		editorMenu(e, R.id.lly_themaedit_add_music);
		// After adding text, a photo and music, the order is track, text, photo, music.
		assertArrayEquals(new int[] { 4, 0, 1, 4 }, types(e));
		DragSortListView lv = (DragSortListView) scenes(e);
		// This move gives 4,1,0,4; the next two must end with both type-4 rows on top, then the
		// photo, then the text.
		lv.moveItem(2, 1);
		lv.moveItem(3, 0);
		lv.moveItem(0, 3);
		assertArrayEquals(new int[] { 4, 4, 1, 0 }, types(e));

		// Row 3 is now the text scene, and it goes once the question is confirmed.
		longPress(e, 3);
		press(dialog("정말 삭제 하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		// Row 0, the theme's track, brings a refusal dialog and no delete.
		longPress(e, 0);
		dialog("이 트랙은 삭제할수 없습니다.");
		longPress(e, 1);
		press(dialog("정말 삭제 하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		// Deleting the music at row 1 leaves the track and the photo.
		assertArrayEquals(new int[] { 4, 1 }, types(e));
		// Only the photo counts as a scene; the track is not counted.
		assertEquals("   1씬   ", text(e.getWindow().getDecorView(), R.id.txv_themaedit_scenecount));
	}

	/** Above 15 scenes or 1 video the counter blinks and opens the Writer notice, above 29 or 4 the PD one; both lead to the price help. */
	@Test
	public void counterTiers() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		TextView counter = (TextView) e.findViewById(R.id.txv_themaedit_scenecount);
		// At 15 scenes the counter is still in its lowest tier.
		for (int i = 0; i < 15; i++) {
			editorMenu(e, R.id.lly_themaedit_add_text);
		}
		counter.performClick();
		// Null means the click started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		editorMenu(e, R.id.lly_themaedit_add_text);
		// The blink is detected through the counter's text shadow radius rising above zero; it is
		// polled because it appears over time.
		until("the counter blinking", () -> counter.getShadowRadius() > 0);
		counter.performClick();
		PopAlertWriterActivity writer = follow(PopAlertWriterActivity.class);
		writer.findViewById(R.id.txv_pop_alert_more).performClick();
		PriceHelpActivity help = follow(PriceHelpActivity.class);
		// The selected section shows in 0xffe78b4a and the other in 0xffa8a8a8; tapping the
		// upgrade part moves the highlight there.
		assertEquals(0xffe78b4a, ((TextView) help.findViewById(R.id.txv_pricehelp_scene)).getCurrentTextColor());
		help.findViewById(R.id.fly_pricehelp_upgrade).performClick();
		assertEquals(0xffe78b4a, ((TextView) help.findViewById(R.id.txv_pricehelp_upgrade)).getCurrentTextColor());
		assertEquals(0xffa8a8a8, ((TextView) help.findViewById(R.id.txv_pricehelp_scene)).getCurrentTextColor());

		String clip = video("DCIM", "tier.mp4", 12000).getPath();
		// Five videos bring the total to 21 scenes, still under 29 but above 4 videos, so the next
		// tier is reached through the video count.
		for (int i = 0; i < 5; i++) {
			pickVideo(e, clip, 12000);
		}
		until("the counter blinking again", () -> counter.getShadowRadius() > 0);
		counter.performClick();
		follow(PopAlertPDActivity.class).findViewById(R.id.txv_pop_alert_more).performClick();
		follow(PriceHelpActivity.class);
	}

	/** Each track's photos without a caption are grouped on their own: theme 1 gives 2 s a landscape photo of a group. */
	@Test
	public void runningTimeGroupsEachTracksPhotos() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		pickPhotos(e, "first.jpg", "second.jpg");
		// The added music starts a second track, so third.jpg is grouped apart from the first two
		// photos.
		editorMenu(e, R.id.lly_themaedit_add_music);
		pickPhotos(e, "third.jpg");
		// intro 4 s and two photos 4 s; outro 3 s and one photo 2 s
		assertEquals("00:13", text(e.getWindow().getDecorView(), R.id.txv_themaedit_thematime));
	}

	/** A turned phone keeps the scenes and the working buttons; an editor started with no theme (a restored process) closes. */
	@Test
	public void rotationKeepsTheProjectAndNoThemeCloses() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		editorMenu(e, R.id.lly_themaedit_add_text);
		Configuration land = new Configuration(e.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Swapping the width and height in dp makes the new configuration look like a turned
		// phone.
		land.screenWidthDp = land.screenHeightDp;
		land.screenHeightDp = e.getResources().getConfiguration().screenWidthDp;
		controller(e).configurationChange(land);
		// The same instance must survive the change, keep its rows and still take new scenes.
		assertTrue(!e.isDestroyed());
		assertArrayEquals(new int[] { 4, 0 }, types(e));
		editorMenu(e, R.id.lly_themaedit_add_text);
		assertArrayEquals(new int[] { 4, 0, 0 }, types(e));

		// Clearing g_transObj leaves a freshly built editor with no theme, and it finishes during
		// setup.
		Commons.g_transObj = null;
		assertTrue(Robolectric.buildActivity(ThemaEditActivity.class).setup().get().isFinishing());
	}

	/** At 60 scenes or 10 videos the editor adds no more and tells the limit; a picture of another format is refused too. */
	@Test
	public void sceneLimits() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		String clip = video("DCIM", "limit.mp4", 20000).getPath();
		// Ten 20 s videos make 11 rows, the video limit.
		for (int i = 0; i < 10; i++) {
			pickVideo(e, clip, 20000);
		}
		// An eleventh video is refused with the 60-scene, 10-video notice, and no picker is
		// started.
		editorMenu(e, R.id.lly_themaedit_add_video);
		PopCommonAlertActivity notice = follow(PopCommonAlertActivity.class);
		assertEquals("60씬 이하(동영상 10개 이하)로 만들어주세요",
				((TextView) notice.findViewById(R.id.txv_pop_common_alert_content)).getText().toString());

		// A .bmp is refused by its extension, with the list of accepted formats.
		pickPhotos(e, "flat.bmp");
		notice = follow(PopCommonAlertActivity.class);
		assertEquals("\"png\", \"gif\", \"jpg\", \"jpeg\" 파일들만 가능합니다.",
				((TextView) notice.findViewById(R.id.txv_pop_common_alert_content)).getText().toString());

		// The 50 texts bring the rows to 61: the track, 10 videos and 50 texts, which is 60
		// scenes.
		for (int i = 0; i < 50; i++) {
			editorMenu(e, R.id.lly_themaedit_add_text);
		}
		editorMenu(e, R.id.lly_themaedit_add_text);
		follow(PopCommonAlertActivity.class);
		editorMenu(e, R.id.lly_themaedit_add_photo);
		follow(PopCommonAlertActivity.class);
		// The refused text and photo leave the count at 61.
		assertEquals(61, scenes(e).getAdapter().getCount());
		// At 60 scenes the counter opens the PD notice.
		e.findViewById(R.id.txv_themaedit_scenecount).performClick();
		follow(PopAlertPDActivity.class);
	}

	/** The theme's track is replaced by a song that the phone's audio chooser hands back as a content Uri. */
	@Test
	public void musicFromPhone() throws Exception {
		ThemaEditActivity e = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		tapRow(e, 0);
		e.findViewById(R.id.lly_themaedit_music_phone).performClick();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("audio/*", asked.getType());
		Uri song = audio("Music", "summer.mp3");
		// A content Uri needs the app context to form its data source; 200000 ms shows as 03:20.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(200000, 0));
		shadowOf(e).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(song));
		// The replaced track turns row 0 from type 4 to type 3.
		assertEquals(3, types(e)[0]);
		assertEquals("summer.mp3", text(row(e, 0), R.id.txv_thema_item_track));
		assertEquals("03:20", text(row(e, 0), R.id.txv_thema_item_alltime));
	}

	/** The edits are saved on the phone and the project is listed under Editing / saved. */
	@Test
	public void saveAndFindUnderSaved() throws Exception {
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		ThemaEditActivity e = openEditor(main);
		editorMenu(e, R.id.lly_themaedit_add_text);
		pickPhotos(e, "keep.jpg");
		e.findViewById(R.id.iv_add_bottom).performClick();
		e.findViewById(R.id.lly_themaedit_save_video).performClick();
		// Saving first shows an explanation that must be confirmed; going back then asks again,
		// and confirming finishes the editor.
		press(dialog("지금까지의 편집내용을 저장합니다.\n나중에 이어서 편집하려면 '저장본'탭을 눌러주세요."), AlertDialog.BUTTON_POSITIVE);
		e.onBackPressed();
		press(dialog("지금까지의 편집내용을 저장하시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(e.isFinishing());
		// max(rowid) picks the project just saved; its 3 scenes are the track, the text and the
		// photo.
		Cursor c = Commons.g_SqliteDb.rawQuery("select f_type from t_scenes where f_pno=(select max(rowid) from t_project) order by rowid", null);
		assertEquals(3, c.getCount());
		c.close();

		main.findViewById(R.id.vg_main_editing).performClick();
		// Idling the main looper lets the tab switch and the list load run before the grid is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView saved = (GridView) main.findViewById(R.id.gdv_editing_list);
		assertEquals(1, saved.getAdapter().getCount());
		View project = saved.getAdapter().getView(0, null, saved);
		// An untitled project shows 제목없음, and its date is today in yy/MM/dd.
		assertEquals("제목없음", text(project, R.id.txv_esaved_name));
		assertEquals(new SimpleDateFormat("yy/MM/dd").format(new Date()), text(project, R.id.txv_esaved_date));
	}
}
