/*
 * Keeps the favorite channels as one in-memory list of ArtistBuilder entries, plus a map from each
 * entry's title to its list position, and moves that list to and from a single file. Writing turns
 * the list into Gson JSON, encodes it with TextCodec and writes the bytes. Reading reverses those
 * steps, replaces the list and rebuilds the map. Each change that shifts positions, such as a move
 * or a removal, ends with rebuildIndex so the map keeps matching the list. The enum's only
 * constant, FAVORITE, holds this state for every caller.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.lib.TextCodec;
import com.evlerex.android.kpoptube.model.ArtistBuilder;
import com.evlerex.android.kpoptube.model.ChannelItem;
import com.evlerex.android.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public enum FavoriteChannels {
	FAVORITE("channel.kcl", false);

	private boolean external;
	private String fileName;
	private List<ArtistBuilder> channels;
	/**
	 * The key is an entry's title, the same field setChannelId writes, and the value is that
	 * entry's current index in channels.
	 */
	private Map<String, Integer> indexById;
	
	private FavoriteChannels(String file, boolean external) {
		this.fileName = file;
		this.external = external;
		this.channels = new ArrayList<ArtistBuilder>();
		this.indexById = new HashMap<String, Integer>();
	}
	
	public static void showMaxChannelsDialog(Context context) {
		AlertDialogs.showAlertDialog(context, R.string.add_to_favorites, R.string.favorites_maximum_videos, true,
				android.R.string.ok, null, 0, null, 0, null);
	}

	public String getFileName() {
		return this.fileName;
	}

	public List<ArtistBuilder> getChannels() {
		return this.channels;
	}
	
	public static boolean saveFavorites(Context context, boolean force) {
		return FAVORITE.writeFavorites(context, force);
	}

	private boolean writeFavorites(Context context, boolean force) {
		return writeAndReload(context, force, fileName, external);
	}

	/**
	 * Copies the asset named assetFile to storage, replacing an existing copy only when overwrite
	 * is true, then reads the resulting file back into the list. Returns false when the copy
	 * throws or the read fails.
	 */
	private boolean writeAndReload(Context context, boolean overwrite, String assetFile, boolean external) {
		try {
			StorageUtils.copyAssetToFile(context, assetFile, overwrite, external);
			return loadFromPath(context, assetFile);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean persistFavorites(Context context) {
		return persistToFile(context, this.fileName, this.external);
	}
	
	private boolean persistToFile(Context context, String fileName, boolean external) {
		File file = StorageUtils.getFile(context, fileName, external);
		return writeTo(file);
	}
	
	/**
	 * Returns true only when the whole list was serialized, encoded and written. Any exception is
	 * printed and yields false.
	 */
	public boolean writeTo(File file) {
		Gson gson = new Gson();
		try {
			String json = gson.toJson(channels);
			byte[] bytes = TextCodec.encode(json);
			FileUtils.writeByteArrayToFile(file, bytes);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean loadFavorites(Context context) {
		return readFromStorage(context, fileName, external);
	}

	public boolean loadFromPath(Context context, String fileName) {
		return readFromStorage(context, fileName, external);
	}
	
	public boolean readFromStorage(Context context, String fileName, boolean external) {
		File file = StorageUtils.getFile(context, fileName, external);
		return readFrom(file);
	}
	
	/**
	 * A failure while reading or decoding the bytes happens before parseChannels, so the old list
	 * and index stay untouched and false is returned.
	 */
	public boolean readFrom(File file) {
		try {
			byte[] bytes = FileUtils.readFileToByteArray(file);
			String json  = TextCodec.decode(bytes);
			parseChannels(json);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void parseChannels(String json) {
		Gson gson = new Gson();
		Type type = new TypeToken<List<ArtistBuilder>>(){}.getType();
		channels = gson.fromJson(json, type);
		rebuildIndex();
	}
	
	/**
	 * Positions follow list order, e.g. titles [a, b, c] map to a=0, b=1, c=2. A duplicate title
	 * keeps the later index.
	 */
	private void rebuildIndex() {
		indexById.clear();

		int entryIndex = 0;
		for (ArtistBuilder item : channels) {
			String id = item.getTitle();
			indexById.put(id, entryIndex);
			++entryIndex;
		}
	}
	
	/**
	 * Adds the channel as a new last entry when it is not indexed and fewer than 300 are stored,
	 * or removes it when it is indexed. Returns false only when the 300 limit blocks an add.
	 * Nothing is written to file here.
	 */
	public boolean toggleFavorite(ChannelItem item) {
		// check member
		if (!isFavorite(item)) {
			if (channels.size() < 300) {
				ArtistBuilder c = item.toBuilder();
				int entryIndex = channels.size();
				String id = c.getTitle();
				// An append leaves earlier positions unchanged, so only the new entry is indexed
				// instead of rebuilding the whole map.
				indexById.put(id, entryIndex);
				channels.add(c);
			} else {
				return false;
			}
		} else {
			String id = item.getId();
			int index = indexById.get(id).intValue();
			channels.remove(index);
			// Removing shifts every later entry down by one, so all indexes are rebuilt.
			rebuildIndex();
		}
		return true;
	}
	
	public void clearChannels() {
		indexById.clear();
		channels.clear();
	}
	
	public boolean isEmpty() {
		return channels.size() == 0;
	}

	public boolean isFavorite(ChannelItem item) {
		String id = item.getId();
		return containsId(id);
	}
	
	public boolean containsId(String id) {
		return indexById.containsKey(id);
	}
	
	public int indexOfId(String id) {
		if (indexById.containsKey(id)) {
			return indexById.get(id).intValue();
		}
		return -1;
	}

	/**
	 * Moves the entry at from to to by adjacent swaps, e.g. [A,B,C,D] with from 1 and to 3 becomes
	 * [A,C,D,B]. The entries in between each move one step toward from.
	 */
	public void moveChannel(int from, int to) {
		if (channels != null) {
			// switch the position
			if (from < to) {
				for (int i = from; i < to; ++i) {
					Collections.swap(channels, i, i + 1);
				}
			} else {
				for (int i = from; i > to; --i) {
					Collections.swap(channels, i, i - 1);
				}
			}
			
			rebuildIndex();
		}
	}
	
	public void removeChannel(int position) {
		if (channels != null) {
			channels.remove(position);
			rebuildIndex();
		}
	}

	/**
	 * The title field is the key of indexById, so changing it needs a full rebuild.
	 */
	public void setChannelId(int position, String id) {
		ArtistBuilder c = channelAt(position);
		if (c != null) {
			c.setTitle(id);
			rebuildIndex();
		}
	}
	
	public String getChannelTitle(int position) {
		ArtistBuilder c = channelAt(position);
		return c != null ? c.getSubtitle() : "";
	}

	public void setChannelTitle(int position, String title) {
		ArtistBuilder c = channelAt(position);
		if (c != null) {
			c.setSubtitle(title);
		}
	}

	public void setChannelImage(int position, String imageUrl) {
		ArtistBuilder c = channelAt(position);
		if (c != null) {
			c.setImageUrl(imageUrl);
		}
	}
	
	public String getChannelImage(int position) {
		ArtistBuilder c = channelAt(position);
		return c != null ? c.getImageUrl() : "";
	}

	/**
	 * Returns null for a null list or an out-of-range position. The getters above turn that into
	 * an empty string, and the setters into no change.
	 */
	private ArtistBuilder channelAt(int position) {
		if (channels != null) {
			if (channels.size() > 0 && position >= 0 && position < channels.size()) {
				return channels.get(position);
			}
		}
		return null;
	}
}
