/*
 * Carries one thumbnail picture of a playlist as four immutable strings, width and height
 * included, so no number parsing happens here. It is parcelled inside ChannelItem2's thumbnail
 * list, writing and reading its fields as a single string array.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;

/** One picture of a playlist's thumbnail set: its index, URL and size. */
public class ChannelThumb implements Parcelable {
    private final String index;
    private final String url;
    private final String width;
    private final String height;

    public ChannelThumb(String index, String url, String width, String height) {
        this.index = index;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order index, url, width, height must match f[0] to f[3] in createFromParcel.
        dest.writeStringArray(new String[]{index, url, width, height});
    }

    public static final Creator<ChannelThumb> CREATOR = new Creator<ChannelThumb>() {
        @Override
        public ChannelThumb createFromParcel(Parcel in) {
            final String[] f = in.createStringArray();
            return new ChannelThumb(f[0], f[1], f[2], f[3]);
        }

        @Override
        public ChannelThumb[] newArray(int size) {
            return new ChannelThumb[size];
        }
    };
}
