/*
 * Replaces the characters of a file name that appear in an exclusion set.
 */
package com.evlerex.android.filechooser;

import android.text.TextUtils;

final class FileNameSanitizer {

    /**
     * Each excluded char becomes the whole subbedChars string: "" removes it and null means "_".
     * For example, ("a:b", ":", "_") gives "a_b". An empty name or an empty set returns fileName
     * unchanged.
     */
    public static String replaceChars(String fileName, String exclChars, String subbedChars) {
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(exclChars)) {
            if (subbedChars == null)
                subbedChars = "_";

            boolean replaced = false;
            int length = fileName.length();
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                char el = fileName.charAt(i);
                int pos = exclChars.indexOf(el);
                if (pos >= 0) {
                    replaced = true;
                    sb.append(subbedChars);
                } else {
                    sb.append(el);
                }
            }
            return replaced ? sb.toString() : fileName;
        } else {
            return fileName;
        }
    }
}
