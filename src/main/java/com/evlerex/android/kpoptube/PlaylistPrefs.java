/*
 * Maps a tab title to its PlaylistType, and keeps the chosen playlist file and its storage flag in
 * the default shared preferences.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlaylistPrefs {
	/**
	 * The two arrays are parallel: the title at index i belongs to the type at index i.
	 */
	private static int[] tabTitles = new int[] { R.string.favorites, R.string.playlists, R.string.floating };
	private static PlaylistType[] tabTypes = new PlaylistType[] {
			PlaylistType.FAVORITE, PlaylistType.PLAYLIST, PlaylistType.FLOATING };

	public static PlaylistType typeForTitle(int titleId) {
		int index = AppUtils.indexOfValue(tabTitles, titleId);
		// An unknown title falls back to index 0, which is FAVORITE.
		if (index < 0) {
			index = 0;
		}
		return tabTypes[index];
	}

	public static void restorePlaylist(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String playlistFile = prefs.getString("playlist_name", "playlist.kpl");
		boolean playlistExternal = prefs.getBoolean("playlist_external", false);
		// The default file needs no load here. Any other choice is loaded, and if that fails the
		// playlist falls back to the default file and that fallback is written back to
		// preferences.
		if (!isDefaultPlaylist(playlistFile, playlistExternal)) {
			PlaylistType.PLAYLIST.setFile(playlistFile, playlistExternal);
			if (!PlaylistType.PLAYLIST.load(context)) {
				PlaylistType.PLAYLIST.setFile("playlist.kpl", false);
				savePlaylist(context);
			}
		}
	}

	public static void savePlaylist(Context context) {
		String playlistFile = PlaylistType.PLAYLIST.getFileName();
		// The "playlist_external" key stores the value returned by isLocal().
		boolean playlistExternal = PlaylistType.PLAYLIST.isLocal();

		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putString("playlist_name", playlistFile);
		ed.putBoolean("playlist_external", playlistExternal);
		ed.commit();
	}

	private static boolean isDefaultPlaylist(String fileName, boolean external) {
		return !external && fileName.equals("playlist.kpl");
	}
}
