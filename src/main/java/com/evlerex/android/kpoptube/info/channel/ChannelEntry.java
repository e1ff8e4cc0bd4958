/*
 * Defines an entry in a channel list as five string accessors plus the ChannelSection it belongs
 * to, which callers compare against, for example PLAYLISTS.
 */
package com.evlerex.android.kpoptube.info.channel;

interface ChannelEntry {
    String getId();
    String getTitle();
    String getValue();
    String getChannelName();
    String getSubtitle();

    ChannelSection getSection();

    public static enum ChannelSection {
        NONE,
        HEADER,
        METADATA,
        TOP_VIDEOS,
        TOP_VIDEOS_EX,
        ALBLUMS,
        ALBLUMS_EX,
        RELATED_ARTISTS,
        RELATED_ARTISTS_EX,
        PLAYLISTS,
        CHANNEL
    }
}
