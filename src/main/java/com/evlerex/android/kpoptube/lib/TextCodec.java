package com.evlerex.android.kpoptube.lib;

import java.nio.charset.StandardCharsets;

/** The text encoding of the list files (.kpl, .kcl) and of the shared playlist documents: UTF-8. */
public final class TextCodec {

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
