/*
 * Holds one related-artists section of a channel page, built from a JsonPath document and passed
 * between Android components as a Parcelable. The static detect methods probe whether item data
 * exists at a section index. The parse methods then build a section from title, link and item
 * paths. Each path is a configured prefix, the index and a suffix, and the channel id and title
 * are borrowed from an already parsed ChannelHeader. parseItems walks the item array and hands
 * each element to parseItem, which skips entries without a channel id. The Parcel constructor must
 * read fields in the same order writeToParcel writes them.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.info.InfoUtils;

import net.minidev.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A ChannelEntry whose section is always RELATED_ARTISTS, including sections found through the
 * top-artist paths.
 */
class ArtistSection implements Parcelable, ChannelEntry {
    private String title;
    private String url;
    private String channelId;
    private String channelTitle;
    /**
     * Never null when built by the parse methods, because parseItems returns an empty list on
     * failure; the Parcel constructor also creates a fresh list.
     */
    private List<ChannelItem> items;

    protected ArtistSection(String title, String url, String channelId, String channelTitle,
                         List<ChannelItem> items) {
        this.title = title;
        this.url = url;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.items = items;
    }

    @Override
    public ChannelEntry.ChannelSection getSection() {
        return ChannelEntry.ChannelSection.RELATED_ARTISTS;
    }

