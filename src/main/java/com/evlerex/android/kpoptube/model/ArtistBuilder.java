/*
 * Turns a fixed key and the current title, subtitle and image URL into a ChannelItem each time
 * build() is called.
 */
package com.evlerex.android.kpoptube.model;

/**
 * Collects display fields and turns them into a ChannelItem. Title, subtitle and image URL can be
 * changed before building.
 */
public class ArtistBuilder {

    private String key;
    private String title;
    private String subtitle;
    private String imageUrl;
    private String extra1;
    private String extra2;
    private String extra3;
    private String extra4;
    private String extra5;
    private String extra6;

    /**
     * The key can only be set here, and the six extra fields start as empty strings.
     */
    public ArtistBuilder(String key, String title, String subtitle, String imageUrl) {
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.extra1 = "";
        this.extra2 = "";
        this.extra3 = "";
        this.extra4 = "";
        this.extra5 = "";
        this.extra6 = "";
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * Setters called after build() do not change items already built, because the values are
     * passed in at creation.
     */
    public ChannelItem build() {
        return new ChannelItem(this.key, this.title, this.subtitle, this.imageUrl);
    }
}
