package com.renrolin.huitailangstory.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * The part after the last '/', e.g. "a.mp3" for "http://host/x/a.mp3".
	 */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean isSDWriteable() {
		return Utility.getSDCanWrite();
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static void createDir(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Deletes every file below dir, sub folders included; the folders themselves stay.
	 */
	public static void clearFiles(String dir) throws IOException {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				clearFiles(f.getPath());
			} else if (!f.delete()) {
				throw new IOException("can't delete " + f.getPath());
			}
		}
	}
}
