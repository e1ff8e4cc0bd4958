/*
 * Holds one shared playlist for list rows and for Parcel transfer. Title, description and index
 * can change in place, and the other fields are fixed at construction. writeToParcel and CREATOR
 * share one layout: nine strings, then index, then songCount.
 */
package com.evlerex.android.kpoptube.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shared playlist of the server's list: its server number and row index, its name (the server's
 * id of the playlist), title, description, file URL, owner, song count, date, thumbnail and the
 * file name it is saved under.
 */
public class PlaylistItem implements Parcelable {
    private final String number;
    /**
     * The row's position in the shown list; it is not final, so decrementIndex can shift it, for
     * example from 3 to 2.
     */
    private int index;
    private final String name;
    private String title;
    private String description;
    private final String url;
    private final String owner;
    private final int songCount;
    private final String date;
    private final String thumbnailUrl;
    private final String fileName;

    public PlaylistItem(String number, int index, String name, String title, String description, String url,
                        String owner, int songCount, String date, String thumbnailUrl, String fileName) {
        this.number = number;
        this.index = index;
        this.name = name;
        this.title = title;
        this.description = description;
        this.url = url;
        this.owner = owner;
        this.songCount = songCount;
        this.date = date;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
    }

    public String getName() { return name; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getUrl() { return url; }
    public String getOwner() { return owner; }
    public int getSongCount() { return songCount; }
    public String getDate() { return date; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getFileName() { return fileName; }

    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }

    /** The row moved up by one after a row above it was removed. */
    public void decrementIndex() { index--; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two ints stay out of the array: number here is the server's string, and index is the
        // int written just after.
        dest.writeStringArray(new String[]{number, name, title, description, url, owner, date, thumbnailUrl, fileName});
        dest.writeInt(index);
        dest.writeInt(songCount);
    }

    public static final Creator<PlaylistItem> CREATOR = new Creator<PlaylistItem>() {
        @Override
        public PlaylistItem createFromParcel(Parcel in) {
            final String[] f = in.createStringArray();
            // Read into a local first because the ints must come off the Parcel in the order
            // written, index then songCount; the second readInt inside the argument list runs
            // after this one, since Java evaluates arguments left to right.
            final int index = in.readInt();
            // f[0] is number, f[1] to f[5] are name through owner, and f[6] to f[8] are date,
            // thumbnailUrl and fileName, matching the write array.
            return new PlaylistItem(f[0], index, f[1], f[2], f[3], f[4], f[5], in.readInt(), f[6], f[7], f[8]);
        }

        @Override
        public PlaylistItem[] newArray(int size) {
            return new PlaylistItem[size];
        }
    };
}
