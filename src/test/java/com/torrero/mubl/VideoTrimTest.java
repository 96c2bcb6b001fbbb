/*
 * Checks that the trimming service, started by VideoTrimTestAct for a small file at
 * Movies/frozen.avi in external storage, handles the request and writes the output file that the
 * request names. The started-service intent is captured and replayed into a service built by
 * Robolectric, because services do not run on their own there.
 */
package com.torrero.mubl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.video.trimmer.service.VideoTrimmingService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VideoTrimTest extends AppTest {
	@Test
	public void trimmingServiceAnswersTheCheck() throws Exception {
		File input = new File(Environment.getExternalStorageDirectory(), "Movies/frozen.avi");
		input.getParentFile().mkdirs();
		Files.write(input.toPath(), new byte[] { 1, 2, 3 });

		Robolectric.buildActivity(VideoTrimTestAct.class).setup();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(VideoTrimmingService.class.getName(), request.getComponent().getClassName());
		// handleIntent idles the main looper: the check's handler runs there and throws on a wrong answer
		Robolectric.buildIntentService(VideoTrimmingService.class, request).create().handleIntent();

		assertTrue(new File(request.getStringExtra("outputFileName")).isFile());
	}
}
