/*
 * Fetches a JSON feed of videos over Volley and wraps the result in an immutable FeedPage holding
 * VideoItems and next and previous paging tokens. loadFeed requests a first page, choosing the URL
 * suffix by link type, and loadFeedPage requests a continuation URL as given; both go through
 * fetchFeedPage. There the response is narrowed to one array, and one of four path sets is picked
 * from isPageLoad and whether the link type is ID; first pages of non-ID links locate their tab by
 * index. parseItems then turns each entry into a VideoItem via parseItem, and the callback
 * receives the page, or null on failure.
 */
package com.evlerex.android.kpoptube.info.page;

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
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.info.channel.ChannelSource;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Instances come only from fetchFeedPage through the private constructor.
 */
public class FeedPage {
    private String prevToken;
    private String nextToken;
    private List<VideoItem> items;

    /**
     * Takes nextToken before prevToken, the reverse of the field order.
     */
    private FeedPage(String nextToken, String prevToken, List<VideoItem> items) {
        this.nextToken = nextToken;
        this.prevToken = prevToken;
        this.items = items;
    }

    public String getNextToken() {
        return nextToken;
    }

    public String getPrevToken() {
        return prevToken;
    }

    /**
     * Never null for pages built here, since parseItems always returns a list, though it may be
     * empty.
     */
    public List<VideoItem> getItems() {
        return items;
    }

    /**
     * isPageLoad is false for loadFeed and true for loadFeedPage, so one callback can tell first
     * pages from continuations; page is null on an empty url, a network error or a parse failure.
     */
    public interface FeedCallback {
        void onResult(FeedPage page, boolean isPageLoad);
    }

