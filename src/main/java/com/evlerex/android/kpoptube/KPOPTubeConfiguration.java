/*
 * Holds the application's endpoint URLs and the JSON paths used to read the servers' documents,
 * and fills them in through the ConfigListener callbacks. onCustomTag reads the server, site and
 * list attributes of the kpoptube element, onSave writes the same three values to a Bundle and
 * onRestore reads them back. Both onCustomTag and onRestore go through Endpoints.setHosts, which
 * rebuilds every derived URL from the two hosts. The URL fields are static and shared by the whole
 * process, and they stay null until setHosts has run. The nested path classes hold only constants;
 * a section or tab is addressed by joining a prefix, an index and a suffix.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.os.Bundle;

import com.evlerex.android.configuration.ConfigListener;

import org.xmlpull.v1.XmlPullParser;

/**
 * The application's part of the configuration. The hosts come from the project's own element of
 * appconfig.dat, {@code <kpoptube server="..." site="..." list="true|false"/>}: server is the
 * application's content server, site the video site. Every endpoint below is built from them. The
 * JSON paths are the shapes of the documents those servers answer with.
 */
public enum KPOPTubeConfiguration implements ConfigListener {
    /**
     * The single instance. The enum itself keeps no state; every value it sets lives in static
     * fields of KT.
     */
    INSTANCE;

    /**
     * The element name onCustomTag reacts to. String.equals is case-sensitive, so any other
     * spelling is ignored.
     */
    private static final String TAG = "kpoptube";
    /**
     * These attribute names are also the Bundle keys in onSave and onRestore, so renaming one
     * changes both the expected XML and the saved state.
     */
    private static final String SERVER = "server";
    private static final String SITE = "site";
    private static final String LIST = "list";

    @Override
    public void onCustomTag(Context context, XmlPullParser parser) {
        // Any other element passes through untouched. A parser name of null also gives false here.
        if (TAG.equals(parser.getName())) {
            // A missing attribute gives null, which setHosts turns into an empty host, so the URLs
            // become relative: with no server attribute, primaryBaseUrl is "/app/related".
            KT.Endpoints.setHosts(parser.getAttributeValue(null, SERVER), parser.getAttributeValue(null, SITE));
            // Boolean.parseBoolean is true only for "true" in any letter case; a missing attribute
            // (null) or a value such as "yes" gives false.
            KT.config.useServerVideoList = Boolean.parseBoolean(parser.getAttributeValue(null, LIST));
        }
    }

    @Override
    public void onSave(Bundle bundle) {
        // Only the two hosts and the flag are saved, because every URL field is derived from the
        // hosts and onRestore rebuilds them.
        bundle.putString(SERVER, KT.Endpoints.server);
        bundle.putString(SITE, KT.Endpoints.site);
        bundle.putBoolean(LIST, KT.config.useServerVideoList);
    }

    @Override
    public void onRestore(Bundle bundle) {
        // A key absent from the bundle gives null, which setHosts maps to an empty host. The call
        // also recomputes every derived URL, so no other field needs restoring.
        KT.Endpoints.setHosts(bundle.getString(SERVER), bundle.getString(SITE));
        // getBoolean falls back to false when the key is missing, the same result as an absent
        // list attribute.
        KT.config.useServerVideoList = bundle.getBoolean(LIST);
    }

    /**
     * Mutable, process-wide values written by the callbacks above; readers see whatever the last
     * onCustomTag or onRestore call left.
     */
    public static class KT {

        public static class config {
            /** The player's list comes from the content server rather than the video's related videos. */
            public static boolean useServerVideoList;
        }

        /**
         * Endpoint URLs built from the two hosts. The non-final String fields stay null, and both
         * arrays hold nulls, until setHosts runs.
         */
        public static class Endpoints {
            /**
             * The raw hosts from the last setHosts call; never null after that call. They are
             * package-private, and onSave reads them to persist the hosts.
             */
            static String server = "";
            static String site = "";

            // Content server
            public static String primaryBaseUrl;
            public static String secondaryBaseUrl;
            public static String tertiaryBaseUrl;
            public static String sectionSearchUrl;
            public static String weeklyTopSongsUrl;
            public static String weeklyTopMusicVideosUrl;
            public static String topChartsUrl;
            public static String trendingHotlistUrl;
            public static String popularArtistsUrl;
            /**
             * Eight entries filled by setHosts. Its loop bound of 8 has to match this length, or
             * the loop overruns the array. Index i gets the path suffix i + 2.
             */
            public static String[] brandNewMusicUrls = new String[8];
            public static String[] todaysHotlistsUrls = new String[8];
            public static String listUrl;
            public static String rankUrl;
            public static String artistImageUrl;
            public static String PLAYLIST_VIDEOS;
            public static String playlistListUrl;
            public static String playlistSubmitUrl;
            public static String playlistUploadUrl;

