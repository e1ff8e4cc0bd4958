package com.evlerex.android.youtubeplayer.utils;

import java.util.Locale;

public final class TimeFormatter {

    /** Whole seconds as "m:ss", or "h:mm:ss" from an hour on: 75.8 gives "1:15". */
    public static String formatTime(float seconds) {
        final int total = (int) seconds;
        final int hours = total / 3600;
        final int minutes = total % 3600 / 60;
        final int secs = total % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
