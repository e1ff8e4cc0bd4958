package com.evlerex.android.youtubeplayer.player;

/** What a player plays: a video of the video site. */
public interface PlaybackSource {
    String getVideoId();

    String getTitle();
}
