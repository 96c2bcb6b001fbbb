/*
 * Starts VideoTrimmingService once on creation, with fixed paths, start and duration in the intent
 * extras. It also passes a Messenger whose handler asserts that the reply reports success for the
 * output path. defaultTrimmer builds a stub trimmer that asserts it receives the same four values
 * and returns 0.
 */
package com.torrero.mubl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import junit.framework.Assert;

import net.video.trimmer.natives.VideoTrimmer;
import net.video.trimmer.service.VideoTrimmingService;

public class VideoTrimTestAct extends Activity {

    private static final String inputFileName = Environment.getExternalStorageDirectory().getPath() + "/Movies/frozen.avi";

    /**
     * Computed once at class load, so every intent from this class in one process names the same
     * output file.
     */
    private static final String outputFileName = Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".mp4";

    /**
     * Sent as the "start" extra. defaultTrimmer expects the same value.
     */
    private static final int startTime = 1804000;

    /**
     * Sent as the "duration" extra and checked by the stub trimmer.
     */
    private static final int duration = 10000;

    private VideoTrimmingService service;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static VideoTrimTestAct mVideoTrimTestAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVideoTrimTestAct = VideoTrimTestAct.this;

        // Runs on every creation, including recreation after a configuration change, so each one
        // sends a new service request.
        testBasicFunctionality();
    }

    private void trim() {
    }

    public VideoTrimmer defaultTrimmer() {
        return new VideoTrimmer() {

            @Override
            public int trim_(String inputFile, String outFile, int start, int duration) {
                // The start and duration passed in must match startTime and duration above, or
                // the assertions fail. The stub returns 0 without trimming.
                assertFFMpegInput(inputFileName, outputFileName, startTime, VideoTrimTestAct.duration, inputFile,
                        outFile, start, duration);
                return 0;
            }
        };
    }

    public void testBasicFunctionality() {
        Intent intent = getIntent(successMessenger());
        startService(intent);
    }

    private Messenger successMessenger() {
        return new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The handler belongs to the main thread's looper, so a mismatched reply throws
                // AssertionFailedError on the main thread.
                Assert.assertEquals("Trimmed video succesfully to " + outputFileName, msg.getData().getString("text"));
            }
        });
    }

    private Intent getIntent(Messenger messenger) {
        Intent intent = new Intent(this, VideoTrimmingService.class);
        intent.putExtra("inputFileName", inputFileName);
        intent.putExtra("outputFileName", outputFileName);
        intent.putExtra("start", startTime);
        intent.putExtra("duration", duration);
        intent.putExtra("messenger", messenger);
        return intent;
    }

    /**
     * The first four parameters are the expected values and the last four the received ones,
     * compared pairwise.
     */
    private void assertFFMpegInput(String inputFileName, String outputFileName, int startTime, int duration, String inputFile,
            String outFile, int start, int duration_) {
        Assert.assertEquals(inputFileName, inputFile);
        Assert.assertEquals(outputFileName, outFile);
        Assert.assertEquals(startTime, start);
        Assert.assertEquals(duration, duration_);
    }

}
