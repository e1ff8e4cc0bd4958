package com.evlerex.android.kpoptube.model;

/**
 * A favorite channel: its channel id, name and image. The builder keeps the id in its title, the
 * key the favorites are indexed by.
 */
public class ChannelItem {
    private final String key;
    private final String id;
    private final String title;
    private final String thumbnailUrl;

    public ChannelItem(String key, String id, String title, String thumbnailUrl) {
        this.key = key;
        this.id = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
    }

    public ArtistBuilder toBuilder() {
        return new ArtistBuilder(key, id, title, thumbnailUrl);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** "n. title", n counting from 1. */
    public String getNumberedTitle(int number) {
        return number + ". " + title;
    }
}