            // Video site
            public static String siteUrl;
            public static String searchAjaxUrl;
            public static String browseAjaxUrl;
            public static String API_URL_PREFIX;
            /**
             * "?" starts a query on a URL that has none yet. PAGE_URL_SUFFIX and
             * VIDEO_INFO_URL_SUFFIX start with "&" because they are added to a URL that already
             * has a query.
             */
            public static final String API_URL_SUFFIX = "?format=json";
            public static final String PAGE_URL_SUFFIX = "&format=json";
            public static final String FEED_URL_SUFFIX = "?format=json";
            /**
             * Ends with "?v=", so with site "w" and id "abc", appending the id and
             * VIDEO_INFO_URL_SUFFIX gives "w/watch?v=abc&format=json".
             */
            public static String VIDEO_INFO_URL_PREFIX;
            public static final String VIDEO_INFO_URL_SUFFIX = "&format=json";
            public static String EMBED_URL_PREFIX;
            public static String THUMBNAIL_URL_PREFIX;

            // Headers of the video site's channel and page requests
            public static final String HEADER_NAME_1 = "Accept-Language";
            /**
             * Each HEADER_NAME_n pairs with the HEADER_VALUE_n of the same number.
             */
            public static final String HEADER_VALUE_1 = "en";
            public static final String HEADER_NAME_2 = "X-Client-Name";
            public static final String HEADER_VALUE_2 = "kpoptube";
            public static final String HEADER_NAME_3 = "X-Client-Version";
            public static final String HEADER_VALUE_3 = "1.0";
            /**
             * Switch for the third header pair; OPTIONAL_HEADER_ENABLED below copies this value.
             */
            public static final boolean USE_OPTIONAL_HEADER = true;
            public static final String HEADER_NAME_4 = "Accept";
            public static final String HEADER_VALUE_4 = "application/json";
            public static final String HEADER_VISITOR_ID = "X-Visitor-Id";
            public static final String VISITOR_ID_PREFIX = "v";

            // Headers of the video info request
            public static final String DEFAULT_HEADER = HEADER_NAME_1;
            /**
             * The video info constants are aliases of the channel header constants above, so
             * editing a HEADER_NAME_n or HEADER_VALUE_n changes both sets.
             */
            public static final String DEFAULT_HEADER_VALUE = HEADER_VALUE_1;
            public static final String VISITOR_HEADER = HEADER_VISITOR_ID;
            public static final String VISITOR_HEADER_VALUE_PREFIX = VISITOR_ID_PREFIX;
            public static final String FIXED_HEADER = HEADER_NAME_2;
            public static final String FIXED_HEADER_VALUE = HEADER_VALUE_2;
            public static final boolean OPTIONAL_HEADER_ENABLED = USE_OPTIONAL_HEADER;
            public static final String OPTIONAL_HEADER = HEADER_NAME_3;
            public static final String OPTIONAL_HEADER_VALUE = HEADER_VALUE_3;
            /**
             * Switched off, and both arrays are empty. The arrays are parallel, name i with value
             * i, so they have to keep equal lengths if entries are added.
             */
            public static final boolean EXTRA_HEADERS_ENABLED = false;
            public static final String[] EXTRA_HEADER_NAMES = {};
            public static final String[] EXTRA_HEADER_VALUES = {};
            public static final String FINAL_HEADER = HEADER_NAME_4;
            public static final String FINAL_HEADER_VALUE = HEADER_VALUE_4;

