package com.evlerex.android.kpoptube.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.youtubeplayer.player.PlaybackSource;

/**
 * One video of a list. The fields follow the server's video record: no (the server's sequence
 * number), vn (artist name, the channel key), vi (video id), vtt (title), pae (date text), vt and
 * vst (section and sub-section codes), cn (channel search keyword), ci (channel id), ct (channel
 * title) and ctu (channel avatar URL).
 */
public class VideoItem implements Parcelable, PlaybackSource {
    private String number;
    private String artistName;
    private String videoId;
    private String title;
    private String publishedAt;
    private String videoType;
    private String videoSubType;
    private String channelName;
    private String channelId;
    private String channelTitle;
    private String channelAvatarUrl;
    String thumbnailUrl;

    public VideoItem(String number, String artistName, String videoId, String title, String publishedAt,
                     String videoType, String videoSubType, String channelName, String channelId,
                     String channelTitle, String channelAvatarUrl) {
        this.number = number;
        this.artistName = artistName;
        this.videoId = videoId;
        this.title = title;
        this.publishedAt = publishedAt;
        this.videoType = videoType;
        this.videoSubType = videoSubType;
        this.channelName = channelName;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.channelAvatarUrl = channelAvatarUrl;
        this.thumbnailUrl = "";
    }

    /** A video of the video site's pages: the date text is the row's second line. */
    public VideoItem(String number, String videoId, String title, String channelId, String channelTitle,
                     String thumbnailUrl, String dateText) {
        this(number, "", videoId, title, dateText, "", "", channelTitle, channelId, channelTitle, "");
        this.thumbnailUrl = thumbnailUrl;
    }

    public VideoItem copy() {
        final VideoItem item = new VideoItem(number, artistName, videoId, title, publishedAt, videoType,
                videoSubType, channelName, channelId, channelTitle, channelAvatarUrl);
        item.thumbnailUrl = thumbnailUrl;
        return item;
    }

    public PlaylistEntry toPlaylistEntry() {
        return new PlaylistEntry(this);
    }

    public String getNumber() {
        return number;
    }

    /** The artist name the server files the video under. */
    public String getChannelKey() {
        return artistName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** "n. title", n counting from 1. */
    public String getNumberedTitle(int number) {
        return number + ". " + title;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getVideoSubType() {
        return videoSubType;
    }

    /** What a channel search for this video looks for. */
    public String getSearchKeyword() {
        return channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getChannelAvatarUrl() {
        return channelAvatarUrl;
    }

    public void setChannelAvatarUrl(String channelAvatarUrl) {
        this.channelAvatarUrl = channelAvatarUrl;
    }

    /** The given thumbnail, else the video site's picture of the video. */
    public String getThumbnailUrl() {
        return TextUtils.isEmpty(thumbnailUrl) ? KPOPTubeConfiguration.KT.Endpoints.thumbnailUrl(videoId) : thumbnailUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{number, artistName, videoId, title, publishedAt, videoType,
                videoSubType, channelName, channelId, channelTitle, channelAvatarUrl, thumbnailUrl});
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            final String[] f = in.createStringArray();
            final VideoItem item = new VideoItem(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]);
            item.thumbnailUrl = f[11];
            return item;
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
