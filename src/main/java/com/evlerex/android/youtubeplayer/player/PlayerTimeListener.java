package com.evlerex.android.youtubeplayer.player;

/** Time updates of the embedded player, in seconds; the loaded fraction runs from 0 to 1. */
public interface PlayerTimeListener {
    void onCurrentTime(float seconds);

    void onDuration(float seconds);

    void onLoadedFraction(float fraction);
}
