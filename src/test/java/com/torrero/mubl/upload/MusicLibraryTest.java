/*
 * Walks a music pick from the theme editor. The first scene's library button opens the category
 * grid, a category opens its tracks, and tracks are previewed through Robolectric's media player
 * shadow. The pick then travels back through both screens to the editor's scene row. Rows are
 * fetched again with getView after each click, so play and pause icons are checked on freshly
 * built views.
 */
package com.torrero.mubl.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.create.ThemaEditActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MusicLibraryTest extends AppTest {

	/** From the editor's track, the library's categories and tracks; a track is previewed, then picked as the track. */
	@Test
	public void pickLibraryMusicForTrack() throws Exception {
		ThemaEditActivity editor = openEditor(startLoggedIn(newAccount(uniqueEmail(), "pw1234")));
		ListView scenes = (ListView) editor.findViewById(R.id.lsv_themaedit_items);
		// The first scene is clicked through its adapter view before the library button, and its
		// row later shows the chosen track.
		scenes.performItemClick(scenes.getAdapter().getView(0, null, scenes), 0, 0);
		editor.findViewById(R.id.lly_themaedit_music_library).performClick();

		MusicFromLibraryActivity library = follow(MusicFromLibraryActivity.class);
		// The current track's header is looked up in the whole window, not only in the content
		// view.
		assertEquals("Blue Wave - Stub Band", text(library.getWindow().getDecorView(), R.id.tv_mlib_title));
		assertEquals("03:04", text(library.getWindow().getDecorView(), R.id.tv_mlib_alltime));
		GridView categories = (GridView) library.findViewById(R.id.gdv_musiclib_list);
		// Categories load after the screen opens, so until waits for an adapter holding three.
		until("the music categories", () -> categories.getAdapter() != null && categories.getAdapter().getCount() == 3);
		View quiet = categories.getAdapter().getView(0, null, categories);
		assertEquals("잔잔한", text(quiet, R.id.tv_musiclib_name));
		quiet.findViewById(R.id.iv_musiclib_image).performClick();

		MusicSelectActivity select = follow(MusicSelectActivity.class);
		ListView tracks = (ListView) select.findViewById(R.id.lsv_musicsel_list);
		until("the category's tracks", () -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 2);
		View first = tracks.getAdapter().getView(0, null, tracks);
		assertEquals("Morning Window", text(first, R.id.tv_musicsel_title));
		assertEquals("03:04", text(first, R.id.tv_musicsel_time));
		assertEquals("Quiet Field", text(tracks.getAdapter().getView(1, null, tracks), R.id.tv_musicsel_title));

		String audio = "https://media.demo-host.example/res/music/1.mp3";
		// The stream must answer 200, and the shadow player is told the media lasts 183500 ms with
		// no preparation delay, so playback can start.
		assertEquals(200, ((HttpURLConnection) new URL(audio).openConnection()).getResponseCode());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(183500, 0));
		// The first click plays the track and its row shows the pause icon; a second click stops
		// it and the play icon returns.
		first.performClick();
		View playing = tracks.getAdapter().getView(0, null, tracks);
		assertEquals(View.VISIBLE, playing.findViewById(R.id.iv_musicsel_pause).getVisibility());
		playing.performClick();
		assertEquals(View.VISIBLE, tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.iv_musicsel_play).getVisibility());

		// a track whose stream does not open is not shown as playing
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.demo-host.example/res/music/2.mp3"), new IOException("no stream"));
		tracks.getAdapter().getView(1, null, tracks).performClick();
		assertEquals(View.VISIBLE, tracks.getAdapter().getView(1, null, tracks).findViewById(R.id.iv_musicsel_play).getVisibility());
		first.performClick(); // the first track again, picked

		select.findViewById(R.id.txv_musicsel_select).performClick();
		// The select screen's result goes to the library first, then the library's to the editor,
		// so the editor's first scene row shows the chosen track and its length.
		answer(library, select);
		answer(editor, library);
		View track = scenes.getAdapter().getView(0, null, scenes);
		assertEquals("Morning Window - Stub Band", text(track, R.id.txv_thema_item_track));
		assertEquals("03:04", text(track, R.id.txv_thema_item_alltime));
		assertTrue(scenes.getAdapter().getItemViewType(0) == 4);
	}
}
