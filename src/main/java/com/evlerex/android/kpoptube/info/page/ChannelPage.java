/*
 * Fetches a JSON page of channel entries over Volley and turns it into an immutable ChannelPage of
 * ChannelItem2 objects plus next and previous paging tokens. Both public loaders go through
 * fetchChannels. loadChannelsWithCallbacks fetches a first page with PAGE_URL_SUFFIX appended and
 * can first match currentToken against a tab's key list, handing a different URL back through
 * UrlCallback. loadChannels fetches a continuation URL as given and reads fixed paths. In either
 * case the response is narrowed to one array, token and item paths are chosen, and parseChannels
 * builds the list through parseChannel. Results arrive asynchronously, and failures are reported
 * as a null page.
 */
package com.evlerex.android.kpoptube.info.page;

import android.content.Context;
import android.net.Uri;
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
import com.evlerex.android.kpoptube.info.channel.ChannelItem2;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Instances are built only inside fetchChannels through the private constructor, so any page a
 * caller sees comes from a parsed response.
 */
public class ChannelPage {
    private String prevToken;
    private String nextToken;
    private List<ChannelItem2> channels;

    /**
     * Takes nextToken before prevToken, the reverse of the field order; the single call in
     * fetchChannels passes them in this order.
     */
    private ChannelPage(String nextToken, String prevToken, List<ChannelItem2> channels) {
        this.nextToken = nextToken;
        this.prevToken = prevToken;
        this.channels = channels;
    }

    public String getNextToken() {
        return nextToken;
    }

    public String getPrevToken() {
        return prevToken;
    }

    /**
     * Never null for pages built here, since parseChannels always returns a list, though it may be
     * empty.
     */
    public List<ChannelItem2> getChannels() {
        return channels;
    }

    /**
     * isPageLoad echoes the entry point: false from loadChannelsWithCallbacks, true from
     * loadChannels. A null page means an empty url, a network error, a parse failure or no key
     * matching currentToken.
     */
    public interface ChannelCallback {
        void onResult(ChannelPage page, boolean isPageLoad);
    }

    /**
     * Receives the matched entry's URL, already passed through InfoUtils.toYoutubeUrl, when it
     * carries a different id than the requested URL; the channel callback is not called in that
     * case.
     */
    public interface UrlCallback {
        void onUrl(String url);
    }

    /**
     * An empty or null url reports (null, false) at once on the calling thread and never reaches
     * the network; urlCallback can only be reached when queryParam is false, because only then
     * does the match step run.
     */
    public static void loadChannelsWithCallbacks(Context c, String url, String currentToken,
                                                 String prevToken, String q,
                                                 boolean queryParam, 
                                                 ChannelCallback channelCallback,
                                                 UrlCallback urlCallback) {
        if (!TextUtils.isEmpty(url)) {
            // currentToken is the key looked up in the tab's match list, while prevToken and q
            // become the owner and channel name fallbacks in parseChannel.
            fetchChannels(c, url + KPOPTubeConfiguration.KT.Endpoints.PAGE_URL_SUFFIX, currentToken, prevToken, q, queryParam, false, channelCallback, urlCallback);
        } else {
            if (channelCallback != null) {
                channelCallback.onResult(null, false);
            }
        }
    }

