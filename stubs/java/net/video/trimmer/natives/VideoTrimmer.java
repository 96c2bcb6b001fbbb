// Stand-in for the native video trimmer (net.video.trimmer.natives.VideoTrimmer): copies the file, no transcoding possible here.
package net.video.trimmer.natives;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.util.Log;

/**
 * The real class hands the work to a native library that cuts the range
 * [start, start + duration) out of the input video. No such library can be had
 * here, so this one copies the input's bytes to the output unchanged; start
 * and duration are not applied.
 */
public class VideoTrimmer {

	private static final String TAG = "VideoTrimmer";

	/** @return 0 when the output was written, non-zero on error (1: no input file, 2: read or write failed) */
	public int trim_(String inputFile, String outFile, int start, int duration) {
		File in = new File(inputFile);
		if (!in.isFile()) {
			Log.e(TAG, "no input file " + inputFile);
			return 1;
		}
		try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(outFile)) {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} catch (IOException e) {
			Log.e(TAG, "trim " + inputFile + " -> " + outFile + " failed", e);
			return 2;
		}
		return 0;
	}
}
