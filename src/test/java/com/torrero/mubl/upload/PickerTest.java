/*
 * Drives the app's photo and video pickers under Robolectric, using media files made by AppTest's
 * image and video helpers, and checks what each screen lists and what the pickers return. Each
 * test goes through the same chain of screens: a bucket list, a grid for one bucket, and for
 * photos also a single-image view and a detail pager. follow() returns the screen that the last
 * tap opened. The picks come back in the static Commons.g_transObj, which is read after Done and
 * before the bucket screen's result code is checked.
 */
package com.torrero.mubl.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MVideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PickerTest extends AppTest {

	/** A bucket row: its name and count. */
	private static String bucket(AbsListView buckets, int i) {
		// Joins the name and count views of row i with one space, so a Camera folder holding two
		// images reads "Camera 2".
		return text(row(buckets, i), R.id.tv_album_bucket) + " " + text(row(buckets, i), R.id.tv_album_cnt);
	}

	@Test
	public void photoPickerShowsBucketsAndReturnsThePicksLeftAfterTheDetailPager() throws Exception {
		// The third argument sets the grid order: b, made with 300, is expected in row 0, ahead of
		// a (100).
		File a = image("Camera", "a.jpg", 100), b = image("Camera", "b.jpg", 300);
		image("Trip", "c.jpg", 200);
		// SelectionCount caps the number of picks; with 10, the grid counter reads "n/10".
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class,
				new Intent(app, AlbumActivity.class).putExtra("SelectionCount", 10)).setup().get();
		AbsListView buckets = albums.findViewById(R.id.lsv_album_list);
		// Buckets are listed Camera first, then Trip, each with its number of images.
		assertEquals("Camera 2", bucket(buckets, 0));
		assertEquals("Trip 1", bucket(buckets, 1));

		row(buckets, 0).performClick();
		AlbumSelectActivity grid = follow(AlbumSelectActivity.class);
		AbsListView images = grid.findViewById(R.id.gdv_album_list);
		assertEquals(2, images.getCount());
		// Tapping the iv_item_sel mark picks an image, while tapping its iv_item_image area opens
		// the single view instead.
		row(images, 0).findViewById(R.id.iv_item_sel).performClick();
		row(images, 1).findViewById(R.id.iv_item_sel).performClick();
		assertEquals("2/10", text(grid, R.id.txtv_count));

		row(images, 0).findViewById(R.id.iv_item_image).performClick(); // newest first: b
		AlbumViewActivity view = follow(AlbumViewActivity.class);
		assertEquals(b.getPath(), view.getIntent().getStringExtra("ImagePath"));

		// btn_detail_view opens the pager over the two current picks, so its title starts at "1/2"
		// (position 1 of 2).
		grid.findViewById(R.id.btn_detail_view).performClick();
		AlbumDetailAct detail = follow(AlbumDetailAct.class);
		assertEquals("1/2", text(detail, R.id.txtv_title));
		detail.findViewById(R.id.btn_ok).performClick(); // drops b
		assertEquals("1/1", text(detail, R.id.txtv_title));
		detail.findViewById(R.id.btn_back).performClick();
		// After answer(grid, detail), only a is still picked: the counter falls to 1/10 and row 0
		// (b) loses its selected state.
		answer(grid, detail);
		assertEquals("1/10", text(grid, R.id.txtv_count));
		assertFalse(row(images, 0).findViewById(R.id.iv_item_sel).isSelected());

		grid.findViewById(R.id.btn_done).performClick();
		// Done puts the paths still picked into Commons.g_transObj before the bucket screen gets
		// its result; here only a is left.
		assertEquals(Arrays.asList(a.getPath()), Commons.g_transObj);
		answer(albums, grid);
		assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
		assertTrue(albums.isFinishing());
	}

	@Test
	public void photoPickerTakesNoMorePicksThanTheLimitAndNoDoneWithoutOne() throws Exception {
		image("Camera", "a.jpg", 100);
		image("Camera", "b.jpg", 200);
		File c = image("Camera", "c.jpg", 300);
		AlbumSelectActivity grid = Robolectric.buildActivity(AlbumSelectActivity.class, new Intent(app,
				AlbumSelectActivity.class).putExtra("Bucket", "Camera").putExtra("SelectionCount", 2)).setup().get();
		AbsListView images = grid.findViewById(R.id.gdv_album_list);
		// With no picks, Done does nothing and the grid stays open.
		grid.findViewById(R.id.btn_done).performClick();
		assertFalse(grid.isFinishing());

		// Three taps against a limit of 2: the third is refused, so row 2 stays unselected and the
		// counter stops at 2/2.
		for (int i = 0; i < 3; i++)
			row(images, i).findViewById(R.id.iv_item_sel).performClick();
		assertEquals("2/2", text(grid, R.id.txtv_count));
		assertFalse(row(images, 2).findViewById(R.id.iv_item_sel).isSelected());

		row(images, 1).findViewById(R.id.iv_item_sel).performClick(); // a pick can always be dropped
		// Dropping row 1 frees a slot for row 2, so the picks are rows 0 and 2; c, expected first
		// in the result, sits in row 0 under the newest-first order.
		row(images, 2).findViewById(R.id.iv_item_sel).performClick();
		grid.findViewById(R.id.btn_done).performClick();
		assertEquals(2, ((ArrayList<?>) Commons.g_transObj).size());
		assertEquals(c.getPath(), ((ArrayList<?>) Commons.g_transObj).get(0));
	}

	@Test
	public void avatarIsOnePickCroppedToAvatarPng() throws Exception {
		File photo = image("Camera", "me.jpg", 100);
		// The avatar pick starts from the avatar on the More page of a logged-in account, then
		// goes through the same album screens as the photo picker.
		MainActivity main = startLoggedIn(newAccount(uniqueEmail(), "pw1234"));
		main.findViewById(R.id.vg_main_more).performClick();
		until("the More page", () -> main.findViewById(R.id.iv_more_avatar) != null);
		main.findViewById(R.id.iv_more_avatar).performClick();
		AlbumActivity albums = follow(AlbumActivity.class);
		row(albums.findViewById(R.id.lsv_album_list), 0).performClick();
		AlbumSelectActivity grid = follow(AlbumSelectActivity.class);
		row(grid.findViewById(R.id.gdv_album_list), 0).findViewById(R.id.iv_item_sel).performClick();
		grid.findViewById(R.id.btn_done).performClick();

		// the crop app: crops the picture to the asked size and returns it in "data"
		Intent crop = shadowOf(grid).getNextStartedActivityForResult().intent;
		// With one pick in this flow, Done starts the crop action for a result on the picked file
		// instead of returning the pick at once.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(photo), crop.getData());
		Bitmap picked = BitmapFactory.decodeFile(photo.getPath());
		// Takes the largest square from the top-left corner, then scales it to the outputX by
		// outputY that the intent asked for.
		int side = Math.min(picked.getWidth(), picked.getHeight());
		Bitmap cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(picked, 0, 0, side, side),
				crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
		shadowOf(grid).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		// A 304 by 304 avatar.png checks two things: that the intent asked for 304 on each side,
		// and that the app saved the returned "data" bitmap to that file.
		Bitmap avatar = BitmapFactory.decodeFile(Commons.g_appPath + "avatar.png");
		assertEquals(304, avatar.getWidth());
		assertEquals(304, avatar.getHeight());
		answer(albums, grid);
		assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
	}

	@Test
	public void videoPickerReturnsOnePickWithItsDuration() throws Exception {
		// The grid shows 125000 as 2:05 (125000 / 1000 = 125 s = 2 × 60 + 5) and 8000 as 0:08.
		File v1 = video("Camera", "v1.mp4", 125000), v2 = video("Camera", "v2.mp4", 8000);
		video("Movies", "v3.mp4", 65000);
		video("Movies", "unknown.mp4", -1); // no stored duration, and not a file the player can open
		VideoActivity albums = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)).setup().get();
		AbsListView buckets = albums.findViewById(R.id.lsv_album_list);
		assertEquals("Camera 2", bucket(buckets, 0));
		// The Movies count includes unknown.mp4, so a video without a stored duration is still
		// listed.
		assertEquals("Movies 2", bucket(buckets, 1));

		row(buckets, 0).performClick();
		VideoSelectActivity grid = follow(VideoSelectActivity.class);
		AbsListView videos = grid.findViewById(R.id.gdv_album_list);
		assertEquals("2:05", text(row(videos, 0), R.id.tv_vii_time));
		assertEquals("0:08", text(row(videos, 1), R.id.tv_vii_time));
		row(videos, 0).findViewById(R.id.iv_item_sel).performClick();
		row(videos, 1).findViewById(R.id.iv_item_sel).performClick(); // one video only
		// The counter stays at 1/1, so the second tap neither adds v2 nor replaces v1, as the
		// returned pick confirms below.
		assertEquals("1/1 선택됨", text(grid, R.id.tv_abs_select));

		row(videos, 1).findViewById(R.id.iv_item_image).performClick(); // plays it in the phone's player
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(v2.getPath(), play.getData().getPath());

		grid.findViewById(R.id.tv_abs_done).performClick();
		// The video picker returns MVideoItem objects rather than paths, each carrying the source
		// path and the duration as a float.
		MVideoItem picked = (MVideoItem) ((ArrayList<?>) Commons.g_transObj).get(0);
		assertEquals(v1.getPath(), picked.src);
		assertEquals(125000f, picked.duration, 0f);
		answer(albums, grid);
		assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
	}

}
