// Stand-in for the trimming service (net.video.trimmer.service.VideoTrimmingService) around its VideoTrimmer.
package net.video.trimmer.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import net.video.trimmer.natives.VideoTrimmer;

/**
 * Takes the extras inputFileName, outputFileName, start, duration and
 * messenger, asks its VideoTrimmer, and answers through the Messenger:
 * arg1 = 1 and data "text" = "Trimmed video succesfully to " + outputFileName,
 * or arg1 = -1 and "Unable to trim the video. Check the error logs.".
 */
public class VideoTrimmingService extends IntentService {

	private static final String TAG = "VideoTrimmingService";

	private VideoTrimmer videoTrimmer = new VideoTrimmer();

	public VideoTrimmingService() {
		super("VideoTrimmingService");
	}

	public void setVideoTrimmer(VideoTrimmer videoTrimmer) {
		this.videoTrimmer = videoTrimmer;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String inputFileName = intent.getStringExtra("inputFileName");
		String outputFileName = intent.getStringExtra("outputFileName");
		int start = intent.getIntExtra("start", 0);
		int duration = intent.getIntExtra("duration", 0);
		Messenger messenger = intent.getParcelableExtra("messenger");

		int result = videoTrimmer.trim_(inputFileName, outputFileName, start, duration);

		Message msg = Message.obtain();
		Bundle data = new Bundle();
		if (result == 0) {
			msg.arg1 = 1;
			data.putString("text", "Trimmed video succesfully to " + outputFileName);
		} else {
			Log.e(TAG, "trim_ returned " + result + " for " + inputFileName);
			msg.arg1 = -1;
			data.putString("text", "Unable to trim the video. Check the error logs.");
		}
		msg.setData(data);
		try {
			messenger.send(msg);
		} catch (Exception e) {
			Log.e(TAG, "could not answer", e);
		}
	}
}
