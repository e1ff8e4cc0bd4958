/*
 * Describes a channel playlist as a ChannelSource: getId gives the link the videos are read from,
 * getValue the owning channel id, getSubtitle the playlist id, and getLinkType classifies that
 * same link through the inherited parseLinkType. The instance holds no videos, so whoever opens it
 * must load them from the link. Parcel round-trips write strings, then ints, then the thumbnail
 * list, and CREATOR reads them back in that order.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist (album) of a channel. Selecting it opens its video list (PLAYLISTS), loaded from its
 * link; the owner is the channel id the list belongs to.
 */
public class ChannelItem2 extends ChannelSource {
    private final String no;
    private final String id;
    private final String title;
    private final String thumbnailUrl;
    private final int width;
    private final int height;
    private final int duration;
    private final String author;
    private final String date;
    private final String link;
    private final String owner;
    private final String channelName;
    private final String badge;
    private final List<ChannelThumb> thumbs;

    public ChannelItem2(String no, String id, String title, String thumbnailUrl, int width, int height, int duration,
                        String author, String date, String link, String owner, String channelName, String badge,
                        List<ChannelThumb> thumbs) {
        this.no = no;
        this.id = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.author = author;
        this.date = date;
        this.link = link;
        this.owner = owner;
        this.channelName = channelName;
        this.badge = badge;
        // A null thumbnail list becomes an empty one, so writeToParcel always has a list to write
        // and readers never see null.
        this.thumbs = thumbs != null ? thumbs : new ArrayList<ChannelThumb>();
    }

    /** The page the playlist's videos are read from. */
    @Override
    public String getId() {
        return link;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getValue() {
        return owner;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public String getSubtitle() {
        return id;
    }

    @Override
    public ChannelSection getSection() {
        return ChannelSection.PLAYLISTS;
    }

    @Override
    public ChannelLinkType getLinkType() {
        return parseLinkType(link);
    }

    /** Nothing is loaded yet: the list is read from the link when opened. */
    @Override
    public List<VideoItem> getItems() {
        // A new empty list on every call, so adding to it changes nothing held here.
        return new ArrayList<>();
    }

    public int getLayoutId() {
        return R.layout.fragment_albumlist_square_item_hor_without_menu;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** "n. title", n counting from 1. */
    public String getNumberedTitle(int number) {
        return number + ". " + title;
    }

    public String getDate() {
        return date;
    }

    /** The header line of the opened list: author, video count and date. */
    public String getDescription() {
        // The duration fills the middle slot; for example author "A", duration 12 and date "D"
        // become joinWithBullet(joinWithBullet("A", "12"), "D"), while a duration of 0 or less
        // passes an empty string instead.
        return InfoUtils.joinWithBullet(InfoUtils.joinWithBullet(author, duration > 0 ? Integer.toString(duration) : ""), date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three blocks in a fixed order: the ten strings in this array order, then width, height
        // and duration, then the thumbnails through ChannelThumb's own writeToParcel.
        dest.writeStringArray(new String[]{no, id, title, thumbnailUrl, author, date, link, owner, channelName, badge});
        dest.writeIntArray(new int[]{width, height, duration});
        dest.writeTypedList(thumbs);
    }

    public static final Parcelable.Creator<ChannelItem2> CREATOR = new Parcelable.Creator<ChannelItem2>() {
        @Override
        public ChannelItem2 createFromParcel(Parcel in) {
            final String[] f = in.createStringArray();
            final int[] n = in.createIntArray();
            // f[0..3] and f[4..9] sit on either side of the three ints so that the constructor
            // order matches; the typed list is read last, as it was written.
            return new ChannelItem2(f[0], f[1], f[2], f[3], n[0], n[1], n[2], f[4], f[5], f[6], f[7], f[8], f[9],
                    in.createTypedArrayList(ChannelThumb.CREATOR));
        }

        @Override
        public ChannelItem2[] newArray(int size) {
            return new ChannelItem2[size];
        }
    };
}
