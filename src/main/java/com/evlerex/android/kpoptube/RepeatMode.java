/*
 * Three repeat settings stored in the default shared preferences under two separate keys, one for
 * the playlist and one for single videos. Each is saved as its ordinal and read back through
 * fromCode.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum RepeatMode {
	OFF, ONCE, ALL;

	/**
	 * The codes match the declaration order, so ordinal 2 maps back to ALL; any unknown code falls
	 * back to OFF.
	 */
	private static RepeatMode fromCode(int code) {
		switch (code) {
		case 0:
			return OFF;
		case 1:
			return ONCE;
		case 2:
			return ALL;
		}

		return OFF;
	}

	public static void setRepeatPlaylist(Context context, RepeatMode mode) {
		savePreference(context, mode, "repeat_playlist");
	}

	public static RepeatMode getRepeatPlaylist(Context context) {
		return loadPreference(context, "repeat_playlist");
	}

	public static void setRepeatSingle(Context context, RepeatMode mode) {
		savePreference(context, mode, "repeat_single");
	}

	public static RepeatMode getRepeatSingle(Context context) {
		return loadPreference(context, "repeat_single");
	}

	private static void savePreference(Context context, RepeatMode mode, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, mode.ordinal());
		// commit writes synchronously, so the value is on disk before this method returns.
		editor.commit();
	}

	public static RepeatMode loadPreference(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0, so a key that was never saved reads as OFF.
		return fromCode(preferences.getInt(key, 0));
	}
}
