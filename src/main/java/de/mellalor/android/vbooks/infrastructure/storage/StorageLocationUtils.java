/*
 * Lists writable storage volumes with their total and free sizes. getStorageLocations takes
 * candidate root directories from getStorageRoots and keeps only those that report more than zero
 * free bytes and accept a temporary file. It wraps each kept root in a StorageLocation. The byte
 * counters query StatFs, using the byte getters on API level 18 and later and block count times
 * block size before that.
 */
package de.mellalor.android.vbooks.infrastructure.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import de.mellalor.android.vbooks.infrastructure.utils.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StorageLocationUtils {
	public static List<StorageLocation> getStorageLocations(Context appCtx) {
		List<StorageLocation> ret = new ArrayList<StorageLocation>();
		List<String> roots = getStorageRoots(appCtx);
		for(String root : roots) {
			if(hasSpaceAvailable(root) && isWritable(root)) {
				// The location name is the last path segment of the root.
				String name = new File(root).getName();
				long totalyBytes = getTotalBytesOn(root);
				long availableBytes = getAvailableBytesOn(root);
				ret.add(new StorageLocation(name, root, totalyBytes, availableBytes));
			}
		}
		return ret;
	}
	
	@SuppressLint("NewApi")
	public static long getAvailableBytesOn(String path) {
		long ret;
		File file = new File(path);
		// A missing path reports 0, which hasSpaceAvailable treats as no space, so the root is
		// dropped.
		if(!file.exists()) {
			ret = 0;
		} else {
			StatFs stat = new StatFs(path);
			stat.restat(path);
			// The long cast on the block size makes the product 64-bit; e.g. 4096-byte blocks
			// times 1,000,000 blocks is 4,096,000,000, beyond the int range.
			ret = (DeviceInfo.getVersionInt() >= 18)
					? stat.getAvailableBytes()
					: (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
		return ret;
	}

	@SuppressLint("NewApi")
	public static long getTotalBytesOn(String path) {
		long ret;
		File file = new File(path);
		if(!file.exists()) {
			ret = 0;
		} else {
			StatFs stat = new StatFs(path);
			stat.restat(path);
			ret = (DeviceInfo.getVersionInt() >= 18)
					? stat.getTotalBytes()
					: (long) stat.getBlockSize() * stat.getBlockCount();
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static List<String> getStorageRoots(Context appCtx) {
		List<String> ret = new ArrayList<String>();
		if(DeviceInfo.getVersionInt() >= Build.VERSION_CODES.KITKAT) {
			// One app-specific directory per volume, so each volume yields its own root. A volume
			// that is not mounted has a null entry and yields none.
			File[] dirs = appCtx.getExternalFilesDirs(null);
			for(File f : dirs) {
				if(f != null) {
					ret.add(f.getAbsolutePath());
				}
			}
		} else {
			// Before KitKat only the primary external storage directory is offered.
			File storageRoot = Environment.getExternalStorageDirectory();
			ret.add(storageRoot.getAbsolutePath());
		}
		return ret;
	}

	private static boolean hasSpaceAvailable(String root) {
		long byteCount = 0;
		// Any exception from StatFs leaves byteCount at 0, so this root is skipped instead of
		// failing the whole listing.
		try {
			byteCount = getAvailableBytesOn(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (byteCount > 0);
	}

	private static boolean isWritable(String root) {
		boolean writable = false;
		try {
			// Writability is tested by creating and deleting a real temporary file in the root;
			// any IOException counts as not writable.
			File testFile = File.createTempFile("test", "file",
					new File(root));
			testFile.delete();
			writable = true;
		} catch (IOException e) {/* swallow exception */
		}
		return writable;
	}
}