            /**
             * Stores the hosts, with null turned into an empty string, then rebuilds every derived
             * URL by plain concatenation with no slash handling. Server "s" gives primaryBaseUrl
             * "s/app/related", and site "w" gives searchAjaxUrl "w/search_ajax". Each call
             * overwrites all the fields, so the last call wins.
             */
            static void setHosts(String server, String site) {
                Endpoints.server = server != null ? server : "";
                Endpoints.site = site != null ? site : "";
                // Every content server URL shares this "/app" root.
                final String app = Endpoints.server + "/app";
                primaryBaseUrl = app + "/related";
                secondaryBaseUrl = app + "/search";
                tertiaryBaseUrl = app + "/section";
                // sectionSearchUrl gets the same URL as tertiaryBaseUrl.
                sectionSearchUrl = app + "/section";
                weeklyTopSongsUrl = app + "/chart/weekly_songs";
                weeklyTopMusicVideosUrl = app + "/chart/weekly_videos";
                topChartsUrl = app + "/chart/top";
                trendingHotlistUrl = app + "/chart/hotlist";
                popularArtistsUrl = app + "/chart/artists";
                // For server "s", i = 0 gives "s/app/chart/new/2" and i = 7 gives
                // "s/app/chart/new/9"; the numbers 0 and 1 are never produced.
                for (int i = 0; i < 8; i++) {
                    brandNewMusicUrls[i] = app + "/chart/new/" + (i + 2);
                    todaysHotlistsUrls[i] = app + "/chart/today/" + (i + 2);
                }
                listUrl = app + "/artists";
                rankUrl = app + "/artists/rank";
                // The artist image URL and the playlist videos URL end with "/", so an id can be
                // appended directly.
                artistImageUrl = app + "/artist/img/";
                PLAYLIST_VIDEOS = app + "/playlist/videos/";
                playlistListUrl = app + "/playlist/list";
                playlistSubmitUrl = app + "/playlist/submit";
                playlistUploadUrl = app + "/playlist/upload";

                // siteUrl is the site host unchanged, and every video site URL below is built on
                // it.
                siteUrl = Endpoints.site;
                searchAjaxUrl = siteUrl + "/search_ajax";
                browseAjaxUrl = siteUrl + "/browse_ajax";
                API_URL_PREFIX = siteUrl + "/channel/";
                VIDEO_INFO_URL_PREFIX = siteUrl + "/watch?v=";
                EMBED_URL_PREFIX = siteUrl + "/embed/";
                THUMBNAIL_URL_PREFIX = siteUrl + "/vi/";
            }

            /** The video site's picture of a video. */
            public static String thumbnailUrl(String videoId) {
                // Needs setHosts first: before it, THUMBNAIL_URL_PREFIX is null, and string
                // concatenation turns that into the text "null". With site "w" and id "abc" the
                // result is "w/vi/abc/mqdefault.jpg".
                return THUMBNAIL_URL_PREFIX + videoId + "/mqdefault.jpg";
            }
        }
    }

    /** Channel documents: "contents" holds one object with the header, sections and tokens. */
    public static class CI {
        /**
         * The "$[0]" paths address the first element of a list. They therefore fit the value
         * CONTENTS selects, not the whole document, in which "contents" is a member.
         */
        public static class JsonPaths {
            public static final String CONTENTS = "$.contents";
            /**
             * .length() is a JsonPath function that gives the number of sections. Valid indexes
             * for the "$[0].sections[" prefixes below run from 0 to that count minus 1.
             */
            public static final String ITEM_COUNT = "$[0].sections.length()";
            public static final String NEXT_TOKEN = "$[0].next";
            public static final String PREV_TOKEN = "$[0].prev";
            /**
             * Continuation pages use "more" in place of "sections". Their next and prev tokens
             * have the same paths as on the first page.
             */
            public static final String CONTINUATION_ITEM_COUNT = "$[0].more.length()";
            public static final String CONTINUATION_NEXT_TOKEN = "$[0].next";
            public static final String CONTINUATION_PREV_TOKEN = "$[0].prev";
            /**
             * The [*] wildcard collects the selected field of every tab, one entry per tab, in tab
             * order.
             */
            public static final String BOOLEAN_FLAGS = "$[0].tabs[*].selected";
        }
    }

    /** The channel header. */
    public static class CIHD {
        public static class Paths {
            public static final String TITLE = "$[0].header.title";
            public static final String URL = "$[0].header.url";
            public static final String CHANNEL_ID = "$[0].header.channelId";
            public static final String LINK = "$[0].header.link";
            public static final String AVATAR = "$[0].header.avatar";
            public static final String SUBSCRIBER_INDEX = "$[0].header.subscriberIndex";
            public static final String VIEW_INDEX = "$[0].header.viewIndex";
            public static final String SUBSCRIBERS = "$[0].header.subscribers";
            public static final String VIEWS = "$[0].header.views";
            public static final String VIDEO_COUNT = "$[0].header.videoCount";
            public static final String DESCRIPTION = "$[0].header.description";
            public static final String BANNER_URL = "$[0].header.banner";
            public static final String PUBLISH_INDEX = "$[0].header.publishIndex";
            public static final String TYPE_INDEX = "$[0].header.typeIndex";
            public static final String PUBLISHED_AT = "$[0].header.publishedAt";
            public static final String TYPE = "$[0].header.type";
        }
    }