    /**
     * Arguments shift position on the way in. "" fills currentToken, this currentToken becomes
     * prevToken, and this prevToken becomes q. With isPageLoad true, the match step never runs.
     * The two tokens end up only as the owner and channel name fallbacks in parseChannel.
     */
    public static void loadChannels(Context c, String url, String currentToken, 
                                   String prevToken, ChannelCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            fetchChannels(c, url, "", currentToken, prevToken, false, true, callback, null);
        } else {
            if (callback != null) {
                callback.onResult(null, true);
            }
        }
    }

    /**
     * Builds a GET request whose response listener does all the parsing; the request is only
     * queued here, so this returns before any callback fires. Each response ends in at most one
     * callback: the channel callback, or the URL callback when the match points to another id.
     */
    private static void fetchChannels(Context c, String url, String currentToken, 
                                      String prevToken, String q, boolean queryParam, 
                                      boolean isPageLoad, ChannelCallback channelCallback,
                                      UrlCallback urlCallback) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ChannelPage page = null;
                        try {
                            // DEFAULT_PATH_LEAF_TO_NULL makes a read of a missing leaf return null
                            // instead of throwing, so absent tokens do not abort the whole page.
                            Configuration conf = Configuration.defaultConfiguration();
                            conf = conf.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
                            // The top-level read must yield a JSONArray, which is serialized and
                            // parsed again so every later path is relative to that array; any
                            // other shape throws and ends as a null page.
                            JSONArray ret = JsonPath.using(conf)
                                    .parse(response).read(KPOPTubeConfiguration.PLLI.PlaylistKeys.RESPONSE_PATH);
                            DocumentContext ctx = JsonPath.using(conf).parse(ret.toJSONString());
                            List<ChannelItem2> channelItems;
                            String finalNextToken, finalPrevToken;

                            if (!isPageLoad) {
                                // The tab index is only needed for first pages; continuation
                                // responses use the fixed paths in the else branch.
                                String tabIndex = Integer.toString(InfoUtils.findFirstTrueIndex(ctx));

                                if (!queryParam) {
                                    // Keys and URLs are parallel lists under the same tab, paired
                                    // by position in readMatchingValue.
                                    String keysPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.TAB_LIST_PREFIX + tabIndex + KPOPTubeConfiguration.PLLI.PlaylistKeys.MATCH_KEYS_SUFFIX;
                                    String urlsPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.TAB_LIST_PREFIX + tabIndex + KPOPTubeConfiguration.PLLI.PlaylistKeys.MATCH_URLS_SUFFIX;
                                    
                                    String matchedUrl = readMatchingValue(ctx, keysPath, urlsPath, currentToken);
                                    
                                    // readMatchingValue returns empty when no key equals
                                    // currentToken, when the matching position has no URL, or when
                                    // reading fails; each of these ends with a null page.
                                    if (TextUtils.isEmpty(matchedUrl)) {
                                        if (channelCallback != null) channelCallback.onResult(null, isPageLoad);
                                        return;
                                    }

                                    // The matched entry points elsewhere: hand its URL back instead of parsing this page
                                    if (!sameVideoId(url, matchedUrl)) {
                                        // If urlCallback is null, this response ends without any
                                        // callback.
                                        if (urlCallback != null) urlCallback.onUrl(matchedUrl);
                                        return;
                                    }
                                }

                                // For tab index 0 each path is PREFIX + "0" + SUFFIX, so the token
                                // and item reads point at the same tab that the match step used.
                                String nextTokenPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.NEXT_TOKEN_PREFIX + tabIndex + KPOPTubeConfiguration.PLLI.PlaylistKeys.NEXT_TOKEN_SUFFIX;
                                String prevTokenPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.PREV_TOKEN_PREFIX + tabIndex + KPOPTubeConfiguration.PLLI.PlaylistKeys.PREV_TOKEN_SUFFIX;
                                String itemsPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEMS_PREFIX + tabIndex + KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEMS_SUFFIX;

                                // Tokens pass through AppUtils.urlEncodeOrSelf before being
                                // stored, so callers get them in that form.
                                finalNextToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, nextTokenPath));
                                finalPrevToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, prevTokenPath));
                                // currentToken is not passed on here; the owner fallback comes
                                // from prevToken and the channel name fallback from q.
                                channelItems = parseChannels(ctx, itemsPath, prevToken, q);
                            } else {
                                // Continuation responses are read from fixed paths, and no match
                                // step runs for them.
                                String nextTokenPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.MORE_NEXT_TOKEN_PATH;
                                String prevTokenPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.MORE_PREV_TOKEN_PATH;
                                String itemsPath = KPOPTubeConfiguration.PLLI.PlaylistKeys.MORE_ITEMS_PATH;

                                finalNextToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, nextTokenPath));
                                finalPrevToken = AppUtils.urlEncodeOrSelf(InfoUtils.readString(ctx, prevTokenPath));
                                channelItems = parseChannels(ctx, itemsPath, prevToken, q);
                            }

                            // A page is built even when no items parsed; only an exception leaves
                            // page null.
                            page = new ChannelPage(finalNextToken, finalPrevToken, channelItems);
                        } catch (Exception e) {
                            // Any exception, including a ClassCastException from an unexpected
                            // response shape, is logged and reported as a null page below.
                            e.printStackTrace();
                        }
                        if (channelCallback != null) {
                            channelCallback.onResult(page, isPageLoad);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures take this path; the URL callback is never used
                        // here.
                        error.printStackTrace();
                        if (channelCallback != null) {
                            channelCallback.onResult(null, isPageLoad);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt from the context each time Volley asks for them.
                return InfoUtils.buildRequestHeaders(c);
            }
        };
        // RequestManager.getInstance(c) supplies the shared queue, and Volley runs the listeners
        // later, asynchronously.
        RequestManager.getInstance(c).addToRequestQueue(request);
    }

    /**
     * Scans the key list for the first entry whose string form equals q and returns the value at
     * the same position, converted by InfoUtils.toYoutubeUrl. For keys [a, b, b] and values [u0,
     * u1, u2] with q = b, idx is 1 and u1 is used, so later duplicate keys are ignored. A null q
     * never matches. The method returns an empty string on no match, on an index beyond the value
     * list, or on any exception.
     */
    private static String readMatchingValue(DocumentContext ctx, String keyPath, 
                                      String valuePath, String q) {
        String value = "";
        int idx = -1;
        int i = 0;
        try {
            JSONArray tokenList = ctx.read(keyPath);
            JSONArray valueList = ctx.read(valuePath);
            int keyCount = tokenList.size();
            int valueCount = valueList.size();
            for (; i < keyCount; i++) {
                if (tokenList.get(i).toString().equals(q)) {
                    idx = i;
                    break;
                }
            }
            // The value list can be shorter than the key list; a key with no value at its position
            // yields an empty result.
            if (idx >= 0 && idx < valueCount) {
                value = valueList.get(idx).toString();
                value = InfoUtils.toYoutubeUrl(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Compares the id query parameter of both URLs. The result is true when either URL lacks the
     * parameter or has it empty, so a URL without an id never triggers a hand-off. With ids x and
     * y it returns false.
     */
    private static boolean sameVideoId(String a, String b) {
        Uri ua = Uri.parse(a);
        Uri ub = Uri.parse(b);
        String va = ua.getQueryParameter(KPOPTubeConfiguration.PLLI.PlaylistKeys.URL_ID_QUERY_PARAM);
        String vb = ub.getQueryParameter(KPOPTubeConfiguration.PLLI.PlaylistKeys.URL_ID_QUERY_PARAM);
        return TextUtils.isEmpty(va) || TextUtils.isEmpty(vb) || va.equals(vb);
    }

    /**
     * The currentToken parameter receives prevToken from fetchChannels. If the items path does not
     * give an array, the exception is caught and an empty list comes back.
     */
    private static List<ChannelItem2> parseChannels(DocumentContext ctx, String key,
                                                    String currentToken, String q) {
        List<ChannelItem2> channels = new ArrayList<>();
        try {
            int index = 0;
            JSONArray items = ctx.read(key);
            int size = items.size();
            for (int i = 0; i < size; i++) {
                Object data = items.get(i);
                // Numbering only advances for entries that could be parsed
                ChannelItem2 item = parseChannel(Integer.toString(index + 1), data, currentToken, q);
                // For example, with entries [A, bad, B], A is numbered "1" and B "2", because the
                // failed entry returns null and is skipped.
                if (item != null) {
                    channels.add(item);
                    index++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channels;
    }

    /**
     * Returns null when the entry has no id or when anything throws, such as an entry that is not
     * a Map; index is the 1-based position string from parseChannels.
     */
    private static ChannelItem2 parseChannel(String index, Object resItem,
                                             String currentToken, String q) {
        ChannelItem2 item = null;
        try {
            // Each entry is parsed again on its own with the default JsonPath configuration, so
            // the item paths are relative to the entry.
            DocumentContext ctx = JsonPath.parse(JSONObject.toJSONString((Map) resItem));
            String id = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_ID_PATH);

            if (!TextUtils.isEmpty(id)) {
                String title = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_TITLE_PATH);
                String thumbnailUrl = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_THUMBNAIL_URL_PATH);
                int width = InfoUtils.readInt(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_THUMBNAIL_WIDTH_PATH);
                int height = InfoUtils.readInt(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_THUMBNAIL_HEIGHT_PATH);

                // The thumbnail and its size are re-read together, so the size always comes from
                // the same path set as the thumbnail.
                if (TextUtils.isEmpty(thumbnailUrl)) {
                    thumbnailUrl = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_FALLBACK_THUMBNAIL_URL_PATH);
                    width = InfoUtils.readInt(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_FALLBACK_THUMBNAIL_WIDTH_PATH);
                    height = InfoUtils.readInt(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_FALLBACK_THUMBNAIL_HEIGHT_PATH);
                }

                // Applied after the fallback, so whichever thumbnail was chosen goes through
                // InfoUtils.ensureHttps.
                thumbnailUrl = InfoUtils.ensureHttps(thumbnailUrl);

                // Duration is read as a string and converted with AppUtils.parseIntSafe.
                int duration = AppUtils.parseIntSafe(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_DURATION_PATH));
                String author = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_AUTHOR_PATH);
                String date = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_DATE_PATH);

                String link = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_LINK_PATH);
                // The stored link is the form returned by InfoUtils.toYoutubeUrl.
                link = InfoUtils.toYoutubeUrl(link);
                String channelName = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_CHANNEL_NAME_PATH);

                InfoUtils.toYoutubeUrl(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_CHANNEL_URL_PATH));

                String preferredOwner = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_PREFERRED_OWNER_PATH);
                String altChannelName = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_ALT_CHANNEL_NAME_PATH);

                InfoUtils.toYoutubeUrl(InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_URL_PATH));

                String owner = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_OWNER_PATH);
                String badge = InfoUtils.readString(ctx, KPOPTubeConfiguration.PLLI.PlaylistKeys.ITEM_BADGE_PATH);

                // Precedence for owner is preferredOwner, then the owner read, then
                // currentToken.
                if (!TextUtils.isEmpty(preferredOwner)) {
                    owner = preferredOwner;
                } else if (TextUtils.isEmpty(owner)) {
                    owner = currentToken;
                }

                // Precedence for shownChannelName is channelName, then altChannelName, then q.
                String shownChannelName = !TextUtils.isEmpty(channelName) ? channelName
                        : !TextUtils.isEmpty(altChannelName) ? altChannelName : q;

                // The last constructor argument is always null here.
                item = new ChannelItem2(index, id, title, 
                        thumbnailUrl, width, height,
                        duration, author, date, link,
                        owner, shownChannelName, badge, null);
            }
        } catch (Exception ignore) {
        }
        return item;
    }
}
