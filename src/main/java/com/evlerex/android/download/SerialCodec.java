/*
 * Converts Serializable objects to strings through Java object serialization, writing each byte as
 * two letters, and back, so NoticeStore can keep objects in string preferences. A null object and
 * an empty string map to each other.
 */
package com.evlerex.android.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialCodec {
	// Each byte is written as two letters from 'a' to 'p', high nibble first.
	public static byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			char c1 = str.charAt(i);
			bytes[i / 2] = (byte) ((c1 - 97) << 4);
			char c2 = str.charAt(i + 1);
			bytes[i / 2] += c2 - 97;
		}
		return bytes;
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return null;
		}
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(hexToBytes(str));
			ObjectInputStream ins = new ObjectInputStream(bin);
			return ins.readObject();
		} catch (Exception ex) {
			// Every failure, including an unknown class, becomes an IOException carrying the
			// cause's message.
			throw new IOException("Deserialization error: " + ex.getMessage());
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes the sign extension of >> on negative bytes: byte -1 gives 15 for
			// both nibbles, so "pp".
			sb.append((char) (97 + ((bytes[i] >> 4) & 0x0F)));
			sb.append((char) (97 + (bytes[i] & 0x0F)));
		}
		return sb.toString();
	}

	// Serialize a single object.
	public static String serialize(Serializable obj) throws IOException {
		String serialized = "";
		if (obj != null) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream outs = new ObjectOutputStream(bout);
				outs.writeObject(obj);
				// Closing before toByteArray flushes buffered data, so the byte array is complete.
				outs.close();
				serialized = bytesToHex(bout.toByteArray());
			} catch (Exception ex) {
				throw new IOException("Serialization error: " + ex.getMessage());
			}
		}
		return serialized;
	}
}
