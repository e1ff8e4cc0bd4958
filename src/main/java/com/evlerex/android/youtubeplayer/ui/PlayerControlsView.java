/*
 * Draws and drives a control overlay inflated into a YouTubePlayerView. Player callbacks for
 * state, time, duration, buffering and video id update the icons, seek bar and loading spinner;
 * user taps go to the PlaybackController or to playerView. The flags isPlaying, isReady and
 * controlsVisible link these: fading works only once a state has marked the player ready, and
 * shown controls hide 3 seconds later while playing. A drag in progress, or a pending seek target,
 * holds back incoming time updates so the bar does not jump back.
 */
package com.evlerex.android.youtubeplayer.ui;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.youtubeplayer.ui.menu.OptionsMenu;
import com.evlerex.android.youtubeplayer.ui.menu.impl.DefaultOptionsMenu;
import com.evlerex.android.youtubeplayer.utils.TimeFormatter;
import com.evlerex.android.youtubeplayer.player.PlaybackController;
import com.evlerex.android.youtubeplayer.player.PlayerEventListener;
import com.evlerex.android.youtubeplayer.player.PlayerTimeListener;
import com.evlerex.android.youtubeplayer.player.YouTubePlayerView;

public class PlayerControlsView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    PlayerControls, PlayerTimeListener, PlayerEventListener {

  @NonNull
  private final YouTubePlayerView playerView;

  @NonNull
  private final PlaybackController playbackController;

  private View panel;
  private View controlsRoot;
  private LinearLayout extraViewsContainer;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView durationView;
  private TextView liveIndicator;
  private ProgressBar progressBar;
  private ImageView menuButton;
  private ImageView playPauseButton;
  private ImageView youtubeButton;
  private ImageView fullscreenButton;
  private ImageView skipPreviousButton;
  private ImageView skipNextButton;
  private ImageView repeatButton;

  private ViewGroup controlButtonsContainer;
  private ViewGroup skipPreviousContainer;
  private ViewGroup skipNextContainer;
  private ViewGroup repeatContainer;
  private ViewGroup emptyLeftContainer;
  private ViewGroup emptyRightContainer;

  private SeekBar seekBar;

  /**
   * Set only by applyState; it decides play or pause on toggle and whether auto-hide is scheduled.
   */
  private boolean isPlaying = false;

  private boolean controlsVisible = true;

  /**
   * Becomes true on states 1, 2 and 5; states 3 and -1 clear it, and while false animateControls
   * does nothing.
   */
  private boolean isReady = false;

  private boolean fadeEnabled = true;

  private boolean controlsFadeable = true;

  private boolean showBuffer = true;

  // Whether the previous/next buttons are shown
  private boolean skipPreviousShown = false;
  private boolean skipNextShown = false;

  private boolean loopEnabled = false;

  // When true, the control buttons are shown/hidden on player state changes
  private boolean autoShowControls = true;

  // Needed to open the same video in YouTube
  private String videoId;

  @Nullable
  private View.OnClickListener menuListener;

  @Nullable
  private View.OnClickListener fullscreenListener;

  @NonNull
  private OptionsMenu optionsMenu;

