/*
 * Builds file-system paths for downloaded books under the directory stored in the
 * "books_save_path" setting. Books live in <setting>/Android/data/<package>/books/, with one
 * folder per book id. Each folder holds <id>.db and a pdf/ folder of page files named by
 * zero-padded page number. Page counts come from counting PDF names in that folder, and a book
 * folder is removed by recursive deletion.
 */
package de.mellalor.android.vbooks.infrastructure.storage;

import android.content.Context;
import android.util.Log;

import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;

import java.io.File;
import java.net.URL;

public class StorageUtils {

	// Length of filename without .pdf extension
	private static int FILE_NAME_LENGTH = 7;

	/**
	 * Cached books path; once built it is returned for the rest of the process, even if the
	 * setting later changes.
	 */
	private static String filePath = null;

	public static String getStorageRootPath(Context context) {
		File sdcard = new File(AppSettings.getString(context, "books_save_path"));
		return sdcard.getPath() + "/";
	}

	public static String getStorageBooksPath(Context context) {
		if (filePath != null) {
			return filePath;
		}
		File sdcard = new File(AppSettings.getString(context, "books_save_path"));
		String sdcardPath = sdcard.getPath();
		Log.i("sdcard", sdcardPath);
		String packageName = context.getPackageName();
		// mkdirs creates the whole directory chain on first use, so later writes into book folders
		// find their parent in place.
		filePath = sdcardPath + "/Android/data/" + packageName + "/books/";
		File file = new File(filePath);
		file.mkdirs();
		return filePath;
	}

	public static String getStoragePagePath(Context context, String id, int pageNo) {
		return StorageUtils.getStorageBooksPath(context) + id
				+ "/pdf/" + getPdfFileName(pageNo);
	}

	public static int getPagesCount(Context context, String bookId) {
		String path = StorageUtils.getStorageBooksPath(context) + bookId
				+ "/pdf/";
		return getPdfFilesCount(path);
	}

	public static String getFileNameFromURL(URL url) {
		return url.toString().substring(
				url.toString().lastIndexOf('/') + 1, url.toString().length());
	}

	/**
	 * A file name without a dot makes lastIndexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getFileNameFromUrlWithoutExtn(URL url) {
		return getFileNameFromURL(url).substring(0,
				getFileNameFromURL(url).lastIndexOf('.'));
	}
	
	public static void deleteFolder(File dir) {
		// A non-directory argument is left untouched. Children are removed first, recursing into
		// subdirectories, because a directory can only be deleted once it is empty.
		if (dir.isDirectory())
			{
			    String[] children = dir.list();
			    for (String element : children)
			    {
			        File tmp = new File(dir, element);
			        if(tmp.isDirectory())
			        {
			        	deleteFolder(tmp);
			        }else{
			        	tmp.delete();
			        }
			    }
			    dir.delete();
			}
	}
	
	public static void deleteFolderForBookId(Context context, String id) {
		File file = new File(getStorageBooksPath(context) + id);
		deleteFolder(file);
	}

	public static String getDbPathByBookId(Context context, String id) {
		return getStorageBooksPath(context) + id + "/" + id + ".db";
	}

	/**
	 * Pads with leading zeros to seven digits: page 42 gives "0000042.pdf"; numbers of seven or
	 * more digits are used unchanged.
	 */
	private static String getPdfFileName(int pageNo) {
		String name = String.valueOf(pageNo);
		while (name.length() < FILE_NAME_LENGTH) {
			name = "0" + name;
		}
		return name + ".pdf";
	}

	private static int getPdfFilesCount(String path) {
		File folder = new File(path);
		String[] fileNames = folder.list();
		// A missing folder makes list() return null, which counts as zero pages.
		if (fileNames == null) {
			return 0;
		}
		int count = 0;
		for (String fileName : fileNames) {
			// Any name containing ".pdf" is counted, wherever the text occurs in the name.
			if (fileName.contains(".pdf")) {
				count++;
			}
		}
		return count;
	}
}
