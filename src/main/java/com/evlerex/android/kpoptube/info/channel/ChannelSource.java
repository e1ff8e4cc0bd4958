/*
 * Base for parcelable channel entries that supply their own videos and link type, with helpers
 * that classify a link and derive a videos URL.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcelable;

import com.evlerex.android.kpoptube.model.VideoItem;

import java.util.List;

public abstract class ChannelSource implements Parcelable, ChannelEntry {

    public enum ChannelLinkType {
        ID,
        URL,
        FEED
    }

    public abstract List<VideoItem> getItems();
    public abstract ChannelLinkType getLinkType();

    protected static ChannelLinkType parseLinkType(String link) {
        // "/playlist?list=" is checked first, so it gives ID; "/feed?" gives FEED; anything else
        // gives URL.
        return link.contains("/playlist?list=") ? ChannelLinkType.ID
                : (link.contains("/feed?") ? ChannelLinkType.FEED
                : ChannelLinkType.URL);
    }

    protected static String buildVideosUrl(String link) {
        String url = link;
        // "c/feed?x" becomes "c/videos", and "c" becomes "c/videos".
        int index = url.indexOf("/feed?");
        if (index != -1) {
            url = url.substring(0, index);
        }
        url += "/videos";
        return url;
    }
}
