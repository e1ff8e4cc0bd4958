/*
 * Holds one related-artist channel as seven strings and maps them onto the ChannelEntry getters:
 * getId gives the page URL, getValue and getSubtitle give the channel id, and getTitle and
 * getChannelName both give the title. The object is immutable, and writeToParcel and CREATOR must
 * agree on the order of the fields.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel of a related-artists section: its number, channel id, title, page URL, thumbnail and
 * two lines of text. Selecting it opens that channel (CHANNEL, with the id as the subtitle).
 */
public class ChannelItem implements Parcelable, ChannelEntry {
    private final String no;
    private final String id;
    private final String title;
    private final String url;
    private final String thumbnailUrl;
    private final String subscribers;
    private final String videoCount;

    public ChannelItem(String no, String id, String title, String url, String thumbnailUrl, String subscribers, String videoCount) {
        this.no = no;
        this.id = id;
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.subscribers = subscribers;
        this.videoCount = videoCount;
    }

    /**
     * The entry id is the channel's page URL, not the channel id; the channel id is reached
     * through getValue and getSubtitle.
     */
    @Override
    public String getId() {
        return url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getValue() {
        return id;
    }

    @Override
    public String getChannelName() {
        return title;
    }

    /** The channel id. */
    @Override
    public String getSubtitle() {
        return id;
    }

    @Override
    public ChannelSection getSection() {
        return ChannelSection.CHANNEL;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** "n. title", n counting from 1. */
    public String getNumberedTitle(int number) {
        return number + ". " + title;
    }

    public String getSubscribers() {
        return subscribers;
    }

    public String getVideoCount() {
        return videoCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All seven fields travel as one string array in constructor order, so createFromParcel
        // can read them back by index.
        dest.writeStringArray(new String[]{no, id, title, url, thumbnailUrl, subscribers, videoCount});
    }

    public static final Creator<ChannelItem> CREATOR = new Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel in) {
            final String[] f = in.createStringArray();
            // Indices 0 to 6 follow the write order above; adding a field means extending both the
            // array and this call.
            return new ChannelItem(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };
}