    /** A top-videos section: sections[i].videos, or more[i].videos on a continuation page. */
    public static class CITV {
        public static class Paths {
            /**
             * A prefix and a suffix surround a section index: ITEMS_PREFIX + 2 + ITEMS_SUFFIX
             * gives "$[0].sections[2].videos.items". DETECT_SUFFIX is the same path as
             * ITEMS_SUFFIX.
             */
            public static final String ITEMS_PREFIX = "$[0].sections[";
            public static final String DETECT_SUFFIX = "].videos.items";
            public static final String NAME_PREFIX = "$[0].sections[";
            public static final String NAME_SUFFIX = "].videos.title";
            public static final String LINK_PREFIX = "$[0].sections[";
            public static final String LINK_SUFFIX = "].videos.link";
            public static final String ITEMS_SUFFIX = "].videos.items";
            /**
             * The FEED_ pairs are the same paths on a continuation page, with "more" in place of
             * "sections": FEED_NAME_PREFIX + 0 + FEED_NAME_SUFFIX gives
             * "$[0].more[0].videos.title".
             */
            public static final String FEED_ITEMS_PREFIX = "$[0].more[";
            public static final String FEED_DETECT_SUFFIX = "].videos.items";
            public static final String FEED_NAME_PREFIX = "$[0].more[";
            public static final String FEED_NAME_SUFFIX = "].videos.title";
            public static final String FEED_LINK_PREFIX = "$[0].more[";
            public static final String FEED_LINK_SUFFIX = "].videos.link";
            public static final String FEED_ITEMS_SUFFIX = "].videos.items";
            /**
             * The ITEM_ paths start at "$." and apply to one element of an items list, not to the
             * document. ITEM_CHANNEL and ITEM_CHANNEL_NAME both read channelTitle.
             */
            public static final String ITEM_ID = "$.videoId";
            public static final String ITEM_TITLE = "$.title";
            public static final String ITEM_CHANNEL = "$.channelTitle";
            public static final String ITEM_DATE = "$.date";
            public static final String ITEM_CHANNEL_ID = "$.channelId";
            public static final String ITEM_CHANNEL_NAME = "$.channelTitle";
        }
    }

    /** A top-videos section of other channels' videos: sections[i].videosEx. */
    public static class CITVEX {
        /**
         * Same layout as CITV.Paths with videosEx in place of videos, for example
         * "$[0].sections[1].videosEx.items" for section 1. The item paths are the same strings as
         * CITV's.
         */
        public static class Paths {
            public static final String ITEMS_PREFIX = "$[0].sections[";
            public static final String DETECT_SUFFIX = "].videosEx.items";
            public static final String NAME_PREFIX = "$[0].sections[";
            public static final String NAME_SUFFIX = "].videosEx.title";
            public static final String LINK_PREFIX = "$[0].sections[";
            public static final String LINK_SUFFIX = "].videosEx.link";
            public static final String ITEMS_SUFFIX = "].videosEx.items";
            public static final String FEED_ITEMS_PREFIX = "$[0].more[";
            public static final String FEED_DETECT_SUFFIX = "].videosEx.items";
            public static final String FEED_NAME_PREFIX = "$[0].more[";
            public static final String FEED_NAME_SUFFIX = "].videosEx.title";
            public static final String FEED_LINK_PREFIX = "$[0].more[";
            public static final String FEED_LINK_SUFFIX = "].videosEx.link";
            public static final String FEED_ITEMS_SUFFIX = "].videosEx.items";
            public static final String ITEM_ID = "$.videoId";
            public static final String ITEM_TITLE = "$.title";
            public static final String ITEM_CHANNEL = "$.channelTitle";
            public static final String ITEM_DATE = "$.date";
            public static final String ITEM_CHANNEL_ID = "$.channelId";
            public static final String ITEM_CHANNEL_NAME = "$.channelTitle";
        }
    }

