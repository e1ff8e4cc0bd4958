/*
 * Holds a channel's header data (name, id, URLs, counts, description, banner, publish date, type)
 * parsed from a JsonPath document. It is Parcelable so it can be put in a fragment Bundle. parse
 * reads the title first and reads the other fields only when the title is non-empty, normalizing
 * URL fields on the way. Other entries use getValue and getTitle to copy the channel id and name,
 * and ChannelHeaderFragment displays the description and banner.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.info.InfoUtils;

/**
 * A ChannelEntry whose section is always HEADER, and the source of the channel id and name for the
 * other entries.
 */
final class ChannelHeader implements Parcelable, ChannelEntry {
    private String title;
    private String url;
    private String channelId;
    /**
     * Stored and parceled exactly as read from the LINK path, without URL normalization.
     */
    private String link;
    private String avatarUrl;

    private String views;
    private String videoCount;
    private String subscribers;

    private String description;
    private String bannerUrl;

    private String publishedAt;
    /**
     * Compared only against "feed" by isFeed.
     */
    private String type;

    private ChannelHeader(String title, String url, String channelId, String link, String avatarUrl,
                         String subscribers, String views, String videoCount, String description,
                         String bannerUrl, String publishedAt, String type) {
        this.title = title;
        this.url = url;
        this.channelId = channelId;
        this.link = link;
        this.avatarUrl = avatarUrl;
        this.subscribers = subscribers;
        this.views = views;
        this.videoCount = videoCount;
        this.description = description;
        this.bannerUrl = bannerUrl;
        this.publishedAt = publishedAt;
        this.type = type;
    }

    @Override
    public ChannelEntry.ChannelSection getSection() {
        return ChannelEntry.ChannelSection.HEADER;
    }

    @Override
    public String getSubtitle() { return channelId; }

    @Override
    public String getTitle() {
        return title;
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
        // Same value as getTitle; the header's title is the channel name.
        return title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public boolean isFeed() {
        // True only for an exact "feed" match; a null or differently cased type gives false.
        return "feed".equals(type);
    }

    /**
     * Reads twelve strings in the same order writeToParcel writes them; the two methods must
     * change together.
     */
    protected ChannelHeader(Parcel in) {
        title = in.readString();
        url = in.readString();
        channelId = in.readString();
        link = in.readString();
        avatarUrl = in.readString();
        subscribers = in.readString();
        views = in.readString();
        videoCount = in.readString();
        description = in.readString();
        bannerUrl = in.readString();
        publishedAt = in.readString();
        type = in.readString();
    }

    public static final Parcelable.Creator<ChannelHeader> CREATOR = new Parcelable.Creator<ChannelHeader>() {
        @Override
        public ChannelHeader createFromParcel(Parcel in) {
            return new ChannelHeader(in);
        }

        @Override
        public ChannelHeader[] newArray(int size) {
            return new ChannelHeader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(channelId);
        out.writeString(link);
        out.writeString(avatarUrl);
        out.writeString(subscribers);
        out.writeString(views);
        out.writeString(videoCount);
        out.writeString(description);
        out.writeString(bannerUrl);
        out.writeString(publishedAt);
        out.writeString(type);
    }

    /**
     * Returns null when the TITLE is missing or empty, or when any read throws. Callers must channelId
     * null.
     */
    static ChannelHeader parse(DocumentContext document) {
        // Stays null unless the title check passes and every read completes.
        ChannelHeader header = null;
        try {
            // The TITLE decides whether a header exists at all. Nothing else is read without it.
            String title = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.TITLE);
            if (!TextUtils.isEmpty(title)) {
                String url = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.URL);
                // The raw URL value is converted by toYoutubeUrl before it is stored.
                url = InfoUtils.toYoutubeUrl(url);
                String channelId = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.CHANNEL_ID);
                String link = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.LINK);
                String avatarUrl = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.AVATAR);
                // Avatar and banner go through ensureHttps before being stored.
                avatarUrl = InfoUtils.ensureHttps(avatarUrl);
                InfoUtils.readInt(document, KPOPTubeConfiguration.CIHD.Paths.SUBSCRIBER_INDEX);
                InfoUtils.readInt(document, KPOPTubeConfiguration.CIHD.Paths.VIEW_INDEX);
                String subscribers = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.SUBSCRIBERS);
                subscribers = InfoUtils.ensureHttps(subscribers);
                String views = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.VIEWS);
                views = InfoUtils.ensureHttps(views);
                String videoCount = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.VIDEO_COUNT);
                videoCount = InfoUtils.ensureHttps(videoCount);
                String description = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.DESCRIPTION);
                String bannerUrl = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.BANNER_URL);
                bannerUrl = InfoUtils.ensureHttps(bannerUrl);
                InfoUtils.readInt(document, KPOPTubeConfiguration.CIHD.Paths.PUBLISH_INDEX);
                InfoUtils.readInt(document, KPOPTubeConfiguration.CIHD.Paths.TYPE_INDEX);
                String publishedAt = InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.PUBLISHED_AT);
                String type =InfoUtils.readString(document, KPOPTubeConfiguration.CIHD.Paths.TYPE);
                // Parsed values go to the constructor positionally, in parameter order, which
                // differs from the read order above (subscribers come before views here); keep the
                // two aligned.
                header = new ChannelHeader(title, url, channelId, link, avatarUrl,
                        subscribers, views, videoCount,
                        description, bannerUrl, publishedAt, type);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers see only a null result.
            e.printStackTrace();
        }
        return header;
    }

}
