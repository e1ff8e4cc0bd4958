package com.evlerex.android.crypto;

import android.content.Context;

public final class KeyProvider {

	/**
	 * The configuration key is the application's package name; TeaCipher uses its first 16 bytes.
	 */
	public static String getKey(Context context) {
		return context.getPackageName();
	}
}