    /** An albums (playlists) section: sections[i].albums. */
    public static class CIAB {
        public static class AlbumKeys {
            /**
             * Prefix, section index and suffix, as in the other section classes. The ALT_ pairs
             * address the "more" list of a continuation page.
             */
            public static final String VIDEOS_PATH_PREFIX = "$[0].sections[";
            public static final String DETECT_PATH_SUFFIX = "].albums.items";
            public static final String TITLE_PATH_PREFIX = "$[0].sections[";
            public static final String TITLE_PATH_SUFFIX = "].albums.title";
            public static final String URL_PATH_PREFIX = "$[0].sections[";
            public static final String URL_PATH_SUFFIX = "].albums.link";
            public static final String VIDEOS_PATH_SUFFIX = "].albums.items";
            public static final String ALT_VIDEOS_PATH_PREFIX = "$[0].more[";
            public static final String ALT_DETECT_PATH_SUFFIX = "].albums.items";
            public static final String ALT_TITLE_PATH_PREFIX = "$[0].more[";
            public static final String ALT_TITLE_PATH_SUFFIX = "].albums.title";
            public static final String ALT_URL_PATH_PREFIX = "$[0].more[";
            public static final String ALT_URL_PATH_SUFFIX = "].albums.link";
            public static final String ALT_VIDEOS_PATH_SUFFIX = "].albums.items";
            /**
             * Item paths, relative to one album. The id is read from playlistId, VIDEO_DURATION
             * reads the album's videoCount, and VIDEO_VIEWS and VIDEO_LINK both read link.
             */
            public static final String VIDEO_ID = "$.playlistId";
            public static final String VIDEO_TITLE = "$.title";
            /**
             * Two thumbnail sources are read: thumbnail.url and thumbnailAlt.url.
             */
            public static final String VIDEO_THUMB_URL = "$.thumbnail.url";
            public static final String VIDEO_ALT_THUMB_URL = "$.thumbnailAlt.url";
            public static final String VIDEO_DURATION = "$.videoCount";
            public static final String VIDEO_AUTHOR = "$.author";
            public static final String VIDEO_DATE = "$.date";
            public static final String VIDEO_VIEWS = "$.link";
            public static final String VIDEO_CHANNEL_NAME = "$.channelTitle";
            public static final String VIDEO_LINK = "$.link";
            public static final String VIDEO_PREFERRED_OWNER = "$.owner";
            public static final String VIDEO_ALT_CHANNEL_NAME = "$.channelTitleAlt";
            public static final String VIDEO_ALT_LINK = "$.linkAlt";
            public static final String VIDEO_OWNER = "$.channelId";
            public static final String VIDEO_BADGE = "$.badge";
        }
    }

    /** An albums section with thumbnail sets: sections[i].albumsEx. */
    public static class CIABEX {
        public static class ExAlbumKeys {
            /**
             * Section paths as in CIAB, with albumsEx in place of albums.
             */
            public static final String VIDEOS_PATH_PREFIX = "$[0].sections[";
            public static final String DETECT_PATH_SUFFIX = "].albumsEx.items";
            public static final String TITLE_PATH_PREFIX = "$[0].sections[";
            public static final String TITLE_PATH_SUFFIX = "].albumsEx.title";
            public static final String URL_PATH_PREFIX = "$[0].sections[";
            public static final String URL_PATH_SUFFIX = "].albumsEx.link";
            public static final String VIDEOS_PATH_SUFFIX = "].albumsEx.items";
            public static final String ALT_VIDEOS_PATH_PREFIX = "$[0].more[";
            public static final String ALT_DETECT_PATH_SUFFIX = "].albumsEx.items";
            public static final String ALT_TITLE_PATH_PREFIX = "$[0].more[";
            public static final String ALT_TITLE_PATH_SUFFIX = "].albumsEx.title";
            public static final String ALT_URL_PATH_PREFIX = "$[0].more[";
            public static final String ALT_URL_PATH_SUFFIX = "].albumsEx.link";
            public static final String ALT_VIDEOS_PATH_SUFFIX = "].albumsEx.items";
            /**
             * These item paths are aliases of CIAB.AlbumKeys, so changing one there changes it
             * here too.
             */
            public static final String VIDEO_ID = CIAB.AlbumKeys.VIDEO_ID;
            public static final String VIDEO_TITLE = CIAB.AlbumKeys.VIDEO_TITLE;
            public static final String VIDEO_THUMB_URL = CIAB.AlbumKeys.VIDEO_THUMB_URL;
            public static final String VIDEO_ALT_THUMB_URL = CIAB.AlbumKeys.VIDEO_ALT_THUMB_URL;
            public static final String VIDEO_DURATION = CIAB.AlbumKeys.VIDEO_DURATION;
            public static final String VIDEO_AUTHOR = CIAB.AlbumKeys.VIDEO_AUTHOR;
            public static final String VIDEO_DATE = CIAB.AlbumKeys.VIDEO_DATE;
            public static final String VIDEO_VIEWS = CIAB.AlbumKeys.VIDEO_VIEWS;
            public static final String VIDEO_CHANNEL_NAME = CIAB.AlbumKeys.VIDEO_CHANNEL_NAME;
            public static final String VIDEO_LINK = CIAB.AlbumKeys.VIDEO_LINK;
            public static final String VIDEO_PREFERRED_OWNER = CIAB.AlbumKeys.VIDEO_PREFERRED_OWNER;
            public static final String VIDEO_ALT_CHANNEL_NAME = CIAB.AlbumKeys.VIDEO_ALT_CHANNEL_NAME;
            public static final String VIDEO_ALT_LINK = CIAB.AlbumKeys.VIDEO_ALT_LINK;
            public static final String VIDEO_OWNER = CIAB.AlbumKeys.VIDEO_OWNER;
            public static final String VIDEO_BADGE = CIAB.AlbumKeys.VIDEO_BADGE;
            /**
             * thumbnails is a list. THUMB_URL, THUMB_WIDTH and THUMB_HEIGHT apply to each of its
             * entries, not to the album.
             */
            public static final String THUMBS = "$.thumbnails";
            public static final String THUMB_URL = "$.url";
            public static final String THUMB_WIDTH = "$.width";
            public static final String THUMB_HEIGHT = "$.height";
        }
    }

