/*
 * Builds an output path beside the input file named Trimmed_NNN_<name>, using the lowest
 * three-digit counter whose name is not yet taken in that directory.
 */
package com.torrero.mubl.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
	public static String getTargetFileName(String inputFileName) {
		File inputFile = new File(inputFileName).getAbsoluteFile();
		String baseFilename = inputFile.getName();
		
		String[] filenames = inputFile.getParentFile().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return (filename != null && filename.startsWith("Trimmed_") && filename.endsWith(baseFilename));
			}
		});
		
		int count = 0;
		List<String> fileList = Arrays.asList(filenames);
		while(true) {
			// With clip.mp4 and Trimmed_000_clip.mp4 present, count 0 is taken, so
			// Trimmed_001_clip.mp4 is returned.
			String targetFileName = "Trimmed_" + String.format("%03d", count++) + "_" + baseFilename;
			if(!fileList.contains(targetFileName)) {
				return new File(inputFile.getParent(), targetFileName).getPath();
			}
		}
	}
}
