package com.evlerex.android.youtubeplayer.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.model.ChannelItem;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.youtubeplayer.ui.PlayerControlsView;

/**
 * Base of the player screens. A subclass sets its layout before calling onCreate; this then finds
 * the player view, plays the subclass's current item and passes the player's state changes and
 * resolved video URLs to the hooks below. The hooks follow the controls: they are shown while the
 * video is not playing and hidden 3 s after it starts, as the overlay does.
 */
public abstract class PlayerLauncher extends AppCompatActivity {
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private static final String CHANNEL_URL = "https://www.youtube.com/channel/";

    protected Context mContext;
    protected YouTubePlayerView playerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideControls = this::onControlsHidden;

    protected abstract PlaybackSource getCurrentPlayerItem();

    protected abstract YouTubePlayerView getPlayerView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (isFinishing()) {
            return;
        }
        playerView = getPlayerView();
        playerView.addStateListener(this::onPlayerStateChanged);
        playerView.setUrlListener(this::onUrlResolved);
        final PlaybackSource item = getCurrentPlayerItem();
        if (item != null) {
            play(item);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(hideControls);
        if (playerView != null) {
            playerView.release();
        }
        super.onDestroy();
    }

    private void play(PlaybackSource item) {
        playerView.getPlayerUIController().setTitle(item.getTitle());
        playerView.loadVideo(item.getVideoId());
    }

    /** Plays another video in this screen. */
    protected void setCurrentVideo(VideoItem video) {
        play(video);
    }

    public void onControlsShown() {
    }

    public void onControlsHidden() {
    }

    /** States: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued. */
    public void onPlayerStateChanged(int state) {
        handler.removeCallbacks(hideControls);
        if (state == 1) {
            handler.postDelayed(hideControls, 3000);
        } else {
            onControlsShown();
        }
    }

    /** A request of the embedded player for the current video, with its video_id and cver. */
    public void onUrlResolved(@NonNull String url) {
    }

    protected void togglePlayPause() {
        controls().togglePlayback();
    }

    protected void toggleFullscreen() {
        playerView.toggleFullscreen();
    }

    protected void openInYouTube() {
        controls().openInYouTube();
    }

    protected void openChannel(String channelId) {
        view(this, CHANNEL_URL + channelId);
    }

    protected void shareVideo(VideoItem video) {
        shareVideo(this, video);
    }

    /** "null" turns the captions off. */
    protected void setCaptionLanguage(String languageCode) {
        playerView.setCaptionLanguage(languageCode);
    }

    private PlayerControlsView controls() {
        return (PlayerControlsView) playerView.getPlayerUIController();
    }

    public static void shareVideo(Activity activity, VideoItem video) {
        share(activity, video.getTitle(), WATCH_URL + video.getVideoId());
    }

    public static void shareChannel(Activity activity, ChannelItem channel) {
        share(activity, channel.getTitle(), CHANNEL_URL + channel.getId());
    }

    private static void share(Activity activity, String title, String url) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void view(Context context, String url) {
        final Intent intent = AppUtils.buildViewIntent(url);
        try {
            if (intent != null) context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
