package com.evlerex.android.kpoptube.model;

/** A channel made a favorite from its header: id, name and image. */
public class FavoriteItem extends ChannelItem {

    public FavoriteItem(String channelId, String channelName, String imageUrl) {
        super(channelId, channelId, channelName, imageUrl);
    }
}