    /** A related-artists section: sections[i].artists. */
    public static class CIRA {
        public static class Paths {
            /**
             * Artist sections use a prefix, an index and a suffix, for example
             * "$[0].sections[3].artists.title". The TOP_ pairs read the same fields from "more" on
             * a continuation page.
             */
            public static final String ITEMS_PREFIX = "$[0].sections[";
            public static final String ITEMS_CHECK_SUFFIX = "].artists.items";
            public static final String TITLE_PREFIX = "$[0].sections[";
            public static final String TITLE_SUFFIX = "].artists.title";
            public static final String LINK_PREFIX = "$[0].sections[";
            public static final String LINK_SUFFIX = "].artists.link";
            public static final String ITEMS_SUFFIX = "].artists.items";
            public static final String TOP_ITEMS_PREFIX = "$[0].more[";
            public static final String TOP_ITEMS_CHECK_SUFFIX = "].artists.items";
            public static final String TOP_TITLE_PREFIX = "$[0].more[";
            public static final String TOP_TITLE_SUFFIX = "].artists.title";
            public static final String TOP_LINK_PREFIX = "$[0].more[";
            public static final String TOP_LINK_SUFFIX = "].artists.link";
            public static final String TOP_ITEMS_SUFFIX = "].artists.items";
            /**
             * Per-artist paths, relative to one element of items; the artist's address is read
             * from url.
             */
            public static final String ITEM_CHANNEL_ID = "$.channelId";
            public static final String ITEM_TITLE = "$.title";
            public static final String ITEM_URL = "$.url";
            public static final String ITEM_THUMBNAIL = "$.avatar";
            public static final String ITEM_SUBSCRIBERS = "$.subscribers";
            public static final String ITEM_VIDEO_COUNT = "$.videoCount";
        }
    }

    /** The related channels block after the sections: related. */
    public static class CIRAEX {
        public static class Paths {
            /**
             * No index is used, because related is a single block rather than a list of sections.
             * DETECT and ITEMS are the same path.
             */
            public static final String DETECT = "$[0].related.items";
            public static final String TITLE = "$[0].related.title";
            public static final String LINK = "$[0].related.link";
            public static final String ITEMS = "$[0].related.items";
            /**
             * The per-channel fields are the same strings as CIRA's item paths, with ITEM_LINK
             * reading url.
             */
            public static final String ITEM_ID = "$.channelId";
            public static final String ITEM_TITLE = "$.title";
            public static final String ITEM_LINK = "$.url";
            public static final String ITEM_THUMBNAIL = "$.avatar";
            public static final String ITEM_SUBSCRIBERS = "$.subscribers";
            public static final String ITEM_VIDEO_COUNT = "$.videoCount";
        }
    }

