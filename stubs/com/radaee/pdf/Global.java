/*
 * Stand-in for the radaee PDF SDK (com.radaee.pdf.Global), a closed SDK that no registry serves.
 * The stand-in hands on to Apache PDFBox; Global only keeps the folder for temporary files.
 */
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {

	/** Folder for temporary files of the reader, set by Init. */
	public static String tmp_path;

	/**
	 * Prepares the temporary folder under the app's cache folder. Returns false if it can't be
	 * made.
	 */
	public static boolean Init(Context context) {
		File dir = new File(context.getCacheDir(), "pdf_tmp");
		tmp_path = dir.getAbsolutePath();
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Deletes the files in the temporary folder. */
	public static void RemoveTmp() {
		if (tmp_path == null) {
			return;
		}
		File[] files = new File(tmp_path).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
