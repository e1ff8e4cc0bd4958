package com.evlerex.android.youtubeplayer.player;

/**
 * Events of the embedded player. States: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering,
 * 5 cued.
 */
public interface PlayerEventListener {
    void onReady();

    void onStateChange(int state);

    void onError(int code);

    void onVideoId(String videoId);

    void onChannelId(String channelId);

    void onPlaylistId(String playlistId);

    void onThumbnailUrl(String url);

    void onApiChange();

    void onRelease();

    void onEnterFullscreen();

    void onExitFullscreen();
}
