/*
 * Static helpers that write version codes and names, and read or write the what's-new popup flag,
 * in the preferences from AppPrefs. Each save stores a code under an int key and a name under a
 * matching string key, for the current and updated app, config and data versions, and commits at
 * once. UpdateManager reads the current config and data codes to decide whether an offered update
 * is newer.
 */
package com.evlerex.android.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerex.android.configuration.AppPrefs;

/**
 * Reads and stores version info and the what's-new popup flag in the app preferences.
 */
public class VersionPrefs 
{
	/**
	 * Returns defVal until setWhatsNewPopupEnabled has stored a value.
	 */
	public static boolean isWhatsNewPopupEnabled( Context context, boolean defVal )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		return prefs.getBoolean( "show_whats_new_popup", defVal );
	}

	public static void setWhatsNewPopupEnabled( Context context, boolean enabled )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( "show_whats_new_popup", enabled );
		// commit writes synchronously, so the value is persisted before the method returns.
		editor.commit();
	}

	public static void saveCurrentAppVersion( Context context, int code, String name )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "current_app_version_code", code );
		editor.putString( "current_app_version_name", name );
		editor.commit();
	}

	public static void saveUpdatedAppVersion( Context context, int code, String name )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "updated_app_version_code", code );
		editor.putString( "updated_app_version_name", name );
		editor.commit();
	}

	/**
	 * UpdateManager.isConfigVersionNewer compares against this code. After 7 is stored, config
	 * updates of version 7 or lower no longer count as newer.
	 */
	public static void saveCurrentConfigVersion( Context context, int code, String name )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "current_config_version_code", code );
		editor.putString( "current_config_version_name", name );
		editor.commit();
	}

	public static void saveUpdatedConfigVersion( Context context, int code, String name )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "updated_config_version_code", code );
		editor.putString( "updated_config_version_name", name );
		editor.commit();
	}

	public static void saveCurrentDataVersion( Context context, int code, String name )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		// UpdateManager.isDataVersionNewer reads this key, as it does the config one.
		editor.putInt( "current_data_version_code", code );
		editor.putString( "current_data_version_name", name );
		editor.commit();
	}

	public static void saveUpdatedDataVersion( Context context, int code, String name )
	{
		SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "updated_data_version_code", code );
		editor.putString( "updated_data_version_name", name );
		editor.commit();
	}
}
