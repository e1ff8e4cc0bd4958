/*
 * Classifies a file by the part of its name after the last dot, lower-cased and compared against
 * fixed lists, and only when the path is a regular file.
 */
package com.evlerex.android.filechooser.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileTypes {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac");

    public static boolean isImage(File file) {
        // isFile is false for directories and missing paths, so those never match whatever their
        // name.
        return file.isFile() && IMAGES.contains(extensionOf(file));
    }

    public static boolean isVideo(File file) {
        return file.isFile() && VIDEOS.contains(extensionOf(file));
    }

    public static boolean isAudio(File file) {
        return file.isFile() && AUDIOS.contains(extensionOf(file));
    }

    /** True for a regular file whose extension is the given one, ignoring case. */
    public static boolean matchesExtension(File file, String extension) {
        // The argument is given without a leading dot: ".jpg" never matches, because extensionOf
        // drops the dot. A null argument throws NullPointerException.
        return file.isFile() && extensionOf(file).equals(extension.toLowerCase(Locale.ROOT));
    }

    private static String extensionOf(File file) {
        final String name = file.getName();
        // The last dot wins: "a.tar.gz" gives "gz", "notes" and "notes." give "", and ".nomedia"
        // gives "nomedia". Locale.ROOT keeps the lowercasing the same under every device locale.
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
