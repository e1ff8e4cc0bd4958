/*
 * Loads the details of one video over the network and hands them to a callback. fetchVideoInfo
 * builds a GET request from configured URL parts and the id, attaches configured headers including
 * the caller's visitor data, and queues it through RequestManager. The response is parsed with
 * JsonPath into a VideoInfo, whose fields are set only in the constructor: display strings,
 * optional related videos and caption tracks. The callback gets null when the request fails or
 * parsing throws, so callers must handle a missing result.
 */
package com.evlerex.android.kpoptube.info.video;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.lib.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class VideoInfo {
    private String videoId;
    private String channelTitle;
    private String channelAvatarUrl;
    private String viewCount;
    private String shortViewCount;
    private String subscriberCount;
    private String shortSubscriberCount;
    private String duration;
    private String likeCount;
    private String rating;
    private String dislikeCount;
    private String shortDescription;
    private String publishDate;

    /**
     * Null when fetched while not playing; an empty list when the related array could not be read.
     */
    private List<VideoItem> relatedItems;

    private CaptionTracks captions;

    public VideoInfo(String videoId, String channelTitle, String channelAvatarUrl, String viewCount, String shortViewCount, String subscriberCount, String shortSubscriberCount, String duration, String likeCount, String rating, String dislikeCount, String shortDescription, String publishDate,
                     List<VideoItem> relatedItems, CaptionTracks captions) {
        this.videoId = videoId;
        this.channelTitle = channelTitle;
        this.channelAvatarUrl = channelAvatarUrl;
        this.viewCount = viewCount;
        this.shortViewCount = shortViewCount;
        this.subscriberCount = subscriberCount;
        this.shortSubscriberCount = shortSubscriberCount;
        this.duration = duration;
        this.likeCount = likeCount;
        this.rating = rating;
        this.dislikeCount = dislikeCount;
        this.shortDescription = shortDescription;
        this.publishDate = publishDate;
        this.relatedItems = relatedItems;
        this.captions = captions;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getChannelAvatarUrl() {
        return channelAvatarUrl;
    }

    public String getViewCount() {
        return viewCount;
    }

    public String getShortViewCount() {
        return shortViewCount;
    }

    public String getSubscriberCount() {
        return subscriberCount;
    }

    public String getShortSubscriberCount() {
        return shortSubscriberCount;
    }

    public String getDuration() {
        return duration;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public String getRating() {
        return rating;
    }

    public String getDislikeCount() {
        return dislikeCount;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public List<VideoItem> getRelatedItems() {
        return relatedItems;
    }

    /**
     * Checks presence only, so an empty list still counts as having related items.
     */
    public boolean hasRelatedItems() {
        return relatedItems != null;
    }

    public CaptionTracks getCaptions() {
        return captions;
    }

    /**
     * Needs more than the built-in Off entry, so a video without usable tracks reports false.
     */
    public boolean hasCaptions() {
        return captions != null && captions.hasMultipleTracks();
    }

    /**
     * Runs asynchronously: the callback is called once, from either the response or the error
     * listener. isPlaying decides whether related items are parsed.
     */
    public static void fetchVideoInfo(final Context context, final String id, final String visitorData, final Callback callback, boolean isPlaying) {

        String url = KPOPTubeConfiguration.KT.Endpoints.VIDEO_INFO_URL_PREFIX + id + KPOPTubeConfiguration.KT.Endpoints.VIDEO_INFO_URL_SUFFIX;
        // The raw Listener type is used, so the response arrives as Object and is cast to the
        // String that a StringRequest produces.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.parseResponse((String) response);
            }

            public void parseResponse(String response) {
                VideoInfo info = null;
                try {
                    // DEFAULT_PATH_LEAF_TO_NULL makes a missing final property read as null
                    // instead of throwing, so absent optional fields do not abort the whole parse.
                    Configuration c = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
                    // The data array is pulled out and reparsed as its own document so that later
                    // paths resolve against it, including the caption path that starts at $[0].
                    JSONArray array = JsonPath.using(c).parse(response).read(KPOPTubeConfiguration.VI.Paths.RESPONSE_DATA);
                    DocumentContext context = JsonPath.using(c).parse(array.toJSONString());
                    // Read without InfoUtils, so a value that is not a string throws a
                    // ClassCastException and the whole result becomes null.
                    String videoId = context.read(KPOPTubeConfiguration.VI.Paths.VIDEO_ID);
                    String viewCount = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.VIEW_COUNT));
                    String shortViewCount = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.SHORT_VIEW_COUNT));
                    String duration = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.DURATION));
                    String likeCount = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.LIKE_COUNT));
                    String rating = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RATING));
                    String dislikeCount = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.DISLIKE_COUNT));
                    String channelTitle = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.CHANNEL_TITLE);
                    String channelAvatarUrl = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.CHANNEL_AVATAR_URL));
                    String subscriberCount = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.SUBSCRIBER_COUNT));
                    String shortSubscriberCount = InfoUtils.normalize(InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.SHORT_SUBSCRIBER_COUNT));
                    String shortDescription = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.SHORT_DESCRIPTION);
                    String publishDate = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.PUBLISH_DATE);
                    // When not playing, null is stored, which hasRelatedItems reports as false.
                    List<VideoItem> relatedItems = isPlaying ? parseRelatedItems(context) : null;
                    // Caption parsing catches its own failures and then yields just the Off entry,
                    // so it does not abort this parse.
                    CaptionTracks captions = CaptionTracks.fromContext(context);
                    info = new VideoInfo(videoId, channelTitle, channelAvatarUrl, viewCount, shortViewCount, subscriberCount, shortSubscriberCount, duration, likeCount, rating, dislikeCount, shortDescription, publishDate, relatedItems, captions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // info stays null if any step above threw, so the callback still fires once, with
                // null.
                if (callback != null)
                    callback.onLoaded(info);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null)
                    callback.onLoaded(null);
            }
        }) {
            // Headers are rebuilt on each call. A later put replaces an earlier one with the same
            // name, so FINAL_HEADER, added last, wins over any duplicate. EXTRA_HEADER_VALUES must
            // be at least as long as EXTRA_HEADER_NAMES, or the loop throws.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(KPOPTubeConfiguration.KT.Endpoints.DEFAULT_HEADER, KPOPTubeConfiguration.KT.Endpoints.DEFAULT_HEADER_VALUE);
                // String concatenation turns a null visitorData into the text "null" after the
                // prefix.
                headers.put(KPOPTubeConfiguration.KT.Endpoints.VISITOR_HEADER, KPOPTubeConfiguration.KT.Endpoints.VISITOR_HEADER_VALUE_PREFIX + visitorData);
                headers.put(KPOPTubeConfiguration.KT.Endpoints.FIXED_HEADER, KPOPTubeConfiguration.KT.Endpoints.FIXED_HEADER_VALUE);
                if (KPOPTubeConfiguration.KT.Endpoints.OPTIONAL_HEADER_ENABLED) {
                    headers.put(KPOPTubeConfiguration.KT.Endpoints.OPTIONAL_HEADER, KPOPTubeConfiguration.KT.Endpoints.OPTIONAL_HEADER_VALUE);
                }
                if (KPOPTubeConfiguration.KT.Endpoints.EXTRA_HEADERS_ENABLED) {
                    for (int i = 0; i < KPOPTubeConfiguration.KT.Endpoints.EXTRA_HEADER_NAMES.length; i++) {
                        headers.put(KPOPTubeConfiguration.KT.Endpoints.EXTRA_HEADER_NAMES[i], KPOPTubeConfiguration.KT.Endpoints.EXTRA_HEADER_VALUES[i]);
                    }
                }
                headers.put(KPOPTubeConfiguration.KT.Endpoints.FINAL_HEADER, KPOPTubeConfiguration.KT.Endpoints.FINAL_HEADER_VALUE);
                return headers;
            }
        };

        // The request is only queued here; results arrive later through the listeners above.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Any failure while reading the array is logged and the items gathered so far are returned; a
     * missing array yields an empty list.
     */
    private static List<VideoItem> parseRelatedItems(DocumentContext context) {
        List<VideoItem> items = new ArrayList<>();
        try {
            JSONArray array = context.read(KPOPTubeConfiguration.VI.Paths.RELATED_ITEMS);
            int count = array.size();
            // Ids are one-based positions among accepted items: if the first raw entry is skipped,
            // the next kept item gets id "1".
            int index = 0;
            for (int i=0; i<count; ++i) {
                VideoItem item = parseRelatedItem(Integer.toString(index + 1), array.get(i));
                if (item != null) {
                    items.add(item);
                    index += 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Entries without a video id, or whose reading throws, return null and are left out of the
     * list.
     */
    private static VideoItem parseRelatedItem(String id, Object object) {
        try {
            DocumentContext context = JsonPath.parse(JSONObject.toJSONString((Map) object));
            String videoId = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_VIDEO_ID);
            if (!TextUtils.isEmpty(videoId)) {
                String title = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_TITLE);
                String channelTitle = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_CHANNEL_TITLE);
                // When the main channel title path gives nothing, the first string found at the
                // fallback path is used.
                if (TextUtils.isEmpty(channelTitle)) {
                    channelTitle = InfoUtils.readFirstString(context, KPOPTubeConfiguration.VI.Paths.RELATED_CHANNEL_TITLE_FALLBACK);
                }

                String dateText = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_DATE);
                // The date text carries the combined channel title and date text.
                dateText = InfoUtils.joinWithBullet(channelTitle, dateText);
                String channelId = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_CHANNEL_ID);
                String channelName = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_CHANNEL_NAME);
                String thumbnailUrl = InfoUtils.readString(context, KPOPTubeConfiguration.VI.Paths.RELATED_THUMBNAIL_URL);
                return new VideoItem(id, videoId, title, channelId, channelName, thumbnailUrl, dateText);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Receives the parsed info, or null when the request or parsing failed.
     */
    public interface Callback {
        void onLoaded(VideoInfo info);
    }
}
