/*
 * Keeps notice state and saved update records in two SharedPreferences files. "pref_key_notices"
 * maps each notice's seq, as a decimal string key, to either a boolean flag or a long time; both
 * use the same key, so writing one replaces the other. "pref_key_saved_update" holds three
 * Sequence records, plain, config and data, each serialized through SerialCodec and each with its
 * own saved time. Every write goes through commit, which writes synchronously.
 */
package com.evlerex.android.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NoticeStore {
	/**
	 * Scans every entry instead of reading the key directly so it can require a Boolean value; a
	 * seq whose key holds a long time, as after dismissNotice on a set flag, counts as absent.
	 * Each key in this file must parse as an int, since Integer.valueOf runs on all of them.
	 */
	public static boolean hasNotice(Context context, int seq) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);

		boolean hasNotice = false;

		Map<String, ?> noticeMap = noticePrefs.getAll();
		Set<?> keySet = noticeMap.entrySet();
		Iterator<?> it = keySet.iterator();

		Map.Entry<?, ?> entry;
		while (it.hasNext()) {
			entry = (Map.Entry<?, ?>) it.next();
			int k = Integer.valueOf((String) entry.getKey());
			Object v = entry.getValue();
			if (k == seq && v instanceof Boolean) {
				hasNotice = true;
				break;
			}
		}
		return hasNotice;
	}

	/**
	 * A missing key gives false; a key holding a long time makes getBoolean throw
	 * ClassCastException, which is caught and also gives false.
	 */
	public static boolean getNoticeFlag(Context context, int seq) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);
		boolean flag = false;
		try {
			flag = noticePrefs.getBoolean(String.valueOf(seq), false);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public static void setNoticeFlag(Context context, int seq, boolean flag) {
		// Trimming runs before the put, so with 20 stored keys the lowest is dropped first.
		// Example: keys 1 to 20 stored, setNoticeFlag(ctx, 21, true) removes "1" and then adds
		// "21", leaving 20 again.
		trimNoticePrefs(context);
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);
		Editor editor = noticePrefs.edit();
		editor.putBoolean(String.valueOf(seq), flag);
		editor.commit();
	}

	// Once 20 or more entries are stored, the one with the lowest key is removed.
	private static void trimNoticePrefs(Context context) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);
		Map<String, ?> noticeMap = noticePrefs.getAll();
		
		// Any key is at most the starting value.
		int minKey = Integer.MAX_VALUE;
		// Example: with 20 keys "4" through "23", the loop leaves minKey at 4 and "4" is removed;
		// with 19 keys nothing is removed.
		if(noticeMap.size() >= 20) {
			Set<?> keySet = noticeMap.entrySet();
			Iterator<?> it = keySet.iterator();
			Map.Entry<?, ?> entry;
			int k;
			while (it.hasNext()) {
				entry = (Map.Entry<?, ?>) it.next();
				k = Integer.valueOf((String) entry.getKey());
				if(minKey > k) {
					minKey = k;
				}
			}
			Editor editor = noticePrefs.edit();
			editor.remove(String.valueOf(minKey));
			
			editor.commit();
		}
	}
	
	private static void removeNoticeFlag(Context context, int seq) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);
		Editor editor = noticePrefs.edit();
		editor.remove(String.valueOf(seq));
		editor.commit();
	}

	/**
	 * Does nothing for a seq with no Boolean entry. A false flag is just removed; a true flag
	 * becomes time -1, which hasNotice also reports as absent but getNoticeTime still returns as
	 * -1.
	 */
	public static void dismissNotice(Context context, int seq) {
		if (hasNotice(context, seq)) {
			if (getNoticeFlag(context, seq)) {
				// A set flag is replaced by a stored time of -1.
				removeNoticeFlag(context, seq);
				setNoticeExpiry(context, seq, -1);
			} else {
				removeNoticeFlag(context, seq);
			}
		}
	}
	
	/**
	 * Returns 0 for a missing key; a key holding a boolean flag makes getLong throw, which is
	 * caught, so that case also returns 0.
	 */
	public static long getNoticeTime(Context context, String key) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);
		long time = 0;
		try {
			time = noticePrefs.getLong(key, 0L);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	// Stores now plus the given days, or -1 when due is -1.
	public static void setNoticeExpiry(Context context, int seq, int due) {
		// Example: due 7 stores the current time moved seven calendar days ahead, in epoch
		// milliseconds; due 0 stores the current time. The value goes under the seq key, replacing
		// any flag stored there.
		if(due != -1) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, due);
			putNoticeTime(context, String.valueOf(seq), calendar.getTimeInMillis());
		} else {
			putNoticeTime(context, String.valueOf(seq), -1L);
		}		
	}
	
	private static void putNoticeTime(Context context, String key, long time) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_notices", Context.MODE_PRIVATE);
		Editor editor = noticePrefs.edit();
		editor.putLong(key, time);
		editor.commit();
	}

	
	public static void saveUpdateTime(Context context, long time) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);

		Editor editor = noticePrefs.edit();
		editor.putLong("saved_updatetime", time);
		editor.commit();
	}

	/**
	 * 0 means no time was ever saved.
	 */
	public static long getSavedUpdateTime(Context context) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);

		return noticePrefs.getLong("saved_updatetime", 0L);
	}

	public static void saveUpdate(Context context, Sequence updateInfo) {
		try {
			Sequence saved = getSavedUpdate(context);

			// Replaces the saved value when nothing is saved, or when the new update version is strictly
			// higher. An equal one keeps the old one. A null updateInfo serializes to "", which
			// reads back as null and clears the slot. On any exception nothing is written.
			if(saved == null || updateInfo == null || updateInfo.getUpdateVersion() > saved.getUpdateVersion()) {
				String serialized = SerialCodec.serialize(updateInfo);

				SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);
				Editor editor = noticePrefs.edit();
				editor.putString("saved_updateinfo", serialized);
				editor.commit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null context, for nothing saved (the empty default decodes to null), or
	 * when the stored text fails to decode or is not a Sequence, since every exception is caught
	 * here.
	 */
	public static Sequence getSavedUpdate(Context context) {
		Sequence update = null;
		if(context != null) {
			try {
				SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);
				String serialized = noticePrefs.getString("saved_updateinfo", "");
				update = (Sequence) SerialCodec.deserialize(serialized);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return update;
	}

	public static void saveConfigUpdate(Context context, Sequence updateInfo) {
		try {
			Sequence saved = getSavedConfigUpdate(context);

			// Same replace rule as saveUpdate, applied to the config slot and compared only
			// against the saved config record.
			if(saved == null || updateInfo == null || updateInfo.getUpdateVersion() > saved.getUpdateVersion()) {
				String serialized = SerialCodec.serialize(updateInfo);

				SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);
				Editor editor = noticePrefs.edit();
				editor.putString("saved_config_updateinfo", serialized);
				editor.commit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveConfigUpdateTime(Context context, long time) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);

		Editor editor = noticePrefs.edit();
		editor.putLong("saved_config_updatetime", time);
		editor.commit();
	}

	public static long getSavedConfigUpdateTime(Context context) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);

		return noticePrefs.getLong("saved_config_updatetime", 0L);
	}

	public static Sequence getSavedConfigUpdate(Context context) {
		Sequence update = null;
		if(context != null) {
			try {
				SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);
				String serialized = noticePrefs.getString("saved_config_updateinfo", "");
				update = (Sequence) SerialCodec.deserialize(serialized);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return update;
	}
	public static void saveDataUpdate(Context context, Sequence updateInfo) {
		try {
			Sequence saved = getSavedDataUpdate(context);

			// Same rule again for the data slot; the three slots never compare against one
			// another.
			if(saved == null || updateInfo == null || updateInfo.getUpdateVersion() > saved.getUpdateVersion()) {
				String serialized = SerialCodec.serialize(updateInfo);

				SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);
				Editor editor = noticePrefs.edit();
				editor.putString("saved_data_updateinfo", serialized);
				editor.commit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveDataUpdateTime(Context context, long time) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);

		Editor editor = noticePrefs.edit();
		editor.putLong("saved_data_updatetime", time);
		editor.commit();
	}
	
	public static Sequence getSavedDataUpdate(Context context) {
		Sequence update = null;
		if(context != null) {
			try {
				SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);
				String serialized = noticePrefs.getString("saved_data_updateinfo", "");
				update = (Sequence) SerialCodec.deserialize(serialized);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return update;
	}
	
	public static long getSavedDataUpdateTime(Context context) {
		SharedPreferences noticePrefs = context.getSharedPreferences("pref_key_saved_update", Context.MODE_PRIVATE);

		return noticePrefs.getLong("saved_data_updatetime", 0L);
	}
}
