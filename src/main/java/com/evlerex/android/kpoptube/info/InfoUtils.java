/*
 * Builds endpoint URLs and request headers, keeps a visitor id, and reads typed values from parsed
 * JSON. buildRequestHeaders takes the id from getVisitorId, which caches it in a static field and
 * may write a date to shared preferences. putPreference refreshes that cache on each new write.
 * The JSON readers catch every exception and return "", 0 or index 0, so a missing path looks the
 * same as an empty or zero value.
 */
package com.evlerex.android.kpoptube.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.PathNotFoundException;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared helpers: URL building, header management, JSON path reading,
 * and small parsing utilities.
 */
public class InfoUtils {

    // Cached in-process visitor id derived from shared prefs.
    private static String cachedVisitorId;
    /**
     * Created in the static block below, which runs when the class loads, before any method can
     * use it.
     */
    private static final SimpleDateFormat dateFormat;

    /**
     * The token fills both ctoken and continuation; values are appended as given, with no URL
     * encoding.
     */
    public static String buildBrowseAjaxUrl(String continuation, String itct) {
        return KPOPTubeConfiguration.KT.Endpoints.browseAjaxUrl + "?ctoken=" + continuation +
                "&continuation=" + continuation + "&itct=" + itct;
    }

    public static String buildApiUrl(String endpoint) {
        return KPOPTubeConfiguration.KT.Endpoints.API_URL_PREFIX + endpoint + KPOPTubeConfiguration.KT.Endpoints.API_URL_SUFFIX;
    }

    /**
     * Null counts as empty: ("a", "b", "-") gives "a-b", (null, "b", "-") gives "b", and two empty
     * inputs give "" rather than null.
     */
    private static String joinNonEmpty(String s1, String s2, String sep) {
        boolean s1_empty = TextUtils.isEmpty(s1);
        boolean s2_empty = TextUtils.isEmpty(s2);
        if (!s1_empty && !s2_empty) return s1 + sep + s2;
        if (s1_empty && !s2_empty) return s2;
        if (s1_empty) return "";
        // !s1_empty && s2_empty
        return s1;
    }