    /**
     * An empty or null url reports (null, false) at once on the calling thread. FEED links get
     * FEED_URL_SUFFIX, and every other link type, ID included, gets PAGE_URL_SUFFIX.
     */
    public static void loadFeed(Context c, String url, ChannelSource.ChannelLinkType linkType,
                                String defaultChannelId, String defaultChannelTitle, FeedCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            String targetUrl = linkType == ChannelSource.ChannelLinkType.FEED 
                    ? url + KPOPTubeConfiguration.KT.Endpoints.FEED_URL_SUFFIX
                    : url + KPOPTubeConfiguration.KT.Endpoints.PAGE_URL_SUFFIX;
            fetchFeedPage(c, targetUrl, linkType, defaultChannelId, defaultChannelTitle, false, callback);
        } else {
            if (callback != null) {
                callback.onResult(null, false);
            }
        }
    }

    /**
     * The url is used unchanged with no suffix, and isPageLoad is true; an empty url reports
     * (null, true) at once.
     */
    public static void loadFeedPage(Context c, String url, ChannelSource.ChannelLinkType linkType,
                                    String defaultChannelId, String defaultChannelTitle, FeedCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            fetchFeedPage(c, url, linkType, defaultChannelId, defaultChannelTitle, true, callback);
        } else {
            if (callback != null) {
                callback.onResult(null, true);
            }
        }
    }

    /**
     * Only queues the request. When callback is non-null, each request leads to exactly one
     * callback call, from either the response listener or the error listener.
     */
    private static void fetchFeedPage(Context c, String url, ChannelSource.ChannelLinkType linkType,
                                      String defaultChannelId, String defaultChannelTitle, boolean isPageLoad, FeedCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        FeedPage page = null;
                        try {
                            Configuration conf = Configuration.defaultConfiguration();
                            // Missing leaves read as null rather than throwing, so a page without
                            // tokens still parses.
                            conf = conf.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
                            // The response must narrow to a JSONArray, which is parsed again so
                            // later paths are relative to it; any other shape throws and yields a
                            // null page.
                            JSONArray ret = JsonPath.using(conf)
                                    .parse(response).read(KPOPTubeConfiguration.PLI.FeedKeys.RESPONSE_PATH);
                            DocumentContext ctx = JsonPath.using(conf).parse(ret.toJSONString());
                            
                            String finalNextToken;
                            String finalPrevToken;
                            List<VideoItem> items;
                            
                            if (!isPageLoad) {
                                // First pages of ID links use fixed paths, and every other link
                                // type goes through the tab lookup below.
                                if (linkType == ChannelSource.ChannelLinkType.ID) {
                                    String nextTokenPath = KPOPTubeConfiguration.PLI.FeedKeys.ID_NEXT_TOKEN_PATH;
                                    String prevTokenPath = KPOPTubeConfiguration.PLI.FeedKeys.ID_PREV_TOKEN_PATH;
                                    String itemsPath = KPOPTubeConfiguration.PLI.FeedKeys.ID_ITEMS_PATH;
                                    
                                    finalNextToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, nextTokenPath));
                                    finalPrevToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, prevTokenPath));
                                    items = parseItems(ctx, itemsPath, linkType, defaultChannelId, defaultChannelTitle);
                                } else {
                                    // Paths are built around the index of the tab to read from: it goes
                                    // between prefix and suffix. For example, index 2 gives
                                    // PREFIX + "2" + SUFFIX for each of the three paths.
                                    String tabIndex = Integer.toString(InfoUtils.findFirstTrueIndex(ctx));
                                    
                                    String nextTokenPath = KPOPTubeConfiguration.PLI.FeedKeys.TAB_NEXT_TOKEN_PREFIX + tabIndex + KPOPTubeConfiguration.PLI.FeedKeys.TAB_NEXT_TOKEN_SUFFIX;
                                    String prevTokenPath = KPOPTubeConfiguration.PLI.FeedKeys.TAB_PREV_TOKEN_PREFIX + tabIndex + KPOPTubeConfiguration.PLI.FeedKeys.TAB_PREV_TOKEN_SUFFIX;
                                    String itemsPath = KPOPTubeConfiguration.PLI.FeedKeys.TAB_ITEMS_PREFIX + tabIndex + KPOPTubeConfiguration.PLI.FeedKeys.TAB_ITEMS_SUFFIX;
                                    
                                    finalNextToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, nextTokenPath));
                                    finalPrevToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, prevTokenPath));
                                    items = parseItems(ctx, itemsPath, linkType, defaultChannelId, defaultChannelTitle);
                                }
                            } else {
                                // Continuation responses never search for a tab; the ID test only
                                // picks between two fixed path sets.
                                String itemsPath;
                                
                                if (linkType == ChannelSource.ChannelLinkType.ID) {
                                    itemsPath = KPOPTubeConfiguration.PLI.FeedKeys.MORE_ID_ITEMS_PATH;
                                    finalNextToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.MORE_ID_NEXT_TOKEN_PATH));
                                    finalPrevToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.MORE_ID_PREV_TOKEN_PATH));
                                } else {
                                    itemsPath = KPOPTubeConfiguration.PLI.FeedKeys.MORE_ITEMS_PATH;
                                    finalNextToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.MORE_NEXT_TOKEN_PATH));
                                    finalPrevToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.MORE_PREV_TOKEN_PATH));
                                }
                                
                                items = parseItems(ctx, itemsPath, linkType, defaultChannelId, defaultChannelTitle);
                            }
                            
                            // Built even with an empty item list; only an exception leaves page
                            // null.
                            page = new FeedPage(finalNextToken, finalPrevToken, items);
                            
                        } catch (Exception e) {
                            // Logged and reported to the callback as a null page.
                            e.printStackTrace();
                        }
                        if (callback != null) callback.onResult(page, isPageLoad);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure reports a null page with the same isPageLoad
                        // flag.
                        error.printStackTrace();
                        if (callback != null) callback.onResult(null, isPageLoad);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from InfoUtils.buildRequestHeaders each time Volley asks for them.
                return InfoUtils.buildRequestHeaders(c);
            }
        };
        // Uses the shared queue from RequestManager; the callbacks run later, asynchronously.
        RequestManager.getInstance(c).addToRequestQueue(request);
    }

    /**
     * If resKey does not resolve to an array, the exception is caught and an empty list is
     * returned. linkType and the defaults are passed to parseItem unchanged.
     */
    private static List<VideoItem> parseItems(DocumentContext ctx, String resKey, 
                                              ChannelSource.ChannelLinkType linkType,
                                              String defaultChannelId, String defaultChannelTitle) {
        List<VideoItem> items = new ArrayList<>();
        try {
            int index = 0;
            JSONArray entries = ctx.read(resKey);
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                Object data = entries.get(i);
                // Numbering only advances for entries that could be parsed
                VideoItem item = parseItem(Integer.toString(index + 1), data, linkType, defaultChannelId, defaultChannelTitle);
                // For example, entries [A, bad, B] number A as "1" and B as "2", because the bad
                // entry returns null and is skipped.
                if (item != null) {
                    items.add(item);
                    index++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns null when the video id or title is empty, or when anything throws, such as an entry
     * that is not a Map. The channel id and title default to the caller's.
     */
    private static VideoItem parseItem(String index, Object resItem, 
                                       ChannelSource.ChannelLinkType linkType,
                                       String defaultChannelId, String defaultChannelTitle) {
        VideoItem item = null;
        try {
            // Each entry is parsed again on its own with the default configuration, so item paths
            // are relative to it.
            DocumentContext ctx = JsonPath.parse(JSONObject.toJSONString((Map) resItem));
            String videoId = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_VIDEO_ID_PATH);

            if (!TextUtils.isEmpty(videoId)) {
                String title = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_TITLE_PATH);

                if (!TextUtils.isEmpty(title)) {
                    String channelId = defaultChannelId;
                    String channelTitle = defaultChannelTitle;
                    String dateText;

                    // ID links take dateText, channelId and channelTitle from the entry itself. Other
                    // types keep the defaults and build dateText from artist and date.
                    if (linkType == ChannelSource.ChannelLinkType.ID) {
                        // The defaults are replaced by whatever these reads return, even empty
                        // values.
                        dateText = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_DATE_TEXT_PATH);
                        channelId = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_CHANNEL_ID_PATH);
                        channelTitle = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_CHANNEL_TITLE_PATH);
                    } else {
                        String artist = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_ARTIST_PATH);
                        String date = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLI.FeedKeys.ITEM_DATE_PATH);
                        dateText = InfoUtils.joinWithBullet(artist, date);
                    }

                    // index is the 1-based position string assigned by parseItems.
                    item = new VideoItem(index, videoId, title, channelId, channelTitle, "", dateText);
                }
            }

        } catch (Exception e) {
            // ignore invalid item
        }
        return item;
    }
}