  /**
   * Bound to the main looper, so the hide task runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable hideControlsTask = new Runnable() {
    @Override
    public void run() {
      animateControls(0f);
    }
  };

  public PlayerControlsView(@NonNull YouTubePlayerView playerView, @NonNull PlaybackController controller) {
    this.playerView = playerView;
    this.playbackController = controller;

    // The layout is attached as a child of playerView, so the controls overlay the player.
    View controls = View.inflate(playerView.getContext(), R.layout.custom_player_ui, playerView);

    bindViews(controls);

    optionsMenu = new DefaultOptionsMenu(playerView.getContext());
  }

  private void bindViews(View controls) {
    panel = controls.findViewById(R.id.panel);
    controlsRoot = controls.findViewById(R.id.controls_root);
    extraViewsContainer = controls.findViewById(R.id.extra_views_container);
    titleView = controls.findViewById(R.id.video_title);
    currentTimeView = controls.findViewById(R.id.video_current_time);
    durationView = controls.findViewById(R.id.video_duration);
    liveIndicator = controls.findViewById(R.id.live_video_indicator);
    progressBar = controls.findViewById(R.id.progress);
    menuButton = controls.findViewById(R.id.menu_button);
    playPauseButton = controls.findViewById(R.id.play_pause_button);
    youtubeButton = controls.findViewById(R.id.youtube_button);
    fullscreenButton = controls.findViewById(R.id.fullscreen_button);
    skipPreviousButton = controls.findViewById(R.id.skip_previous_button);
    skipNextButton = controls.findViewById(R.id.skip_next_button);
    repeatButton = controls.findViewById(R.id.repeat_button);

    controlButtonsContainer = controls.findViewById(R.id.control_buttons_container);
    skipPreviousContainer = controls.findViewById(R.id.skip_previous_button_container);
    skipNextContainer = controls.findViewById(R.id.skip_next_button_container);
    repeatContainer = controls.findViewById(R.id.repeat_button_container);
    emptyLeftContainer = controls.findViewById(R.id.empty_button_left_container);
    emptyRightContainer = controls.findViewById(R.id.empty_button_right_container);

    seekBar = controls.findViewById(R.id.seek_bar);
    seekBar.setOnSeekBarChangeListener(this);

    // The YouTube button gets its listener only in onVideoId, and the skip and repeat buttons
    // through their setters.
    panel.setOnClickListener(this);
    playPauseButton.setOnClickListener(this);
    menuButton.setOnClickListener(this);
    fullscreenButton.setOnClickListener(this);
  }

  @Override
  public void setTitle(@NonNull String value) {
    titleView.setText(value);
  }

  @Override
  public void onChannelId(@NonNull String channelId) {
  }

  @Override
  public void onPlaylistId(@NonNull String playlistId) {
  }

  @Override
  public void onThumbnailUrl(@NonNull String url) {
  }

  public void setPreviousButton(int drawableRes, View.OnClickListener listener) {
    skipPreviousButton.setImageResource(drawableRes);
    skipPreviousButton.setOnClickListener(listener);
  }

  public void setNextButton(int drawableRes, View.OnClickListener listener) {
    skipNextButton.setImageResource(drawableRes);
    skipNextButton.setOnClickListener(listener);
  }

  public void setRepeatButton(int drawableRes, View.OnClickListener listener) {
    repeatButton.setImageResource(drawableRes);
    repeatButton.setOnClickListener(listener);
  }

  public void setRepeatIcon(int drawableRes) {
    repeatButton.setImageResource(drawableRes);
  }

  // Show/hide the skip previous button.
  public void setSkipPreviousVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    skipPreviousContainer.setVisibility(visibility);
    skipPreviousShown = visible;
  }

  // Show/hide the skip next button.
  public void setSkipNextVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    skipNextContainer.setVisibility(visibility);
    skipNextShown = visible;
  }

  public void setEmptyButtonsVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    emptyLeftContainer.setVisibility(visibility);
    emptyRightContainer.setVisibility(visibility);
  }

  public void setMenuVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    menuButton.setVisibility(visibility);
  }

  public void setYoutubeButtonVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    youtubeButton.setVisibility(visibility);
  }

  @NonNull
  @Override
  public OptionsMenu getOptionsMenu() {
    return optionsMenu;
  }

  public void setFullscreenButtonVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    fullscreenButton.setVisibility(visibility);
  }

  @Override
  public void onClick(View v) {
    if (v == panel) {
      toggleControls();
    } else if (v == playPauseButton) {
      togglePlayback();
    } else if (v == fullscreenButton) {
      onFullscreenClick();
    } else if (v == menuButton) {
      onMenuClick();
    }
  }

  /**
   * The seek bar position is sent as the t fragment, e.g. id "abc" at 95 gives
   * ".../watch?v=abc#t=95". A missing handler app or a SecurityException is only logged.
   */
  public void openInYouTube() {
    if (!TextUtils.isEmpty(videoId)) {
      int currentTime = seekBar.getProgress();
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://www.youtube.com/watch?v=" + videoId + "#t=" + currentTime));

      try {
        controlsRoot.getContext().startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A custom listener replaces the default menu popup entirely.
   */
  public void onMenuClick() {
    if (menuListener == null) {
      optionsMenu.show(menuButton);
    } else {
      menuListener.onClick(menuButton);
    }
  }

  public void onFullscreenClick() {
    if (fullscreenListener == null) {
      playerView.toggleFullscreen();
    } else {
      fullscreenListener.onClick(fullscreenButton);
    }
  }

  @Override
  public void onEnterFullscreen() {
    fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_24dp);
  }

  @Override
  public void onExitFullscreen() {
    fullscreenButton.setImageResource(R.drawable.ic_fullscreen_24dp);
  }

  public void togglePlayback() {
    if (isPlaying) {
      playbackController.pause();
    } else {
      playbackController.play();
    }
  }

  public void pauseIfPlaying() {
    if (isPlaying) {
      playbackController.pause();
    }
  }

  public void loadVideo(String next) {
    playbackController.loadVideo(next);
  }

  private void updatePlayPauseIcon(boolean isPlaying) {
    int resId = isPlaying ? R.drawable.ic_pause_36dp : R.drawable.ic_play_36dp;
    playPauseButton.setImageResource(resId);
  }

  private void toggleControls() {
    animateControls(controlsVisible ? 0f : 1f);
  }

  /**
   * controlsVisible changes at once rather than after the 300 ms fade, so a quick second tap
   * reverses direction. Showing while playing schedules auto-hide; any other change cancels a
   * pending hide, so paused controls stay up. The view is made VISIBLE when a fade-in starts and
   * GONE when a fade-out ends, so hidden controls take no touches.
   */
  private void animateControls(final float alpha) {
    if (!isReady || !fadeEnabled) {
      return;
    }

    controlsVisible = alpha != 0f;
    if (alpha == 1f && isPlaying) {
      scheduleAutoHide();
    } else {
      handler.removeCallbacks(hideControlsTask);
    }

    controlsRoot.animate().alpha(alpha).setDuration(300).setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        if (alpha == 1f) {
          controlsRoot.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (alpha == 0f) {
          controlsRoot.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    }).start();
  }

  private void scheduleAutoHide() {
    handler.postDelayed(hideControlsTask, 3000);
  }

  @Override
  public void onStateChange(int state) {
    // A state change drops any pending seek target, so time updates flow again.
    seekTarget = -1;
    applyState(state);

    boolean showControls = state == 1 || state == 2 || state == 5;

    if (!showControls) {
      updatePlayPauseIcon(false);

      // This runs before state 3 or -1 clears isReady, so the controls are forced visible whenever
      // the player was ready just before.
      animateControls(1f);

      // State 3 shows the spinner, hides the buttons without freeing their space, and stops fading
      // until a ready state returns.
      if (state == 3) {
        panel.setBackgroundColor(ContextCompat.getColor(playerView.getContext(), android.R.color.transparent));
        progressBar.setVisibility(View.VISIBLE);

        if (autoShowControls) {
          controlButtonsContainer.setVisibility(View.INVISIBLE);
        }

        isReady = false;
      }

      if (state == -1) {
        isReady = false;

        progressBar.setVisibility(View.GONE);

        if (autoShowControls) {
          controlButtonsContainer.setVisibility(View.VISIBLE);
        }
      }

    } else {
      panel.setBackgroundColor(ContextCompat.getColor(playerView.getContext(), android.R.color.transparent));
      progressBar.setVisibility(View.GONE);

      if (autoShowControls) {
        controlButtonsContainer.setVisibility(View.VISIBLE);
      }

      isReady = true;

      // Only state 1 shows the pause icon and starts the 3-second auto-hide; states 2 and 5 cancel
      // it, so the controls stay up.
      updatePlayPauseIcon(state == 1);

      if (state == 1) {
        scheduleAutoHide();
      } else {
        handler.removeCallbacks(hideControlsTask);
      }
    }
  }

  private void applyState(int state) {
    // Only states 0, 1 and 2 change isPlaying; -1 clears the progress but leaves isPlaying as it
    // was.
    switch (state) {
      case -1: {
        resetProgress();
        break;
      }

      case 0: {
        isPlaying = false;
        break;
      }

      case 1: {
        isPlaying = true;
        break;
      }

      case 2: {
        isPlaying = false;
        break;
      }

      default: {
        break;
      }
    }

    updatePlayPauseIcon(!isPlaying);
  }

  /**
   * True while a finger is on the seek bar; time updates are then ignored.
   */
  private boolean seeking = false;

  // Time updates are ignored until the player reaches the position the user seeked to
  private int seekTarget = -1;

  @Override
  public void onCurrentTime(float progress) {
    if (seeking) {
      return;
    }

    // The target counts as reached when both times format to the same text; seeking to 0 never
    // waits, since only a target above 0 is checked.
    if (seekTarget > 0) {
      String oldProgress = TimeFormatter.formatTime(progress);
      String targetProgress = TimeFormatter.formatTime(seekTarget);
      if (!oldProgress.equals(targetProgress)) {
        return;
      }
    }

    seekTarget = -1;
    seekBar.setProgress((int) progress);
  }

  @Override
  public void onDuration(float value) {
    durationView.setText(TimeFormatter.formatTime(value));
    // The maximum is truncated, e.g. 212.7 gives 212.
    seekBar.setMax((int) value);
  }

  private void resetProgress() {
    seekBar.setProgress(0);
    seekBar.setMax(0);

    // Clearing the text is posted, so it runs later on the view's thread.
    durationView.post(new Runnable() {
      @Override
      public void run() {
        durationView.setText("");
      }
    });
  }

  @Override
  public void onLoadedFraction(float value) {
    if (showBuffer) {
      // The loaded fraction is scaled to the bar's maximum, e.g. 0.5 with max 212 gives 106.
      seekBar.setSecondaryProgress((int) (value * seekBar.getMax()));
    } else {
      seekBar.setSecondaryProgress(0);
    }
  }

  @Override
  public void onError(int code) {
  }

  @Override
  public void onReady() {
  }

  @Override
  public void onVideoId(@NonNull String videoId) {
    // Save the current video ID to open in Youtube call later
    this.videoId = videoId;

    // Until a video id arrives, the YouTube button has no listener and does nothing.
    youtubeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openInYouTube();
      }
    });
  }

  @Override
  public void onApiChange() {
  }

  @Override
  public void onRelease() {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Show the time of the slider position
    currentTimeView.setText(TimeFormatter.formatTime(progress));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    seeking = true;
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // While a video is playing, keep the seek position in seekTarget
    // to compare it with the next time updates.
    if (isPlaying) {
      // A seek while paused sets no target, so the next time update moves the bar immediately.
      seekTarget = seekBar.getProgress();
    }

    playbackController.seekTo(seekBar.getProgress());
    // The flag is cleared only after the seek is sent, so updates arriving during the drag never
    // overwrite the chosen position.
    seeking = false;
  }
}
