package com.evlerex.android.crypto;

import java.util.Base64;

public final class Base64Codec {

	/**
	 * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