    @Override
    public String getSubtitle() {
        // Artist sections carry no subtitle, so this is always the empty string.
        return "";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getId() {
        // The section's link after toYoutubeUrl, used as the entry id.
        return url;
    }

    @Override
    public String getValue() {
        // The owning channel's id taken from the header, not an id of any listed artist.
        return channelId;
    }

    @Override
    public String getChannelName() {
        return channelTitle;
    }

    public List<ChannelItem> getItems() {
        return items;
    }

    /**
     * Reads four strings and then the list in exactly the order writeToParcel writes them;
     * changing one side without the other corrupts every field after the change.
     */
    protected ArtistSection(Parcel in) {
        title = in.readString();
        url = in.readString();
        channelId = in.readString();
        channelTitle = in.readString();
        items = new ArrayList<>();
        // This class's loader is passed so readList can resolve the element class, which is in the
        // same package.
        in.readList(items, ArtistSection.class.getClassLoader());
    }

    public static final Parcelable.Creator<ArtistSection> CREATOR = new Parcelable.Creator<ArtistSection>() {
        @Override
        public ArtistSection createFromParcel(Parcel in) {
            return new ArtistSection(in);
        }

        @Override
        public ArtistSection[] newArray(int size) { return new ArtistSection[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(channelId);
        out.writeString(channelTitle);
        out.writeList(items);
    }

    /**
     * Returns RELATED_ARTISTS when the check path reads without throwing and NONE otherwise, with
     * every exception swallowed; for index 3 the path is ITEMS_PREFIX + "3" + ITEMS_CHECK_SUFFIX.
     */
    static ChannelEntry.ChannelSection detectType(DocumentContext document, int index) {
        ChannelEntry.ChannelSection type = ChannelEntry.ChannelSection.NONE;
        try {
            String indexStr = Integer.toString(index);
            String itemsPath = KPOPTubeConfiguration.CIRA.Paths.ITEMS_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.ITEMS_CHECK_SUFFIX;
            // Throws when the path is absent
            document.read(itemsPath);
            type = ChannelEntry.ChannelSection.RELATED_ARTISTS;
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Returns null when the section title is empty or parsing throws. Channel id and title are copied
     * from the header, not read from the section.
     */
    static ArtistSection parseArtist(DocumentContext document, int index,
                                     ChannelHeader header) {
        // Stays null unless every step up to the constructor succeeds, so both an empty title and
        // a caught exception yield null.
        ArtistSection artistSection = null;
        try {
            String indexStr = Integer.toString(index);
            String titlePath = KPOPTubeConfiguration.CIRA.Paths.TITLE_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.TITLE_SUFFIX;
            String linkPath = KPOPTubeConfiguration.CIRA.Paths.LINK_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.LINK_SUFFIX;
            String itemsPath = KPOPTubeConfiguration.CIRA.Paths.ITEMS_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.ITEMS_SUFFIX;
            String title = InfoUtils.readString(document, titlePath);
            // A missing title means there is no section at this index.
            if (TextUtils.isEmpty(title)) return null;
            String url = InfoUtils.readString(document, linkPath);
            url = InfoUtils.toYoutubeUrl(url);
            // A null header throws here; the exception is caught and the method returns null.
            String channelId = header.getValue();
            String channelTitle = header.getTitle();
            // parseItems never throws, so a section can exist with an empty item list.
            List<ChannelItem> items = parseItems(document, itemsPath);
            artistSection = new ArtistSection(title, url, channelId, channelTitle, items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artistSection;
    }

    private static List<ChannelItem> parseItems(DocumentContext document, String itemsPath) {
        // Filled in place and returned; if the read or the cast to JSONArray fails, the list comes
        // back empty.
        List<ChannelItem> itemList = new ArrayList<>();
        try {
            JSONArray array = document.read(itemsPath);
            int size = array.size();
            // 1-based index, advanced only for items that parsed
            int count = 0;
            for (int i = 0; i < size; i++) {
                Object obj = array.get(i);
                ChannelItem item = parseItem(Integer.toString(count + 1), obj);
                if (item != null) {
                    itemList.add(item);
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Serializes the element map back to JSON and parses it again so the configured item paths
     * resolve relative to this one item; an element that is not a Map throws a ClassCastException,
     * which is caught, and null is returned.
     */
    private static ChannelItem parseItem(String indexStr, Object obj) {
        ChannelItem item = null;
        try {
            DocumentContext document = JsonPath.parse(net.minidev.json.JSONObject.toJSONString((Map) obj));
            String channelId = InfoUtils.readString(document, KPOPTubeConfiguration.CIRA.Paths.ITEM_CHANNEL_ID);
            // A channel id is the one required field; without it the item is dropped and no index
            // is used up.
            if (TextUtils.isEmpty(channelId)) return null;
            String channelTitle = InfoUtils.readString(document, KPOPTubeConfiguration.CIRA.Paths.ITEM_TITLE);
            String url = InfoUtils.readString(document, KPOPTubeConfiguration.CIRA.Paths.ITEM_URL);
            url = InfoUtils.toYoutubeUrl(url);
            String thumbnail = InfoUtils.readString(document, KPOPTubeConfiguration.CIRA.Paths.ITEM_THUMBNAIL);
            // Thumbnail and URL are normalized the same way as the header's image URLs.
            thumbnail = InfoUtils.ensureHttps(thumbnail);
            String subscribers = InfoUtils.readString(document, KPOPTubeConfiguration.CIRA.Paths.ITEM_SUBSCRIBERS);
            String videoCount = InfoUtils.readString(document, KPOPTubeConfiguration.CIRA.Paths.ITEM_VIDEO_COUNT);
            item = new ChannelItem(indexStr, channelId, channelTitle, url, thumbnail, subscribers,
                    videoCount);
        } catch (Exception e) {
        }
        return item;
    }

    /**
     * Same probe as detectType but on the TOP_ paths; a hit still reports RELATED_ARTISTS, not
     * RELATED_ARTISTS_EX.
     */
    static ChannelEntry.ChannelSection detectTopArtistType(DocumentContext document, int index) {
        ChannelEntry.ChannelSection type = ChannelEntry.ChannelSection.NONE;
        try {
            String indexStr = Integer.toString(index);
            String itemsPath = KPOPTubeConfiguration.CIRA.Paths.TOP_ITEMS_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.TOP_ITEMS_CHECK_SUFFIX;
            // Throws when the path is absent
            document.read(itemsPath);
            type = ChannelEntry.ChannelSection.RELATED_ARTISTS;
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Mirrors parseArtist on the TOP_ path set, with the same null results for an empty title, a
     * null header or any exception.
     */
    static ArtistSection parseTopArtist(DocumentContext document, int index,
                                         ChannelHeader header) {
        ArtistSection source = null;
        try {
            String indexStr = Integer.toString(index);
            String titlePath = KPOPTubeConfiguration.CIRA.Paths.TOP_TITLE_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.TOP_TITLE_SUFFIX;
            String linkPath = KPOPTubeConfiguration.CIRA.Paths.TOP_LINK_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.TOP_LINK_SUFFIX;
            String itemsPath = KPOPTubeConfiguration.CIRA.Paths.TOP_ITEMS_PREFIX + indexStr
                    + KPOPTubeConfiguration.CIRA.Paths.TOP_ITEMS_SUFFIX;
            String title = InfoUtils.readString(document, titlePath);
            // An empty title means no section exists at this index.
            if (TextUtils.isEmpty(title)) return null;
            String url = InfoUtils.readString(document, linkPath);
            url = InfoUtils.toYoutubeUrl(url);
            String channelId = header.getValue();
            String channelTitle = header.getTitle();
            List<ChannelItem> items = parseItems(document, itemsPath);
            source = new ArtistSection(title, url, channelId, channelTitle, items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

}
