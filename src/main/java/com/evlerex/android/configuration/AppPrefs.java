/*
 * Seeds a SharedPreferences file from the asset appprefs.xml and opens it by name. copyPrefs
 * writes the asset as appprefs.xml in the app's shared_prefs directory. getPrefs opens "appprefs",
 * the same file without its extension, so call copyPrefs before the first getPrefs in a process.
 */
package com.evlerex.android.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import com.evlerex.android.storage.StorageUtils;

public enum AppPrefs {
    INSTANCE;

    public boolean copyPrefs(Context context, boolean overwrite) {
        return copyAssetPrefs(context, overwrite);
    }

    /**
     * Returns true when the file already exists and overwrite is false, or when the copy finished.
     * Any exception, such as a missing asset, is printed and gives false.
     */
    private boolean copyAssetPrefs(Context context, boolean overwrite) {
        boolean result = false;
        try {
            File prefs = prefsFile(context, "appprefs.xml");
            if (overwrite || !prefs.exists()) {
                InputStream in = context.getAssets().open("appprefs.xml");
                FileUtils.copyInputStreamToFile(in, prefs);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private File prefsFile(Context context, String prefsFileName) {
        ApplicationInfo info = context.getApplicationInfo();
        File privateRoot = new File(info.dataDir);
        File sharedPrefDir = new File(privateRoot, "shared_prefs");
        return StorageUtils.getChildFile(sharedPrefDir, prefsFileName);
    }

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
    }
}
