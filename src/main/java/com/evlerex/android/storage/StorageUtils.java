/*
 * Locates app-private files on internal or external storage, checks the external files directory,
 * copies assets into files and shows a storage error dialog. getFile picks the external files
 * directory through getChildFile or the internal files directory. fileExists and copyAssetToFile
 * build on getFile and use the asset name as the file name.
 */
package com.evlerex.android.storage;

import android.app.AlertDialog;
import android.content.Context;

import com.evlerex.android.base.AppResources;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class StorageUtils {
	public static void showExternalStorageError(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(AppResources.Strings.error);
		builder.setMessage(AppResources.Strings.external_storage_error);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Returns true only when the external files directory exists as a directory or is created now.
	 * A null directory means external storage is not available.
	 */
	public static boolean isExternalStorageAvailable(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			return false;
		if (dir.exists())
			return dir.isDirectory();
		else
			return dir.mkdirs();
	}
	
	public static File getExternalFile(Context context, String path) {
		return getChildFile(context.getExternalFilesDir(null), path);
	}

	/**
	 * Rejects any child containing a separator, so the result always sits directly under the
	 * parent. For example, "img/a.png" throws IllegalArgumentException.
	 */
	public static File getChildFile(File parent, String child) {
		if (child.contains(File.separator))
			throw new IllegalArgumentException("File " + child + " contains a path separator");
		return new File(parent, child);
	}
	
	public static File getFile(Context context, String path, boolean isExternal) {
		// getFileStreamPath also rejects names that contain a separator, so both branches accept
		// only plain file names.
		return isExternal ? getExternalFile(context, path) : context.getFileStreamPath(path);
	}

	public static void copyAssetToFile(Context context, String source, boolean overwriteIfExists,
			boolean isExternal) throws IOException {
		// The asset path doubles as the destination file name, so an asset in a subfolder such as
		// "db/x.db" throws instead of being copied. An existing file is kept unless
		// overwriteIfExists is set.
		if (overwriteIfExists || !fileExists(context, source, isExternal)) {
			FileUtils.copyInputStreamToFile(context.getAssets().open(source), StorageUtils
					.getFile(context, source, isExternal));
		}
	}
	
	public static boolean fileExists(Context context, String fileName, boolean isExternal) {
		return getFile(context, fileName, isExternal).exists();
	}
}
