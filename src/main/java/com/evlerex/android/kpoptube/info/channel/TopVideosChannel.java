/*
 * Builds top-video sections from a JsonPath document and carries them through Parcels. Each detect
 * method reads one path for a given section number and reports TOP_VIDEOS if the read does not
 * throw. The matching parse method then reads the name, link and item array from paths built as
 * prefix, section number and suffix. Items become VideoItem rows, and only items that parse get a
 * number. parseFeed builds a section with no items from the header alone. writeToParcel and the
 * Parcel constructor are a pair whose field order must match.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.model.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 최고비디오 콘텐츠를 기반으로 페이지로 구성한다.
 */
class TopVideosChannel extends ChannelSource {

    @Override
    public ChannelEntry.ChannelSection getSection() {
        return ChannelEntry.ChannelSection.TOP_VIDEOS;
    }

    @Override
    public String getTitle() {
        // getTitle returns the parsed name, getId returns the url, and getValue returns the
        // channel id taken from the header.
        return name;
    }

    @Override
    public String getId() {
        return url;
    }

    @Override
    public String getValue() {
        return channelId;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public ChannelLinkType getLinkType() {
        return kind;
    }

    @Override
    public List<VideoItem> getItems() {
        return videos;
    }

    /**
     * These fields are set only by the constructors. The getters return them directly, so a caller
     * of getItems shares this section's list.
     */
    private String name;
    private String url;
    private ChannelLinkType kind;
    private String channelId;
    private String channelName;
    private List<VideoItem> videos;

    protected TopVideosChannel(String name, String url, ChannelLinkType kind, String channelId, String channelName, List<VideoItem> videos) {
        this.name = name;
        this.url = url;
        this.kind = kind;
        this.channelId = channelId;
        this.channelName = channelName;
        this.videos = videos;
    }

    /**
     * Rebuilds instances through the Parcel constructor below. newArray only allocates the typed
     * array.
     */
    public static final Parcelable.Creator<TopVideosChannel> CREATOR = new Parcelable.Creator<TopVideosChannel>() {
        @Override
        public TopVideosChannel createFromParcel(Parcel source) {
            return new TopVideosChannel(source);
        }

        @Override
        public TopVideosChannel[] newArray(int size) {
            return new TopVideosChannel[size];
        }
    };

    protected TopVideosChannel(Parcel source) {
        this.name = source.readString();
        this.url = source.readString();
        // kind is never written to the parcel. It is rebuilt from url, so the read order must
        // match writeToParcel exactly: name, url, channelId, channelName, videos.
        this.kind = parseLinkType(url);
        this.channelId = source.readString();
        this.channelName = source.readString();
        this.videos = new ArrayList<>();
        // readList fills the new list in place with the elements that writeList wrote, using this
        // class's loader to resolve their classes.
        source.readList(videos, TopVideosChannel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(channelId);
        dest.writeString(channelName);
        dest.writeList(videos);
    }

    /**
     * 최고비디오 컨텐츠 형식
     * - 최고비디오 여부 확인
     * @param sectionNo 구간 순번
     */
    static ChannelEntry.ChannelSection detectType(DocumentContext doc, int sectionNo) {
        ChannelEntry.ChannelSection section = ChannelEntry.ChannelSection.NONE;
        try {
            // With sectionNo 3 the path is ITEMS_PREFIX + "3" + DETECT_SUFFIX. The value read is
            // ignored, and any exception leaves the result as NONE.
            doc.read(KPOPTubeConfiguration.CITV.Paths.ITEMS_PREFIX + Integer.toString(sectionNo) + KPOPTubeConfiguration.CITV.Paths.DETECT_SUFFIX);
            //-- 최고비디오인 경우 컨텐츠 파싱 가능
            section = ChannelEntry.ChannelSection.TOP_VIDEOS;
        } catch (Exception ignored) { }
        return section;
    }

    static TopVideosChannel parseFeed(DocumentContext doc, ChannelHeader header) {
        // The section number here comes from the document's first true index rather than from a
        // parameter, and it selects the title path. An empty title falls back to the header title.
        String sectionNo = Integer.toString(InfoUtils.findFirstTrueIndex(doc));
        String namePath = KPOPTubeConfiguration.PLLI.Paths.TITLE_PREFIX + sectionNo + KPOPTubeConfiguration.PLLI.Paths.TITLE_SUFFIX;
        String name = InfoUtils.readFirstString(doc, namePath);
        name = TextUtils.isEmpty(name) ? header.getTitle() : name;
        // The url is built from the header id through buildVideosUrl, and the video list is empty,
        // so a section built here has no items to show.
        String url = InfoUtils.toYoutubeUrl(buildVideosUrl(header.getId()));
        ChannelLinkType kind = ChannelLinkType.FEED;
        String channelId = header.getValue();
        String channelName = header.getTitle();
        List<VideoItem> videos = new ArrayList<>();
        TopVideosChannel feed = new TopVideosChannel(name, url, kind, channelId, channelName, videos);
        return feed;
    }

    static TopVideosChannel parseChannel(DocumentContext doc, int sectionNo, ChannelHeader header) {
        TopVideosChannel channelSource = null;
        try {
            // currentNo is placed between each prefix and suffix, giving three paths into the same
            // section.
            String currentNo = Integer.toString(sectionNo);
            String namePath = KPOPTubeConfiguration.CITV.Paths.NAME_PREFIX + currentNo + KPOPTubeConfiguration.CITV.Paths.NAME_SUFFIX;
            String linkPath = KPOPTubeConfiguration.CITV.Paths.LINK_PREFIX + currentNo + KPOPTubeConfiguration.CITV.Paths.LINK_SUFFIX;
            String itemsPath = KPOPTubeConfiguration.CITV.Paths.ITEMS_PREFIX + currentNo + KPOPTubeConfiguration.CITV.Paths.ITEMS_SUFFIX;

            String name = InfoUtils.readString(doc, namePath);
            // A section with no name is not built, and null is returned. An exception anywhere in
            // parsing also ends in null.
            if (!TextUtils.isEmpty(name)) {

                String linkId = InfoUtils.readString(doc, linkPath);

                //-- ID가 feed인 경우 feed url을 재작성한다.
                ChannelLinkType kind = parseLinkType(linkId);
                // For a FEED link, the id is first turned into a videos url. For any other kind,
                // the link id goes straight to toYoutubeUrl.
                String url = InfoUtils.toYoutubeUrl(kind == ChannelLinkType.FEED ? buildVideosUrl(linkId) : linkId);
                String channelId = header.getValue();
                String channelName = header.getTitle();

                // kind and header are passed down to every item, so each item can decide where its
                // channel id and name come from.
                List<VideoItem> items = parseItems(doc, itemsPath, kind, header);

                channelSource = new TopVideosChannel(name, url, kind, channelId, channelName, items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channelSource;
    }

    private static List<VideoItem> parseItems(DocumentContext doc, String itemsPath, ChannelLinkType kind, ChannelHeader header) {
        List<VideoItem> items = new ArrayList<>();
        try {
            net.minidev.json.JSONArray itemArray = doc.read((itemsPath));
            int size = itemArray.size();
            //-- 순번은 파싱에 성공한 항목에만 매긴다.
            for (int i=0, idx=0; i<size; i++) {
                // Numbers count accepted items only. With five elements where the second fails,
                // the other four are numbered "1" to "4".
                int no = idx + 1;
                VideoItem item = parseItem(Integer.toString(no), itemArray.get(i), kind, header);
                if (item != null) {
                    items.add(item);
                    idx = no;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    private static VideoItem parseItem(String no, Object data, ChannelLinkType kind, ChannelHeader header) {
        VideoItem item = null;
        try {
            // Parsing the element again as its own document lets the ITEM_ paths be read relative
            // to it. An element that isn't a Map throws, and the item is skipped.
            DocumentContext itemDoc = JsonPath.parse(net.minidev.json.JSONObject.toJSONString((Map) data));

            String id = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITV.Paths.ITEM_ID);
            if (!TextUtils.isEmpty(id)) {
                String title = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITV.Paths.ITEM_TITLE);
                String channel = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITV.Paths.ITEM_CHANNEL);
                String channelId;
                String channelName;
                // In ID sections, each item supplies its own channel id and name. Every other kind
                // uses the header's values, so all of its items point to the page's channel.
                if (kind == ChannelLinkType.ID) {
                    channelId = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITV.Paths.ITEM_CHANNEL_ID);
                    channelName = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITV.Paths.ITEM_CHANNEL_NAME);
                } else {
                    channelId = header.getValue();
                    channelName = header.getTitle();
                }
                //-- 채널명 + 날짜 정보
                String info = InfoUtils.joinWithBullet(channel, InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITV.Paths.ITEM_DATE));
                // The joined channel-and-date text is stored as the item's info line.
                item = new VideoItem(no, id, title, channelId, channelName, "", info);
            }
        } catch (Exception ignored) { }
        return item;
    }

    static ChannelEntry.ChannelSection detectFeedType(DocumentContext doc, int sectionNo) {
        ChannelEntry.ChannelSection section = ChannelEntry.ChannelSection.NONE;
        try {
            // Feed detection returns the same TOP_VIDEOS as detectType, so the result alone
            // doesn't say which parse method applies. The caller has to track which detector
            // matched.
            doc.read(KPOPTubeConfiguration.CITV.Paths.FEED_ITEMS_PREFIX + Integer.toString(sectionNo) + KPOPTubeConfiguration.CITV.Paths.FEED_DETECT_SUFFIX);
            //-- 최고비디오(feed)인 경우 컨텐츠 파싱 가능
            section = ChannelEntry.ChannelSection.TOP_VIDEOS;
        } catch (Exception ignored) { }
        return section;
    }

    static TopVideosChannel parseFeedChannel(DocumentContext doc, int sectionNo, ChannelHeader header) {
        TopVideosChannel channelSource = null;
        try {
            String currentNo = Integer.toString(sectionNo);
            String namePath = KPOPTubeConfiguration.CITV.Paths.FEED_NAME_PREFIX + currentNo + KPOPTubeConfiguration.CITV.Paths.FEED_NAME_SUFFIX;
            String linkPath = KPOPTubeConfiguration.CITV.Paths.FEED_LINK_PREFIX + currentNo + KPOPTubeConfiguration.CITV.Paths.FEED_LINK_SUFFIX;
            String itemsPath = KPOPTubeConfiguration.CITV.Paths.FEED_ITEMS_PREFIX + currentNo + KPOPTubeConfiguration.CITV.Paths.FEED_ITEMS_SUFFIX;

            String name = InfoUtils.readString(doc, namePath);
            if (!TextUtils.isEmpty(name)) {

                String linkId = InfoUtils.readString(doc, linkPath);

                ChannelLinkType kind = parseLinkType(linkId);
                // Unlike parseChannel, this method passes the link id to toYoutubeUrl unchanged,
                // even when kind is FEED.
                String url = InfoUtils.toYoutubeUrl(linkId);
                String channelId = header.getValue();
                String channelName = header.getTitle();

                List<VideoItem> items = parseItems(doc, itemsPath, kind, header);

                channelSource = new TopVideosChannel(name, url, kind, channelId, channelName, items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channelSource;
    }
}
