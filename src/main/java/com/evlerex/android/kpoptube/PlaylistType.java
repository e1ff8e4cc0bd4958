/*
 * Keeps three named video lists in memory (favorites, playlist and floating), each stored as a
 * JSON file that passes through TextCodec on its way to and from disk. Each enum constant is a
 * single app-wide instance, so its entry list and id-to-position map are shared by every caller.
 * Loading replaces the list and rebuilds the map. Every edit keeps the map in step with list
 * positions, either directly or by a full rebuild, so containsVideo and toggleVideo stay correct.
 * Saving serializes the current list. saveAll copies each file from assets and then reloads it.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.lib.TextCodec;
import com.evlerex.android.kpoptube.model.PlaylistEntry;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.storage.StorageUtils;

public enum PlaylistType {

	FAVORITE("favorite.kpl", false), PLAYLIST("playlist.kpl", false), FLOATING("floating.kpl", false);

	/**
	 * File name and storage flag used by load, save and getFile; setFile can redirect them at
	 * runtime.
	 */
	private String fileName;
	private boolean local;
	private List<PlaylistEntry> videos;
	/**
	 * Video id to list index, used for constant-time membership checks and for finding the entry
	 * that toggleVideo removes.
	 */
	private Map<String, Integer> indexMap;

	private PlaylistType(String fileName, boolean local) {
		this.fileName = fileName;
		this.local = local;
		this.videos = new ArrayList<PlaylistEntry>();
		this.indexMap = new HashMap<String, Integer>();
	}

	public static void showAddToFavoritesDialog(Context context) {
		AlertDialogs.showAlertDialog(context, R.string.add_to_favorites, R.string.favorites_maximum_videos, true,
				android.R.string.ok, null, 0, null, 0, null);
	}

	public static void showAddToPlaylistDialog(Context context) {
		AlertDialogs.showAlertDialog(context, R.string.add_to_playlist, R.string.playlists_maximum_videos, true,
				android.R.string.ok, null, 0, null, 0, null);
	}

	public String getFileName() {
		return this.fileName;
	}

	public boolean isLocal() {
		return this.local;
	}

	public void setFile(String fileName, boolean local) {
		this.fileName = fileName;
		this.local = local;
	}

	public List<PlaylistEntry> getVideos() {
		return this.videos;
	}

	/**
	 * The && chain short-circuits, so the first failure skips the remaining saves; FLOATING always
	 * passes overwrite as true whatever the caller asks.
	 */
	public static boolean saveAll(Context context, boolean overwrite) {
		return FAVORITE.saveFile(context, overwrite) && PLAYLIST.saveFile(context, overwrite)
				&& FLOATING.saveFile(context, true) && FavoriteChannels.saveFavorites(context, overwrite);
	}

	private boolean saveFile(Context context, boolean overwrite) {
		return writeFile(context, overwrite, this.fileName, this.local);
	}

	/**
	 * Copies the asset into storage first and then reloads the list from that file, so success
	 * means both steps worked; any exception returns false.
	 */
	private boolean writeFile(Context context, boolean overwrite, String fileName, boolean local) {
		try {
			StorageUtils.copyAssetToFile(context, fileName, overwrite, local);
			return loadFileNamed(context, fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public File getFile(Context context) {
		return StorageUtils.getFile(context, this.fileName, this.local);
	}

	public boolean saveToDisk(Context context) {
		return saveToPath(context, this.fileName, this.local);
	}

	/**
	 * Converts the items to entries and swaps in the new list before rebuilding the index, so the
	 * map never points into the old list.
	 */
	public boolean replaceVideosAndSave(Context context, List<VideoItem> newVideos) {
		List<PlaylistEntry> videoList = new ArrayList<PlaylistEntry>();
		for (VideoItem video : newVideos) {
			videoList.add(video.toPlaylistEntry());
		}

		this.videos = videoList;
		rebuildIndex();

		return saveToDisk(context);
	}

	private boolean saveToPath(Context context, String fileName, boolean local) {
		return saveToFile(StorageUtils.getFile(context, fileName, local));
	}

	/**
	 * Writes the whole in-memory list as TextCodec-encoded JSON, replacing the file contents; any
	 * exception is printed and reported as false.
	 */
	public boolean saveToFile(File file) {
		try {
			FileUtils.writeByteArrayToFile(file, TextCodec.encode(new Gson().toJson(this.videos)));
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Static and stateless, so it writes the given items without touching any constant's list or
	 * index.
	 */
	public static boolean exportToFile(List<VideoItem> videos, File file) {
		try {
			List<PlaylistEntry> videoList = new ArrayList<PlaylistEntry>();
			for (VideoItem video : videos) {
				videoList.add(video.toPlaylistEntry());
			}
			FileUtils.writeByteArrayToFile(file, TextCodec.encode(new Gson().toJson(videoList)));
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public boolean load(Context context) {
		return loadFromFile(context, this.fileName, this.local);
	}

	public boolean loadFileNamed(Context context, String fileName) {
		return loadFromFile(context, fileName, this.local);
	}

	public boolean loadFromFile(Context context, String fileName, boolean local) {
		return readFromFile(StorageUtils.getFile(context, fileName, local));
	}

	public boolean readFromFile(File file) {
		try {
			parseVideos(TextCodec.decode(FileUtils.readFileToByteArray(file)));
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * A TypeToken is needed because Gson cannot recover the List element type from the class
	 * alone; the index is rebuilt because the whole list was replaced.
	 */
	private void parseVideos(String json) {
		final Type type = new TypeToken<List<PlaylistEntry>>() {
		}.getType();
		this.videos = new Gson().fromJson(json, type);
		rebuildIndex();
	}

	// Maps each video id to its position in the list
	private void rebuildIndex() {
		indexMap.clear();
		int index = 0;
		for (PlaylistEntry video : this.videos) {
			String key = video.getVideoId();
			indexMap.put(key, index++);
		}
	}

	/**
	 * Returns false only when adding to a full list of 300 entries. Otherwise it adds or removes
	 * and returns true.
	 */
	public boolean toggleVideo(VideoItem videoItem) {
		if (!containsVideo(videoItem)) {
			if (this.videos.size() < 300) {
				PlaylistEntry video = videoItem.toPlaylistEntry();
				// Appending at the old size keeps every existing mapping valid, so no rebuild is
				// needed here.
				int index = this.videos.size();
				String key = video.getVideoId();
				indexMap.put(key, index);
				this.videos.add(video);
			} else {
				return false;
			}
		} else {
			String key = videoItem.getVideoId();
			int index = (int) indexMap.get(key);
			// Removal shifts every later entry down one place, so the whole index must be rebuilt.
			this.videos.remove(index);
			rebuildIndex();
		}

		return true;
	}

	public void clearVideos() {
		// Clears both collections together so the index never reports ids that are no longer in
		// the list.
		indexMap.clear();
		this.videos.clear();
	}

	public boolean isEmpty() {
		return this.videos.size() == 0;
	}

	public int count() {
		return this.videos.size();
	}

	public String getFirstTitle() {
		// Returns the first entry's video id, not its title, or an empty string when the list is
		// empty.
		return this.videos != null && this.videos.size() > 0 ? this.videos.get(0).getVideoId() : "";
	}

	public boolean containsVideo(VideoItem videoItem) {
		return hasKey(videoItem.getVideoId());
	}

	public boolean hasKey(String key) {
		return indexMap.containsKey(key);
	}

	/**
	 * Adjacent swaps move one entry and shift the entries in between by one place. For example,
	 * begin 1 and end 3 turn [A,B,C,D] into [A,C,D,B]. The index is then rebuilt because several
	 * positions changed.
	 */
	public void moveVideo(int begin, int end) {
		if (this.videos != null) {
			if (begin < end) {
				for (int i = begin; i < end; i++) {
					Collections.swap(this.videos, i, i + 1);
				}
			} else {
				for (int i = begin; i > end; i--) {
					Collections.swap(this.videos, i, i - 1);
				}
			}

			rebuildIndex();
		}
	}

	public void removeVideo(int position) {
		if (this.videos != null) {
			this.videos.remove(position);
			rebuildIndex();
		}
	}

	public void setVideoTitle(int position, String title) {
		PlaylistEntry video = getVideoAt(position);
		if (video != null) {
			video.setTitle(title);
		}
	}

	public void setVideoChannel(int position, String channel) {
		PlaylistEntry video = getVideoAt(position);
		if (video != null) {
			video.setChannel(channel);
		}
	}

	public void setVideoNote(int position, String note) {
		PlaylistEntry video = getVideoAt(position);
		if (video != null) {
			video.setNote(note);
		}
	}

	/**
	 * Returns null for any out-of-range position, so the three setters above silently do nothing
	 * in that case.
	 */
	private PlaylistEntry getVideoAt(int position) {
		if (this.videos != null && this.videos.size() > 0 && position >= 0 && position < this.videos.size()) {
			return this.videos.get(position);
		}

		return null;
	}
}
