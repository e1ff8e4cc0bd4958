/*
 * Static helpers used across the app. They cover tolerant number parsing, converting between
 * Unix-second strings and formatted dates, URL encoding, Play Store and view intents, Volley retry
 * settings, FAB icon swaps, list prepending and export file names. The date helpers share static
 * SimpleDateFormat instances. The static block pins three of them to GMT, while localDateFormat
 * and compactDateFormat keep the device default time zone. The parse helpers return 0 on bad
 * input, and the date formatters treat 0 as "no date" and return an empty string.
 */
package com.evlerex.android.kpoptube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evlerex.android.kpoptube.model.VideoItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An utility class for commonly used methods
 */
public class AppUtils {
    /**
     * ISO-8601 pattern with milliseconds and a literal Z; no time zone is set on it below.
     */
    private static final SimpleDateFormat isoFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * No time zone is set on this one, so it prints in the device zone. The same instant can land
     * on a different day than with gmtDateFormat.
     */
    private static final SimpleDateFormat localDateFormat =
            new SimpleDateFormat("MMM d, yyyy", Locale.US);
    private static final SimpleDateFormat gmtDateFormat =
            new SimpleDateFormat("MMM d, yyyy", Locale.US);
    /**
     * Its 19-character output matches the length check in isDateTime, so strings it produces can
     * be parsed back by convertDateTimeToUnix.
     */
    private static final SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Its 10-character pattern matches the length check in isShortDate.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Uses the device time zone; buildFileName is its caller here.
     */
    private static final SimpleDateFormat compactDateFormat=
            new SimpleDateFormat("yyyyMMdd", Locale.US);