    /** A section's video pages: "response" holds one page object. */
    public static class PLI {
        public static class FeedKeys {
            /**
             * RESPONSE_PATH selects the page; the "$[0]" paths then read its first element.
             */
            public static final String RESPONSE_PATH = "$.response";
            /**
             * A page's items and tokens are reached three ways: ID_ paths at the top of the
             * object, TAB_ prefixes around a tab index, and MORE_ paths under more.
             */
            public static final String ID_NEXT_TOKEN_PATH = "$[0].next";
            public static final String ID_PREV_TOKEN_PATH = "$[0].prev";
            public static final String ID_ITEMS_PATH = "$[0].items";
            /**
             * TAB_ITEMS_PREFIX + 1 + TAB_ITEMS_SUFFIX gives "$[0].tabs[1].items".
             */
            public static final String TAB_NEXT_TOKEN_PREFIX = "$[0].tabs[";
            public static final String TAB_NEXT_TOKEN_SUFFIX = "].next";
            public static final String TAB_PREV_TOKEN_PREFIX = "$[0].tabs[";
            public static final String TAB_PREV_TOKEN_SUFFIX = "].prev";
            public static final String TAB_ITEMS_PREFIX = "$[0].tabs[";
            public static final String TAB_ITEMS_SUFFIX = "].items";
            /**
             * The MORE_ID_ paths and the MORE_ paths are identical strings.
             */
            public static final String MORE_ID_ITEMS_PATH = "$[0].more.items";
            public static final String MORE_ID_NEXT_TOKEN_PATH = "$[0].more.next";
            public static final String MORE_ID_PREV_TOKEN_PATH = "$[0].more.prev";
            public static final String MORE_ITEMS_PATH = "$[0].more.items";
            public static final String MORE_NEXT_TOKEN_PATH = "$[0].more.next";
            public static final String MORE_PREV_TOKEN_PATH = "$[0].more.prev";
            /**
             * Item paths, relative to one video. ITEM_ARTIST_PATH equals ITEM_CHANNEL_TITLE_PATH,
             * and ITEM_DATE_TEXT_PATH equals ITEM_DATE_PATH.
             */
            public static final String ITEM_VIDEO_ID_PATH = "$.videoId";
            public static final String ITEM_TITLE_PATH = "$.title";
            public static final String ITEM_DATE_TEXT_PATH = "$.date";
            public static final String ITEM_CHANNEL_ID_PATH = "$.channelId";
            public static final String ITEM_CHANNEL_TITLE_PATH = "$.channelTitle";
            public static final String ITEM_ARTIST_PATH = "$.channelTitle";
            public static final String ITEM_DATE_PATH = "$.date";
        }
    }

    /** A channel's playlists pages: "response" holds one page object with tabs of lists. */
    public static class PLLI {
        public static class PlaylistKeys {
            /**
             * RESPONSE_PATH selects the page object; the tab paths take a tab index between prefix
             * and suffix.
             */
            public static final String RESPONSE_PATH = "$.response";
            public static final String TAB_LIST_PREFIX = "$[0].tabs[";
            /**
             * With the [*] wildcard these give every list's title and every list's url in a tab,
             * in array order. The two results therefore line up by position: title i belongs to
             * url i. For tab 0 the titles path is "$[0].tabs[0].lists[*].title".
             */
            public static final String MATCH_KEYS_SUFFIX = "].lists[*].title";
            public static final String MATCH_URLS_SUFFIX = "].lists[*].url";
            public static final String URL_ID_QUERY_PARAM = "list";
            public static final String NEXT_TOKEN_PREFIX = "$[0].tabs[";
            public static final String NEXT_TOKEN_SUFFIX = "].next";
            public static final String PREV_TOKEN_PREFIX = "$[0].tabs[";
            public static final String PREV_TOKEN_SUFFIX = "].prev";
            public static final String ITEMS_PREFIX = "$[0].tabs[";
            public static final String ITEMS_SUFFIX = "].items";
            /**
             * The MORE_ paths read tokens and items from more on a continuation page, without a
             * tab index.
             */
            public static final String MORE_NEXT_TOKEN_PATH = "$[0].more.next";
            public static final String MORE_PREV_TOKEN_PATH = "$[0].more.prev";
            public static final String MORE_ITEMS_PATH = "$[0].more.items";
            /**
             * Item paths, relative to one playlist. They do not match CIAB.AlbumKeys field for
             * field: here the preferred owner reads channelId, the alternative channel name reads
             * badge, the owner reads channelTitleAlt and the badge reads ownerAlt. Keys of one
             * class cannot be swapped for the other's.
             */
            public static final String ITEM_ID_PATH = "$.playlistId";
            public static final String ITEM_TITLE_PATH = "$.title";
            public static final String ITEM_THUMBNAIL_URL_PATH = "$.thumbnail.url";
            /**
             * Width and height are read beside url, inside both the thumbnail object and the
             * thumbnailAlt object.
             */
            public static final String ITEM_THUMBNAIL_WIDTH_PATH = "$.thumbnail.width";
            public static final String ITEM_THUMBNAIL_HEIGHT_PATH = "$.thumbnail.height";
            public static final String ITEM_FALLBACK_THUMBNAIL_URL_PATH = "$.thumbnailAlt.url";
            public static final String ITEM_FALLBACK_THUMBNAIL_WIDTH_PATH = "$.thumbnailAlt.width";
            public static final String ITEM_FALLBACK_THUMBNAIL_HEIGHT_PATH = "$.thumbnailAlt.height";
            public static final String ITEM_DURATION_PATH = "$.videoCount";
            public static final String ITEM_AUTHOR_PATH = "$.author";
            public static final String ITEM_DATE_PATH = "$.date";
            public static final String ITEM_LINK_PATH = "$.link";
            public static final String ITEM_CHANNEL_NAME_PATH = "$.channelTitle";
            public static final String ITEM_PREFERRED_OWNER_PATH = "$.channelId";
            public static final String ITEM_ALT_CHANNEL_NAME_PATH = "$.badge";
            public static final String ITEM_OWNER_PATH = "$.channelTitleAlt";
            public static final String ITEM_BADGE_PATH = "$.ownerAlt";
            public static final String ITEM_CHANNEL_URL_PATH = "$.channelUrl";
            public static final String ITEM_URL_PATH = "$.url";
        }

