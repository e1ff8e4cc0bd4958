/*
 * Builds four shared option sets once; THUMBNAIL, AVATAR and BANNER each copy DEFAULT's caching
 * and bitmap settings through cloneFrom and change one thing.
 */
package com.evlerex.android.kpoptube.lib;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/** Image loader display options by kind of image. */
public final class ImageOptions {

    public static final DisplayImageOptions DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    public static final DisplayImageOptions THUMBNAIL = new DisplayImageOptions.Builder()
            .cloneFrom(DEFAULT).resetViewBeforeLoading(true).build();

    public static final DisplayImageOptions AVATAR = new DisplayImageOptions.Builder()
            .cloneFrom(DEFAULT).displayer(new RoundedBitmapDisplayer(1000)).build();

    /**
     * Switches back to ARGB_8888 for full colour and alpha.
     */
    public static final DisplayImageOptions BANNER = new DisplayImageOptions.Builder()
            .cloneFrom(DEFAULT).bitmapConfig(Bitmap.Config.ARGB_8888).build();
}
