/*
 * Runs the floating player as a started service: onStartCommand reads the list and position from
 * the ActivityStarter bundle, opens the overlay window on the first start only, goes into the
 * foreground with the current video's notification and plays it; the player's end state then moves
 * index on and plays the next. The static running reference lets the static helpers reach the live
 * instance.
 */
package com.evlerex.android.kpoptube.window;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationManagerCompat;

import com.evlerex.android.kpoptube.PlaylistPrefs;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.model.PlaylistEntry;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.youtubeplayer.player.YouTubePlayerView;
import com.evlerex.android.youtubeplayer.ui.PlayerControlsView;

import java.util.ArrayList;
import java.util.List;

import overlay.window.core.ActivityStarter;

/**
 * The floating player: a player window over other apps, playing a list ("atp", the list's title
 * resource) from a position ("aidx", or the video "avd" when the list does not hold it there) and
 * going on with the next video at the end of each, with its notification.
 */
public class YouTubeWindow extends Service {
    /**
     * Set once a start has a video to play and cleared in onDestroy; show, isShowing and
     * closeAllWindows check it and ignore their context for this.
     */
    private static YouTubeWindow running;

    private int id;
    private WindowManager windowManager;
    private YouTubePlayerView playerView;
    private WindowNotifier notifier;
    private final List<VideoItem> videos = new ArrayList<>();
    private int index;

    public static void start(Context context, Bundle bundle) {
        ActivityStarter.start(context, YouTubeWindow.class, 0, bundle);
    }

    /** Shows the window again if one is open. */
    public static void show(Context context) {
        if (running != null) {
            running.playerView.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isShowing(Context context) {
        return running != null && running.playerView.getVisibility() == View.VISIBLE;
    }

    public static void closeAllWindows(Context context) {
        if (running != null) {
            context.stopService(new Intent(context, YouTubeWindow.class));
        }
    }

    /**
     * startForeground does not accept 0 as an id, so the start id is shifted by one: the default
     * id 0 gives 1.
     */
    public int getNotificationId() {
        return id + 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle data = intent != null ? intent.getBundleExtra(ActivityStarter.EXTRA_DATA) : null;
        // A null intent or one without the data bundle leaves nothing to play.
        if (data == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        id = intent.getIntExtra(ActivityStarter.EXTRA_ID, 0);
        final VideoItem video = data.getParcelable("avd");
        index = data.getInt("aidx", 0);
        videos.clear();
        for (PlaylistEntry entry : PlaylistPrefs.typeForTitle(data.getInt("atp", R.string.favorites)).getVideos()) {
            videos.add(entry.getVideo());
        }
        // The given video wins when the list does not hold it at index: with 3 videos and index 5,
        // or index 1 holding another id, the list becomes that one video at index 0.
        if (video != null && (index >= videos.size() || !videos.get(index).getVideoId().equals(video.getVideoId()))) {
            videos.clear();
            videos.add(video);
            index = 0;
        }
        // Stopping here keeps openWindow and play from ever seeing an empty list, which the modulo
        // in the end-state listener also relies on.
        if (videos.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A later start reuses the window and its listener; the listener reads the fields, so it
        // follows the new list and index.
        if (playerView == null) {
            openWindow();
        }
        running = this;
        startForeground(getNotificationId(), notifier.buildNotification(videos.get(index)));
        play();
        return START_NOT_STICKY;
    }

    private void openWindow() {
        notifier = new WindowNotifier(this, NotificationManagerCompat.from(this));
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        playerView = new YouTubePlayerView(new ContextThemeWrapper(this, R.style.AppTheme));
        // The window goes on through its list by itself and gives the overlay no previous or next.
        final PlayerControlsView controls = (PlayerControlsView) playerView.getPlayerUIController();
        controls.setSkipPreviousVisible(false);
        controls.setSkipNextVisible(false);
        playerView.addStateListener(state -> {
            if (state == 0) {
                // State 0 is ended; the index wraps, so after the last of 4 videos (index 3)
                // playback goes back to index 0.
                index = (index + 1) % videos.size();
                play();
            }
        });
        // 320 dp in pixels for the screen's density, with a 16:9 height: at density 2 this is 640
        // by 360.
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        // Android O and later only allow TYPE_APPLICATION_OVERLAY for windows over other apps,
        // older versions use TYPE_PHONE; FLAG_NOT_FOCUSABLE lets key input go to the app beneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, width * 9 / 16,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(playerView, params);
    }

    private void play() {
        final VideoItem video = videos.get(index);
        playerView.getPlayerUIController().setTitle(video.getTitle());
        playerView.loadVideo(video.getVideoId());
        notifier.showNotification(video);
    }

    @Override
    public void onDestroy() {
        // playerView is null when every start stopped before openWindow, so there is then no
        // window to remove.
        if (playerView != null) {
            windowManager.removeView(playerView);
            playerView.release();
        }
        running = null;
        super.onDestroy();
    }
}
