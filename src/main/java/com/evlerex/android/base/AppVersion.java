/*
 * Reads the installed package's numeric version code and its version name for the given context,
 * and returns them as a two-element string array.
 */
package com.evlerex.android.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

	public static String[] getVersionInfo( Context context ) {
		String install_version = "", app_version = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo( context.getPackageName(), 0 );
			if( pi != null ){
				install_version = Integer.toString( pi.versionCode );
				app_version = pi.versionName;
			}
		} catch( Exception e ) {
			// On failure the exception is only printed and the array is still returned, with empty
			// strings in the entries that were not filled.
			e.printStackTrace();
		}
		// Index 0 holds the version code as decimal text and index 1 holds the version name.
		String version[] = new String[2];
		version[0] = install_version;
		version[1] = app_version;
		return version;
	}
}
