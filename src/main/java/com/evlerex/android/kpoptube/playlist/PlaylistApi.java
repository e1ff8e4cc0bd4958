package com.evlerex.android.kpoptube.playlist;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.lib.TextCodec;
import com.evlerex.android.kpoptube.model.PlaylistItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The playlist-sharing server: the list and search of shared playlists, edit and delete of one
 * (by its name), and the upload of a list file. Edit, delete and upload answer
 * {"rs":"ok"|"error","msg":"..."}; the message is shown to the user.
 */
public final class PlaylistApi {

    public interface SubmitCallback {
        /** title and description are the changed values; "" means unchanged. */
        void onSubmitResult(int position, String title, String description, int requestId, boolean success, String message);
    }

    public interface UploadCallback {
        void onUploadResult(int requestCode, boolean successful, String message);
    }

    public static String getServerUrl() {
        return KPOPTubeConfiguration.KT.Endpoints.playlistListUrl;
    }

    /**
     * A page of the list: after the largest number seen (0 for the first page) of the total; the
     * search text, and the filter: an account ("user@password") for the user's own playlists, or
     * "1" for the application's.
     */
    public static Map<String, String> buildQueryParams(int maxNo, int total, String query, String filterKey, String filterValue) {
        final Map<String, String> params = new HashMap<>();
        params.put("os", Integer.toString(maxNo));
        params.put("tt", Integer.toString(total));
        putIfNotEmpty(params, "q", query);
        putIfNotEmpty(params, "ac", filterKey);
        putIfNotEmpty(params, "ap", filterValue);
        return params;
    }

    /** One element of the list's "pl" array. */
    public static PlaylistItem parsePlaylist(JSONObject json) {
        final String no = json.optString("no");
        return new PlaylistItem(no, AppUtils.parseIntSafe(no), json.optString("nm"), json.optString("tt"),
                json.optString("ds"), json.optString("ul"), json.optString("ow"),
                AppUtils.parseIntSafe(json.optString("sc")), json.optString("dt"), json.optString("th"),
                json.optString("fn"));
    }

    /** The playlist's file on the server, relative to the playlist documents' address. */
    public static String buildPlaylistUrl(PlaylistItem item) {
        return AppUtils.urlEncodeOrSelf(item.getUrl());
    }

    /**
     * Changes a shared playlist's title and description ("" leaves one as it is), or deletes it
     * when flag is "0". The callback, if any, gets the result on the main thread.
     */
    public static void submitPlaylistRequest(Context context, final int position, String name, final String title,
                                             final String description, String flag, String url,
                                             final SubmitCallback callback, final int requestCode) {
        final Map<String, String> params = new HashMap<>();
        params.put("nm", name);
        params.put("tt", title);
        params.put("ds", description);
        params.put("fl", flag);
        params.put("ul", url);
        send(context, KPOPTubeConfiguration.KT.Endpoints.playlistSubmitUrl, params, new Result() {
            @Override
            public void onResult(boolean ok, String message) {
                if (callback != null) callback.onSubmitResult(position, title, description, requestCode, ok, message);
            }
        });
    }

    /**
     * Uploads a list file to the server with its title, owner account, description, file name
     * and thumbnail. The callback, if any, gets the result on the main thread.
     */
    public static void uploadPlaylistFile(Context context, String filePath, String title, String serverUrl, String owner,
                                          String description, String playlistFilename, String thumbnailUrl,
                                          final UploadCallback callback, final int requestCode) {
        final Map<String, String> params = new HashMap<>();
        try {
            params.put("file", TextCodec.decode(FileUtils.readFileToByteArray(new File(filePath))));
        } catch (Exception e) {
            if (callback != null) callback.onUploadResult(requestCode, false, e.getMessage());
            return;
        }
        params.put("tt", title);
        params.put("ow", owner);
        params.put("ds", description);
        params.put("fn", playlistFilename);
        params.put("th", thumbnailUrl);
        send(context, serverUrl, params, new Result() {
            @Override
            public void onResult(boolean ok, String message) {
                if (callback != null) callback.onUploadResult(requestCode, ok, message);
            }
        });
    }

    private interface Result {
        void onResult(boolean ok, String message);
    }

    private static void send(Context context, String url, final Map<String, String> params, final Result result) {
        final StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                final JSONObject json = new JSONObject(response);
                result.onResult("ok".equals(json.optString("rs")), json.optString("msg"));
            } catch (Exception e) {
                result.onResult(false, e.getMessage());
            }
        }, error -> result.onResult(false, AppUtils.getErrorName(error))) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    private static void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (value != null && !value.isEmpty()) params.put(key, value);
    }
}