        /**
         * The same four thumbnail size paths as in PlaylistKeys.
         */
        public static class ListItemKeys {
            public static final String THUMB_WIDTH = "$.thumbnail.width";
            public static final String THUMB_HEIGHT = "$.thumbnail.height";
            public static final String ALT_THUMB_WIDTH = "$.thumbnailAlt.width";
            public static final String ALT_THUMB_HEIGHT = "$.thumbnailAlt.height";
        }

        public static class Paths {
            /**
             * TITLE_PREFIX + 0 + TITLE_SUFFIX gives "$[0].tabs[0].titles".
             */
            public static final String TITLE_PREFIX = "$[0].tabs[";
            public static final String TITLE_SUFFIX = "].titles";
        }
    }

    /** Video info documents: "response" holds one object with the counts, related videos and captions. */
    public static class VI {
        public static class Paths {
            /**
             * RESPONSE_DATA selects the info object; the "$[0]" paths then read its first element.
             */
            public static final String RESPONSE_DATA = "$.response";
            public static final String VIDEO_ID = "$[0].videoId";
            public static final String CHANNEL_TITLE = "$[0].channelTitle";
            public static final String CHANNEL_AVATAR_URL = "$[0].channelAvatar";
            public static final String VIEW_COUNT = "$[0].viewCount";
            /**
             * Views and subscribers each have a full and a short field, read separately, for
             * example viewCount and shortViewCount.
             */
            public static final String SHORT_VIEW_COUNT = "$[0].shortViewCount";
            public static final String SUBSCRIBER_COUNT = "$[0].subscriberCount";
            public static final String SHORT_SUBSCRIBER_COUNT = "$[0].shortSubscriberCount";
            public static final String DURATION = "$[0].duration";
            public static final String LIKE_COUNT = "$[0].likeCount";
            public static final String RATING = "$[0].rating";
            public static final String DISLIKE_COUNT = "$[0].dislikeCount";
            public static final String SHORT_DESCRIPTION = "$[0].shortDescription";
            public static final String PUBLISH_DATE = "$[0].publishDate";
            /**
             * related is a list; the RELATED_ paths below start at "$." and apply to each of its
             * elements.
             */
            public static final String RELATED_ITEMS = "$[0].related";
            public static final String RELATED_VIDEO_ID = "$.videoId";
            public static final String RELATED_TITLE = "$.title";
            public static final String RELATED_CHANNEL_TITLE = "$.channelTitle";
            /**
             * Read from channelTitleRuns, a field beside channelTitle.
             */
            public static final String RELATED_CHANNEL_TITLE_FALLBACK = "$.channelTitleRuns";
            public static final String RELATED_DATE = "$.date";
            public static final String RELATED_CHANNEL_ID = "$.channelId";
            public static final String RELATED_CHANNEL_NAME = "$.channelTitle";
            /**
             * Here thumbnail is read directly as a value, not as thumbnail.url as in the playlist
             * items.
             */
            public static final String RELATED_THUMBNAIL_URL = "$.thumbnail";
        }
    }
}
