package com.evlerex.android.youtubeplayer.player;

/** Commands to the embedded player; times are in seconds. */
public interface PlaybackController {
    void play();

    void pause();

    void loadVideo(String videoId);

    void seekTo(float seconds);
}
