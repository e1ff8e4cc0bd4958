/*
 * Loads a channel page and its continuation pages over HTTP and parses them into a ChannelInfo.
 * That object holds a header, a list of section entries and two page tokens. loadChannel builds an
 * API URL and requestChannel parses the reply: it reads the header, then either a feed section or
 * each indexed section chosen by detectItemType and parseItem, and then an optional
 * related-artists section. loadMore and requestMore fetch a continuation and parse it with the Alt
 * detectors and parsers. The new sections are inserted into the same ChannelInfo ahead of any
 * trailing related-artists entry, and its tokens are updated or reset to "". Each path reports
 * through LoadCallback.onLoaded when a callback is given, with the loadMore flag passed through.
 */
package com.evlerex.android.kpoptube.info.channel;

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
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.lib.RequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Instances are created only by requestChannel. requestMore later changes the same instance's
 * items and tokens in place.
 */
public class ChannelInfo {
    private ChannelHeader channel;
    /**
     * The header is added as the first entry, and a related-artists entry may follow the other
     * sections.
     */
    private List<ChannelEntry> items;

    /**
     * Page tokens are stored after AppUtils.urlEncodeOrSelf; "" is the value set whenever there is
     * no further page or a request fails.
     */
    private String pageToken;
    private String prevPageToken;

    private ChannelInfo(final String pageToken, final String prevPageToken, final ChannelHeader channel, final List<ChannelEntry> items) {
        this.pageToken = pageToken;
        this.prevPageToken = prevPageToken;
        this.channel = channel;
        this.items = items;
    }