    /** The text without surrounding white space; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String joinWithBullet(String s1, String s2) {
        return joinNonEmpty(s1, s2, "\u2022");
    }

    public static String joinWithDash(String s1, String s2) {
        return joinNonEmpty(s1, s2, "-");
    }

    /**
     * Returns a new map on each call; the optional header is added only when its configuration
     * flag is on.
     */
    public static Map<String, String> buildRequestHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put(KPOPTubeConfiguration.KT.Endpoints.HEADER_NAME_1, KPOPTubeConfiguration.KT.Endpoints.HEADER_VALUE_1);
        headers.put(KPOPTubeConfiguration.KT.Endpoints.HEADER_NAME_2, KPOPTubeConfiguration.KT.Endpoints.HEADER_VALUE_2);
        String visitorId = getVisitorId(context);
        headers.put(KPOPTubeConfiguration.KT.Endpoints.HEADER_VISITOR_ID, visitorId);
        if (KPOPTubeConfiguration.KT.Endpoints.USE_OPTIONAL_HEADER) {
            headers.put(KPOPTubeConfiguration.KT.Endpoints.HEADER_NAME_3, KPOPTubeConfiguration.KT.Endpoints.HEADER_VALUE_3);
        }
        headers.put(KPOPTubeConfiguration.KT.Endpoints.HEADER_NAME_4, KPOPTubeConfiguration.KT.Endpoints.HEADER_VALUE_4);
        return headers;
    }

    /**
     * The first non-empty result is cached for the life of the process. Prefs key "xycv" wins;
     * otherwise a date from "xycvs" is used. That date is replaced with the date 7 days ago
     * (604800000 ms = 7 × 24 × 60 × 60 × 1000) when missing or when it is earlier than that date.
     */
    public static String getVisitorId(Context context) {
        if (!TextUtils.isEmpty(cachedVisitorId)) {
            return cachedVisitorId;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("xycv", "");
        if (TextUtils.isEmpty(value)) {
            value = prefs.getString("xycvs", "");
            if (!TextUtils.isEmpty(value)) {
                // yyyyMMdd dates compared as numbers
                int storedDate = AppUtils.parseIntSafe(value);
                String weekAgo = formatDateBefore(604800000L);
                // Fixed-width yyyyMMdd digits sort like the dates they spell, so a stored date on
                // or after the week-ago date is kept.
                if (storedDate < AppUtils.parseIntSafe(weekAgo)) {
                    value = weekAgo;
                    // This also sets cachedVisitorId through putPreference; the assignment below
                    // stores the same value again.
                    saveVisitorDate(context, value);
                }
            } else {
                value = formatDateBefore(604800000L);
                saveVisitorDate(context, value);
            }
        }
        cachedVisitorId = KPOPTubeConfiguration.KT.Endpoints.VISITOR_ID_PREFIX + value;
        return cachedVisitorId;
    }

    static {
        // Locale.US keeps the digits ASCII and GMT makes the day independent of the device time
        // zone, so stored and computed dates compare alike.
        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static String formatDateBefore(long msOffset) {
        Date now = new Date(System.currentTimeMillis() - msOffset);
        return dateFormat.format(now);
    }

    public static void saveVisitorDate(Context context, String date) {
        putPreference(context, "xycvs", date);
    }

    public static void saveVisitorDateIfPresent(Context context, String date) {
        if (!TextUtils.isEmpty(date)) {
            saveVisitorDate(context, date);
        }
    }

    /**
     * Writes only a non-empty value that differs from the stored one, and apply() saves it in the
     * background. Each write also replaces cachedVisitorId, so the next header map uses the new
     * date without rereading preferences.
     */
    private static void putPreference(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String existing = prefs.getString(key, "");
        if (!TextUtils.isEmpty(value) && !existing.equals(value)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            cachedVisitorId = KPOPTubeConfiguration.KT.Endpoints.VISITOR_ID_PREFIX + value;
        }
    }

    /**
     * Returns the index of the first element whose text parses as true, ignoring case, so [false,
     * true] gives 1. No true element, or any exception, also gives 0.
     */
    public static int findFirstTrueIndex(DocumentContext json) {
        try {
            JSONArray flags = json.read(KPOPTubeConfiguration.CI.JsonPaths.BOOLEAN_FLAGS);
            int count = flags.size();
            for (int i = 0; i < count; i++) {
                if (Boolean.parseBoolean(flags.get(i).toString())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String ensureHttps(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http")) {
            return url;
        } else if (url.startsWith("//")) {
            return "https:" + url;
        } else {
            return "https://" + url;
        }
    }

    /**
     * "/watch" and "watch" both become siteUrl + "/watch"; null, empty and values starting with
     * "http" pass through unchanged.
     */
    public static String toYoutubeUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http")) {
            return url;
        } else if (url.startsWith("/")) {
            return KPOPTubeConfiguration.KT.Endpoints.siteUrl + url;
        } else {
            return KPOPTubeConfiguration.KT.Endpoints.siteUrl + "/" + url;
        }
    }

    public static String firstWord(String s) {
        if (TextUtils.isEmpty(s)) return s;
        // Runs of spaces count as one separator and leading spaces are dropped, so "  Hi there"
        // gives "Hi". All-space input splits into nothing and is returned unchanged.
        String[] words = StringUtils.split(s, " ");
        if (words.length > 0) {
            return words[0];
        }
        return s;
    }

    /**
     * Expects an array at the path and returns its first element as text. An empty array, a
     * missing path or a non-array result (the cast fails inside the try) gives "".
     */
    public static String readFirstString(DocumentContext json, String path) {
        String result = "";
        try {
            JSONArray arr = json.read(path);
            if (arr != null && !arr.isEmpty()) {
                result = arr.get(0).toString();
            }
        } catch (PathNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String readJoinedStrings(DocumentContext json, String path) {
        String result = "";
        try {
            JSONArray arr = json.read(path);
            if (arr != null && !arr.isEmpty()) {
                // Elements are joined with single spaces, so ["a", "b"] gives "a b".
                result = StringUtils.join(arr, " ");
            }
        } catch (PathNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String readString(DocumentContext json, String path) {
        try {
            // The cast happens inside the try, so a non-string value also falls through to "".
            String value = json.read(path);
            return value;
        } catch (PathNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int readInt(DocumentContext json, String path) {
        try {
            // A null or non-Integer value, such as a Long, fails on the cast or unboxing and
            // returns 0.
            Integer value = json.read(path);
            return value;
        } catch (PathNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