    static {
        // Only these three formatters are switched to GMT.
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Null, empty, non-numeric and out-of-range input all return 0, so a genuine "0" cannot be
     * told apart from invalid input.
     */
    public static int parseIntSafe(String v) {
        int i = 0;
        try {
            i = Integer.parseInt(v);
        } catch (NumberFormatException e) {
        }
        return i;
    }

    public static long parseLongSafe(String v) {
        long l = 0;
        try {
            l = Long.parseLong(v);
        } catch (NumberFormatException e) {
        }
        return l;
    }

    /**
     * v is seconds since the epoch as a decimal string. For example, "86400" becomes 86,400,000
     * ms, one day after the epoch, formatted in GMT. A value of 0 or an unparseable value gives
     * "".
     */
    public static String formatUnixDate(String v) {
        String date = "";
        final long seconds = parseLongSafe(v);
        if (seconds != 0) {
            Date d = new Date(seconds*1000); // seconds -> milliseconds
            date = gmtDateFormat.format(d);
        }
        return date;
    }

    /**
     * Output is "yyyy-MM-dd HH:mm:ss" in GMT, the same form convertDateTimeToUnix reads back.
     */
    public static String formatUnixDateTime(String v) {
        String date = "";
        final long seconds = parseLongSafe(v);
        if (seconds != 0) {
            Date d = new Date(seconds*1000L); // seconds -> milliseconds
            date = dateTimeFormat.format(d);
        }
        return date;
    }

    /**
     *  Shows date in a local timezone
     */
    public static String formatUnixLocalDate(String v) {
        // Same flow as formatUnixDate, but the day is taken in the device time zone.
        String date = "";
        final long seconds = parseLongSafe(v);
        if (seconds != 0) {
            Date d = new Date(seconds*1000L); // seconds -> milliseconds
            date = localDateFormat.format(d);
        }
        return date;
    }


    /**
     * Only 19-character strings are parsed, as GMT. Any other length, or a parse failure, returns
     * the input unchanged, so a value already in Unix seconds, such as a 10-digit string, passes
     * straight through.
     */
    public static String convertDateTimeToUnix(String dateTime) {
        if (isDateTime(dateTime)) {
            try {
                Date d = dateTimeFormat.parse(dateTime);
                return toUnixSeconds(d);
            } catch (ParseException e) {
            }
        }
        return dateTime;
    }

    /**
     * Any non-empty string is tried. SimpleDateFormat.parse may stop before the end of the text,
     * so a full date-time string yields midnight GMT of its day. Null, empty or unparseable input
     * is returned as given.
     */
    public static String convertDateToUnix(String date) {
        if (! TextUtils.isEmpty(date)) {
            try {
                Date d = dateFormat.parse(date);
                return toUnixSeconds(d);
            } catch (ParseException e) {
            }
        }
        return date;
    }

    private static String toUnixSeconds(Date d) {
        // Integer division drops the milliseconds, e.g. 1999 ms becomes "1".
        return Long.toString(d.getTime()/1000L);
    }

    public static boolean isShortDate(String s) {
        // Only the length is checked, not the content.
        return ! TextUtils.isEmpty(s) && s.length() == 10; // YYYY-MM-DD
    }

    /**
     * 19 is the length of "yyyy-MM-dd HH:mm:ss".
     */
    public static boolean isDateTime(String s) {
        return ! TextUtils.isEmpty(s) && s.length() == 19;
    }

    /** Returns whether the device is a tablet or not */
    public static boolean isTablet(Context c) {
        // Masks out the screen-size bits; both large and xlarge count as a tablet.
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the index of the given value in the given array, or -1 if not found.
     */
    public static int indexOfValue(int[] array, int value) {
        if (array == null) {
            return -1;
        }
        // Linear scan; with duplicates, the first index wins.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Percent-encodes the given string. Encodes UTF-8 characters when necessary
     *
     * @param s the string to be encoded
     */
    public static String urlEncode(String s) {
        // Uses form encoding, so a space becomes '+'. Null, empty or failing input returns "".
        if (!TextUtils.isEmpty(s)) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Opens Google Play Store
     */
    public static void openPlayStore(Activity activity) {
        final String appPackageName = activity.getPackageName();
        try {
            // Tries the market: scheme first; if no app handles it, it falls back to the web store
            // page.
            activity.startActivity(buildMarketIntent("market://details", appPackageName));
        } catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(buildMarketIntent(
                    "https://play.google.com/store/apps/details", appPackageName));
        }
    }

    private static Intent buildMarketIntent(String url, String appPackageName) {
        // Builds "<url>?id=<package>". NO_HISTORY keeps the store out of this app's back stack.
        // NEW_DOCUMENT is only available from Lollipop, so older versions use its deprecated
        // predecessor.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", url, appPackageName)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        else
            // noinspection deprecation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Returns the error name of the given exception
     */
    public static String getErrorName(VolleyError error) {
        // Returns the exception's class name, e.g. "TimeoutError" for a Volley TimeoutError.
        return error.getClass().getSimpleName();
    }

    /**
     * Creates a RetryPolicy with some friendlier default values
     */
    public static RetryPolicy createDefaultRetryPolicy() {
        // Starts with a 15000 ms timeout and allows 2 retries, so up to 3 attempts. Volley adds
        // timeout × multiplier on each retry, so with 1.0 the timeout goes 15 s, 30 s, then 60 s.
        return new DefaultRetryPolicy(
                15000,
                2,
                1.0f);
    }

    /** Url encodes the given string, and returns itself if the arg is empty */
    public static String urlEncodeOrSelf(String s) {
        // Unlike urlEncode, null and empty input come back as given, and on an encoding failure
        // the original string is returned.
        if (!TextUtils.isEmpty(s)) {
            try {
                s = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /** Sets status of FAB. */
    public static void setFabIcon(FloatingActionButton fab,
                                  @DrawableRes int resId, boolean showing) {
        // Hides first, swaps the icon, then shows only when showing is true. Calling with false
        // leaves the button hidden with the new icon.
        fab.hide();
        fab.setImageResource(resId);
        if (showing) {
            fab.show();
        }
    }

    /** Returns list of videos with an item prepended */
    public static List<VideoItem> prependItem(VideoItem item, List<VideoItem> items) {
        // Builds a new list and leaves items untouched; items must not be null.
        List<VideoItem> list = new ArrayList<>(items.size() + 1);
        list.add(item);
        list.addAll(items);
        return list;
    }

    /** Filters character except Alphabet, Number, Punctuation. */
    public static String stripSymbols(String str) {
        // Keeps letters, digits and punctuation from any script and removes whitespace, symbols
        // and control characters, e.g. "A b!★" becomes "Ab!".
        return str.replaceAll("[^\\p{L}\\p{N}\\p{P}]", "");
    }

    /**
     * Produces "<title>_<subtitle>_<yyyyMMdd>" using the device-zone date, with newlines in either
     * string turned into spaces. When title and subtitle are equal, only one of them appears.
     */
    public static String buildFileName(Context context,
                                       @StringRes int titleResId, @StringRes int subTitleResId) {
        Date now = new Date();
        String title = context.getString(titleResId).replace("\n", " ");
        String subTitle = context.getString(subTitleResId).replace("\n", " ");
        String today = compactDateFormat.format(now);
        return title.equals(subTitle) ? subTitle + "_" + today :
                title +  "_" + subTitle + "_" + today;
    }

    public static Intent buildViewIntent(String url) {
        // Returns null for a null or empty url, so callers must check before starting it.
        return TextUtils.isEmpty(url) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