    /**
     * Add to list if item is not null
     *
     * @param items list to modify
     * @param item  items to add
     */
    private static void addIfNotNull(final List<ChannelEntry> items, final ChannelEntry item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * Keeps a trailing RELATED_ARTISTS_EX entry last. For example, [header, album, related] plus
     * [x, y] becomes [header, album, x, y, related], while a list without that trailing entry
     * simply gets x and y appended.
     */
    private void addItemsBeforeRelated(final List<ChannelEntry> items) {
        if (items == null) {
            return;
        }

        // Keep a trailing related artists section last
        int lastIndex = this.items.size() - 1;

        if (lastIndex >= 0) {
            ChannelEntry item = this.items.get(lastIndex);

            if (item.getSection() == ChannelEntry.ChannelSection.RELATED_ARTISTS_EX) {
                this.items.remove(lastIndex);

                // Add
                this.items.addAll(items);

                // Then put it back in
                this.items.add(item);
            } else {
                // Simply append
                this.items.addAll(items);
            }
        } else {
            // Simply append
            this.items.addAll(items);
        }
    }

    public String getPageToken() {
        return this.pageToken;
    }

    /**
     * The setter returns its argument, but no caller here uses the returned value.
     */
    private String setPageToken(final String pageToken) {
        this.pageToken = pageToken;
        return pageToken;
    }

    public String getPrevPageToken() {
        return this.prevPageToken;
    }

    private String setPrevPageToken(final String pageToken) {
        this.prevPageToken = pageToken;
        return pageToken;
    }

    public ChannelHeader getChannel() {
        return this.channel;
    }

    public List<ChannelEntry> getItems() {
        return this.items;
    }

    /**
     * Load channel information asynchronously.
     *
     * @param context  provides context for application
     * @param channelId the channel's id
     * @param callback callback interface
     */
    public static void loadChannel(final Context context, final String channelId, final LoadCallback callback) {
        // Make request url
        if (!TextUtils.isEmpty(channelId)) {
            // An empty id skips the network entirely and reports a null channel with loadMore
            // false.
            String requestUrl = InfoUtils.buildApiUrl(channelId);
            requestChannel(context, requestUrl, false, callback);
        } else {
            if (callback != null) {
                callback.onLoaded(null, false);
            }
        }
    }

    /**
     * Load more information
     *
     * @param context  provides context for application
     * @param requestUrl request url
     * @param basicInfo basic channel information
     * @param callback callback interface
     */
    public static void loadMore(final Context context, final String requestUrl, final ChannelInfo basicInfo, final ChannelInfo.LoadCallback callback) {
        if (!TextUtils.isEmpty(requestUrl)) {
            // Request next page
            requestMore(context, requestUrl, basicInfo, true, callback);
        } else {
            // With no continuation URL, the existing info is returned with both tokens reset to ""
            // and loadMore true, so the caller sees the end of paging. Nothing is reset when there
            // is no callback.
            if (callback != null) {
                basicInfo.setPageToken("");
                basicInfo.setPrevPageToken("");
                callback.onLoaded(basicInfo, true);
            }
        }
    }

    /**
     * Request the next page of items and add them to the given channel information.
     *
     * @param context  provides context for application
     * @param requestUrl request url
     * @param basicInfo channel information to extend
     * @param loadMore  passed back to the callback
     * @param callback callback interface
     */
    private static void requestMore(final Context context, final String requestUrl, final ChannelInfo basicInfo, final boolean loadMore, final ChannelInfo.LoadCallback callback) {
        // The page is fetched with Volley; both the success and the error listener finish by
        // calling the callback with basicInfo.
        final StringRequest request = new StringRequest(Request.Method.GET, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                try {
                    // DEFAULT_PATH_LEAF_TO_NULL makes a missing leaf read as null instead of
                    // throwing.
                    Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

                    // Documents
                    net.minidev.json.JSONArray data = JsonPath.using(conf).parse(response).read(KPOPTubeConfiguration.CI.JsonPaths.CONTENTS);
                    DocumentContext doc = JsonPath.using(conf).parse(data.toJSONString());

                    // Load items
                    List<ChannelEntry> channelItems = new ArrayList<>();
                    final ChannelHeader basic = basicInfo.getChannel();
                    final int itemCount = countItems(doc, KPOPTubeConfiguration.CI.JsonPaths.CONTINUATION_ITEM_COUNT);

                    // New sections are parsed only when the original header exists and the
                    // continuation reports at least one item; otherwise both tokens are cleared,
                    // marking the end of paging.
                    if ((basic != null) && (itemCount > 0)) {
                        final String loadTokenNext = InfoUtils.readString(doc, KPOPTubeConfiguration.CI.JsonPaths.CONTINUATION_NEXT_TOKEN);
                        final String loadTokenPrev = InfoUtils.readString(doc, KPOPTubeConfiguration.CI.JsonPaths.CONTINUATION_PREV_TOKEN);

                        final String pageTokenNext = AppUtils.urlEncodeOrSelf(loadTokenNext);
                        final String pageTokenPrev = AppUtils.urlEncodeOrSelf(loadTokenPrev);

                        for (int i = 0; i < itemCount; i++) {
                            // Each index from 0 to itemCount-1 is parsed, and indexes whose type
                            // is not recognized are dropped as null.
                            addIfNotNull(channelItems, parseItemAlt(doc, i, basic));
                        }

                        // Add new
                        if (!channelItems.isEmpty()) {
                            // Add before related section
                            basicInfo.addItemsBeforeRelated(channelItems);
                        }

                        // Track page tokens
                        basicInfo.setPageToken(pageTokenNext);
                        basicInfo.setPrevPageToken(pageTokenPrev);
                    } else {
                        // No next page
                        basicInfo.setPageToken("");
                        basicInfo.setPrevPageToken("");
                    }
                } catch (Exception e) {
                    basicInfo.setPageToken("");
                    basicInfo.setPrevPageToken("");
                    e.printStackTrace();
                }


                // Do callback
                if (callback != null) {
                    callback.onLoaded(basicInfo, loadMore);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                error.printStackTrace();

                if (callback != null) {
                    // A network error keeps the items already loaded but clears the tokens, so the
                    // caller stops paging.
                    basicInfo.setPageToken("");
                    basicInfo.setPrevPageToken("");
                    callback.onLoaded(basicInfo, loadMore);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Both requests send the headers from InfoUtils.buildRequestHeaders.
                return InfoUtils.buildRequestHeaders(context);
            }
        };

        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Request channel asynchronously.
     *
     * @param context  provides context for application
     * @param requestUrl request url
     * @param loadMore  load more from request url or not
     * @param callback callback interface
     */
    private static void requestChannel(final Context context, final String requestUrl, final boolean loadMore, final LoadCallback callback) {
        final StringRequest request = new StringRequest(Request.Method.GET, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                // Stays null unless a header was parsed and either the feed branch or the item
                // branch builds the result; null is then reported to the callback.
                ChannelInfo channel = null;
                try {
                    Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

                    // Documents
                    net.minidev.json.JSONArray data = JsonPath.using(conf).parse(response).read(KPOPTubeConfiguration.CI.JsonPaths.CONTENTS);
                    DocumentContext doc = JsonPath.using(conf).parse(data.toJSONString());

                    // Load items
                    List<ChannelEntry> items = new ArrayList<>();
                    ChannelHeader header = ChannelHeader.parse(doc);
                    // The header is the first entry in the list.
                    addIfNotNull(items, header);

                    // For a feed header only the feed section is added, and both tokens are "", so
                    // there is no paging.
                    if (header != null && header.isFeed()) {
                        addIfNotNull(items, TopVideosChannel.parseFeed(doc, header));
                        channel = new ChannelInfo("", "", header, items);
                    } else {
                        // Load items
                        int itemCount = countItems(doc, KPOPTubeConfiguration.CI.JsonPaths.ITEM_COUNT);

                        // Without a header or with a zero item count, no ChannelInfo is built and
                        // the callback receives null.
                        if ((header != null) && (itemCount > 0)) {
                            // Extract next and prev page token
                            final String loadTokenNext = InfoUtils.readString(doc, KPOPTubeConfiguration.CI.JsonPaths.NEXT_TOKEN);
                            final String loadTokenPrev = InfoUtils.readString(doc, KPOPTubeConfiguration.CI.JsonPaths.PREV_TOKEN);

                            final String pageTokenNext = AppUtils.urlEncodeOrSelf(loadTokenNext);
                            final String pageTokenPrev = AppUtils.urlEncodeOrSelf(loadTokenPrev);

                            // Parse each item
                            for (int i = 0; i < itemCount; i++) {
                                addIfNotNull(items, parseItem(doc, i, header));
                            }

                            // Add related channel
                            if (RelatedArtistsChannel.detectRelatedType(doc, 0) != ChannelEntry.ChannelSection.NONE) {
                                // Add related channel
                                addIfNotNull(items, RelatedArtistsChannel.parseChannel(doc, 0, header));
                            }

                            // Create channel with next and prev page token
                            if (!items.isEmpty()) {
                                channel = new ChannelInfo(pageTokenNext, pageTokenPrev, header, items);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Do callback
                if (callback != null) {
                    callback.onLoaded(channel, loadMore);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                error.printStackTrace();

                if (callback != null) {
                    callback.onLoaded(null, loadMore);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return InfoUtils.buildRequestHeaders(context);
            }
        };

        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * The count comes from InfoUtils.readInt at the given path; callers only parse items when it
     * is above zero.
     */
    private static int countItems(final DocumentContext doc, final String itemPath) {
        return InfoUtils.readInt(doc, itemPath);
    }

    /**
     * Maps the detected section type to its parser. Types with no case here (including NONE) yield
     * null, which addIfNotNull skips.
     */
    private static ChannelEntry parseItem(final DocumentContext doc, final int index, final ChannelHeader header) {
        ChannelEntry item;
        final ChannelEntry.ChannelSection type = detectItemType(doc, index);

        switch (type) {
            case TOP_VIDEOS:
                item = TopVideosChannel.parseChannel(doc, index, header);
                break;

            case TOP_VIDEOS_EX:
                item = TopVideosExChannel.parseExChannel(doc, index, header);
                break;

            case ALBLUMS:
                item = ChannelAlbum.parseAlbum(doc, index, header);
                break;

            case ALBLUMS_EX:
                item = ExChannelAlbum.parseExAlbum(doc, index, header);
                break;

            case RELATED_ARTISTS:
                item = ArtistSection.parseArtist(doc, index, header);
                break;

            default:
                item = null;
                break;
        }

        return item;
    }

    /**
     * The detectors run in a fixed order and the first non-NONE answer wins, so reordering them
     * can change how an ambiguous entry is classified.
     */
    private static ChannelEntry.ChannelSection detectItemType(final DocumentContext doc, final int index) {
        ChannelEntry.ChannelSection ret;

        ret = TopVideosChannel.detectType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = TopVideosExChannel.detectExType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = ChannelAlbum.detectType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = ExChannelAlbum.detectExType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = ArtistSection.detectType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        return ChannelEntry.ChannelSection.NONE;
    }

    /**
     * Same dispatch as parseItem, but with the continuation-page parsers that requestMore uses.
     */
    private static ChannelEntry parseItemAlt(final DocumentContext doc, final int index, final ChannelHeader header) {
        ChannelEntry item;
        final ChannelEntry.ChannelSection type = detectItemTypeAlt(doc, index);

        switch (type) {
            case TOP_VIDEOS:
                item = TopVideosChannel.parseFeedChannel(doc, index, header);
                break;

            case TOP_VIDEOS_EX:
                item = TopVideosExChannel.parseExFeedChannel(doc, index, header);
                break;

            case ALBLUMS:
                item = ChannelAlbum.parseAltAlbum(doc, index, header);
                break;

            case ALBLUMS_EX:
                item = ExChannelAlbum.parseAltExAlbum(doc, index, header);
                break;

            case RELATED_ARTISTS:
                item = ArtistSection.parseTopArtist(doc, index, header);
                break;

            default:
                item = null;
                break;
        }

        return item;
    }

    /**
     * Same first-match order as detectItemType, using the detectors for continuation pages.
     */
    private static ChannelEntry.ChannelSection detectItemTypeAlt(final DocumentContext doc, final int index) {
        ChannelEntry.ChannelSection ret;

        ret = TopVideosChannel.detectFeedType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = TopVideosExChannel.detectExFeedType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = ChannelAlbum.detectAltType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = ExChannelAlbum.detectAltExType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        ret = ArtistSection.detectTopArtistType(doc, index);
        if (ret != ChannelEntry.ChannelSection.NONE) {
            return ret;
        }

        return ChannelEntry.ChannelSection.NONE;
    }

    /**
     * Implementation of channel info loaded callback interface.
     */
    public interface LoadCallback {
        /**
         * Method invoke when channel info has been loaded.
         *
         * @param channel  loaded channel info
         * @param loadMore loaded more
         */
        void onLoaded(final ChannelInfo channel, final boolean loadMore);
    }
}
