/*
 * Plays the videos of one stored playlist in an embedded YouTube player and lists the playlist
 * below it. start() puts the playlist type, start index and video into an intent. onCreate reads
 * them from saved state or from that intent, picks the backing store, wires the views and posts a
 * delayed PlaylistLoadTask, which fills PlaylistAdapter from the store off the UI thread. Taps,
 * the previous/next controls and playback end move currentIndex and currentVideo through
 * selectVideo. The VideoInfo callbacks then fill the counts and description and write a changed
 * date, channel title or avatar URL back into the same store.
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.info.video.CaptionTracks;
import com.evlerex.android.kpoptube.info.video.VideoInfo;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.model.PlaylistEntry;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.window.YouTubeWindow;
import com.evlerex.android.youtubeplayer.ui.PlayerControlsView;
import com.evlerex.android.youtubeplayer.player.PlaybackSource;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.evlerex.android.youtubeplayer.player.YouTubePlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as the player launcher, the click listener for every button, the swipe-refresh
 * listener and the video-info callback, so all of them share the same currentVideo and
 * currentIndex fields.
 */
public class PlaylistPlayerActivity extends PlayerLauncher
        implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        VideoInfo.Callback {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //PlayerActivity

    @Override
    protected PlaybackSource getCurrentPlayerItem() {
        // Returns whatever selectVideo or onCreate last assigned, so the parent always sees the
        // entry the list currently has selected.
        return currentVideo;
    }

    @Override
    protected YouTubePlayerView getPlayerView() {
        // Looks the view up on every call rather than caching it, so the result depends on
        // setContentView having already run.
        return findViewById(R.id.youtube_player_view);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //PlaylistPlayerActivity

    public static void start(final Context context, final int playlist, final int index, final VideoItem current) {
        // The keys written here are the same ones that onCreate and onSaveInstanceState use, so a
        // freshly started screen and a recreated one read their state the same way.
        final Intent intent = new Intent(context, PlaylistPlayerActivity.class);
        intent.putExtra("atp", playlist);
        intent.putExtra("aidx", index);
        intent.putExtra("avd", current);
        // If no activity matches, the failure is only logged and the caller gets no signal that
        // nothing opened.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * There are three ways in: saved state, a launching intent, or neither. Any path that yields
     * no video calls finish(), and the isFinishing check further down then stops setup before any
     * view is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Restore saved instance status
        if (savedInstanceState != null) {
            // On recreation, the configuration stored by onSaveInstanceState is put back before
            // the per-screen fields are read.
            AppConfiguration.restoreState(savedInstanceState, KPOPTubeConfiguration.INSTANCE);
            AppPrefs.INSTANCE.copyPrefs(this, false);
            PlaylistType.saveAll(this, false);

            // A missing key falls back to R.string.favorites. The playlist type is a string
            // resource id, not an index.
            playlistType = savedInstanceState.getInt
                    ("atp", R.string.favorites);
            currentIndex = savedInstanceState.getInt
                    ("aidx", 0);
            currentVideo = savedInstanceState.getParcelable
                    ("avd");
            // finish() only marks the activity as finishing. Execution continues to the
            // isFinishing check below.
            if (currentVideo == null) {
                finish();
            }
        } else {
            //Start with an intent
            final Intent intent = getIntent();
            if (intent != null) {
                playlistType = intent.getIntExtra
                        ("atp", R.string.favorites);
                currentIndex = intent.getIntExtra
                        ("aidx", 0);
                currentVideo = intent.getParcelableExtra
                        ("avd");
                if (currentVideo == null) {
                    finish();
                }
            } else {
                finish();
            }
        }

        if (isFinishing()) {
            // Without a video there is nothing to play, so the screen only closes.
            super.onCreate(savedInstanceState);
            return;
        }

        // Maps the resource id to the store object. load, getVideos, count and saveToDisk are all
        // later called on this object, so it must be set before the load task or any info update
        // runs.
        this.playlistStore = PlaylistPrefs.typeForTitle(this.playlistType);

        setContentView(R.layout.activity_playlistplayer);

        // The layout is set before super.onCreate because getPlayerView() finds the player view by
        // id in it, and playerView is read from the parent class right after.
        super.onCreate(savedInstanceState);

        // Must be set before updateRepeatButton runs a few lines down and before any play/pause
        // icon update, because both pick the large drawables from this flag.
        largeIcons = true;
        // The onResume that follows onCreate would otherwise start a second load alongside the
        // delayed one posted at the end of this method.
        skipFirstResume = true;

        //Video info views
        videoInfoContainer = findViewById(R.id.video_info_container);
        // Tapping the info block expands or collapses the description, but only once video info
        // has loaded (see onClick).
        videoInfoContainer.setOnClickListener(this);
        subscriberCountText = findViewById(R.id.channel_subscriber_count_tv);
        viewCountText = findViewById(R.id.video_view_count_tv);
        likeCountText = findViewById(R.id.video_like_count_tv);
        dislikeCountText = findViewById(R.id.video_dislike_count_tv);
        shortDescriptionContainer = findViewById(R.id.video_short_description_container);
        shortDescriptionText = findViewById(R.id.video_short_description_tv);
        menuDownIcon = findViewById(R.id.video_menu_down_iv);

        //Title and avatar
        titleText = findViewById(R.id.video_title_tv);
        publishedAtText = findViewById(R.id.video_published_at_tv);
        channelAvatar = findViewById(R.id.channel_avatar);
        channelTitleText = findViewById(R.id.channel_title_tv);
        channelSearchButton = findViewById(R.id.channel_search_bt);
        channelSearchButton.setOnClickListener(this);
        channelGuideButton = findViewById(R.id.channel_guide_bt);
        channelGuideButton.setOnClickListener(this);
        channelYoutubeButton = findViewById(R.id.channel_youtube_bt);
        channelYoutubeButton.setOnClickListener(this);

        //Media buttons
        skipPreviousButton = findViewById(R.id.skip_previous_bt);
        skipPreviousButton.setOnClickListener(this);
        playPauseButton = findViewById(R.id.play_pause_bt);
        playPauseButton.setOnClickListener(this);
        skipNextButton = findViewById(R.id.skip_next_bt);
        skipNextButton.setOnClickListener(this);
        repeatButton = findViewById(R.id.repeat_bt);
        repeatButton.setOnClickListener(this);
        // This runs after super.onCreate because it calls playerView.getPlayerUIController(), and
        // playerView is set by the parent.
        updateRepeatButton();
        fullscreenButton = findViewById(R.id.fullscreen_bt);
        fullscreenButton.setOnClickListener(this);
        closedCaptionButton = findViewById(R.id.closed_caption_bt);
        closedCaptionButton.setOnClickListener(this);
        closedCaptionIndicator = findViewById(R.id.closed_caption_indicator);

        //Share and YouTube buttons
        shareButton = findViewById(R.id.share_bt);
        shareButton.setOnClickListener(this);
        youtubeButton = findViewById(R.id.youtube_bt);
        youtubeButton.setOnClickListener(this);

        //Update the title and info
        bindVideoInfo();

        //Swipe refresh for reload
        swipeRefresh = findViewById(R.id.swipe_refresh);
        // Only this view is null-checked, so setup goes on without a swipe_refresh view;
        // onPostExecute checks it the same way before ending the refresh animation.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        progressBar = findViewById(R.id.indicator);
        errorText = findViewById(R.id.error_text);

        //Add custom previous/next controls to YouTube player controls
        PlayerControlsView playerUIController = (PlayerControlsView)
                playerView.getPlayerUIController();
        // The player's own control bar gets previous/next buttons that call the same
        // playPrevious/playNext as the buttons below the player, so both sets move currentIndex
        // identically.
        playerUIController.setPreviousButton(R.drawable.ic_skip_previous_36dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playPrevious();
                    }
                });
        playerUIController.setNextButton(R.drawable.ic_skip_next_36dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playNext();
                    }
                });

        final LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // A click and a long click both select the row and request a scroll. The scroll only
        // happens if the description was expanded.
        recyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(
                mContext,
                recyclerView,
                new ItemTouchSupport.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        //Click
                        selectVideo(position, true);
                    }
                    @Override
                    public void onItemLongClick(View view, int position) {
                        //long Click
                        selectVideo(position, true);
                    }
                }
        ));
        adapter = new PlaylistAdapter();
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, the NestedScrollView moves the list and the info above it as
        // one column. scrollToItem relies on this because it computes offsets inside that scroll
        // view.
        recyclerView.setNestedScrollingEnabled(false);

        scrollView = findViewById(R.id.nestedScrollView);
        fabTop = findViewById(R.id.fab_top);
        fabTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        fabCurrent = findViewById(R.id.fab_current);
        fabCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToCurrent();
            }
        });
        fabBottom = findViewById(R.id.fab_bottom);
        fabBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        //Load playlist
        try {
            // Posting on a Handler lets the first layout pass finish before loading. false means
            // doInBackground skips playlistStore.load and reads only the entries already held in
            // memory.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPlaylist(false);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three scroll buttons follow the player controls, appearing and hiding together with
     * them.
     */
    private void setFabsVisible(boolean visible) {
        if (visible) {
            fabTop.show();
            fabCurrent.show();
            fabBottom.show();
        } else {
            fabTop.hide();
            fabCurrent.hide();
            fabBottom.hide();
        }
    }

    @Override
    public void onControlsHidden() {
        super.onControlsHidden();
        setFabsVisible(false);
    }

    @Override
    public void onControlsShown() {
        super.onControlsShown();
        setFabsVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any floating YouTubeWindow is closed each time this screen comes to the front, including
        // the first time.
        YouTubeWindow.closeAllWindows(mContext);

        //Do not reload on first resume
        if (skipFirstResume) {
            skipFirstResume = false;
        } else {
            //Load playlist on background
            loadPlaylist(true);
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a load that
        // finishes after destruction does not update the views.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Resets the info views to their defaults for currentVideo. videoInfo is cleared and the
     * description collapsed until onLoaded reports new info. The caption button stays disabled
     * until then.
     */
    private void bindVideoInfo() {
        //Title and date
        titleText.setText(currentVideo.getTitle());
        publishedAtText.setText(currentVideo.getPublishedAt());

        //Channel avatar and name
        final String avatar = currentVideo.getChannelAvatarUrl();
        ImageLoader.getInstance().displayImage(avatar, channelAvatar, ImageOptions.AVATAR);
        channelTitleText.setText(currentVideo.getChannelTitle());

        videoInfo = null;
        descriptionExpanded = false;

        shortDescriptionContainer.setVisibility(View.GONE);
        viewCountText.setText(R.string.videoinfo_default_view_count);
        subscriberCountText.setText(R.string.videoinfo_default_subscriber_count);
        likeCountText.setText(R.string.videoinfo_default_like_count);
        dislikeCountText.setText(R.string.videoinfo_default_dislike_count);
        shortDescriptionText.setText("");
        menuDownIcon.setImageResource(R.drawable.ic_menu_down);

        closedCaptionButton.setEnabled(false);

        setCaptionIndicator(0);
    }

    /**
     * getItem returns null for any position outside the list, so an out-of-range position leaves
     * currentVideo, currentIndex and the player untouched.
     */
    private void selectVideo(final int position, final boolean scroll) {
        final VideoItem video = adapter.getItem(position);
        if (video != null) {
            currentVideo = video;
            currentIndex = position;

            setCurrentVideo(currentVideo);

            // The flag is copied before bindVideoInfo resets it to false. This is why the scroll
            // only happens when the description was open before the switch.
            final boolean expanded = descriptionExpanded;
            bindVideoInfo();

            //Scroll to the current video
            if (scroll && expanded) {
                scrollToCurrent();
            }
        }
    }

    /**
     * Wraps from the first item to the last. For example, with 5 items index 0 becomes -1 and then
     * 4. With an empty list, currentIndex ends at -1 and selectVideo finds no item.
     */
    private void playPrevious() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = adapter.getItemCount() - 1;
        }
        selectVideo(currentIndex, false);
    }

    /**
     * Wraps from the last item to the first. For example, with 5 items index 4 becomes 5 and then
     * 0. An empty list gives index 0, which selectVideo also finds empty.
     */
    private void playNext() {
        currentIndex++;
        if (currentIndex >= adapter.getItemCount()) {
            currentIndex = 0;
        }
        selectVideo(currentIndex, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate restores. currentVideo is stored whole, so a
        // recreated screen can play before the list reloads.
        AppConfiguration.saveState(outState, KPOPTubeConfiguration.INSTANCE);
        outState.putInt("atp", playlistType);
        outState.putInt("aidx", currentIndex);
        outState.putParcelable("avd", currentVideo);
    }

    @Override
    public void onRefresh() {
        //Load playlist on background
        loadPlaylist(true);
    }

    /**
     * Each call starts a new task and replaces loadTask. A task that is still running keeps going,
     * and onDestroy cancels only the one held in the field.
     */
    private void loadPlaylist(final boolean force) {
        loadTask = new PlaylistLoadTask();
        loadTask.execute(force);
    }

    /**
     * The channel, share and caption actions all read currentVideo at click time, so they follow
     * whichever entry is selected now.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.channel_guide_bt: {
                ChannelTopicActivity.start(mContext, currentVideo.getChannelId(), currentVideo.getChannelTitle());
                break;
            }
            case R.id.channel_search_bt: {
                SearchVideoActivity.startWithQuery(mContext, currentVideo.getSearchKeyword(), currentVideo.getChannelId());
                break;
            }
            case R.id.channel_youtube_bt: {
                openChannel(currentVideo.getChannelId());
                break;
            }
            case R.id.closed_caption_bt: {
                showCaptionDialog();
                break;
            }
            case R.id.fullscreen_bt: {
                toggleFullscreen();
                break;
            }
            case R.id.play_pause_bt: {
                togglePlayPause();
                break;
            }
            case R.id.repeat_bt: {
                toggleRepeatMode();
                break;
            }
            case R.id.share_bt: {
                shareVideo(currentVideo);
                break;
            }
            case R.id.skip_next_bt: {
                playNext();
                break;
            }
            case R.id.skip_previous_bt: {
                playPrevious();
                break;
            }
            // Does nothing until onLoaded has set videoInfo. The refresh afterwards passes false
            // twice because only the count texts depend on the expanded state.
            case R.id.video_info_container: {
                if (videoInfo != null) {
                    if (descriptionExpanded) {
                        shortDescriptionContainer.setVisibility(View.GONE);
                        menuDownIcon.setImageResource(R.drawable.ic_menu_down);
                    } else {
                        shortDescriptionContainer.setVisibility(View.VISIBLE);
                        menuDownIcon.setImageResource(R.drawable.ic_menu_up);
                    }
                    descriptionExpanded = !descriptionExpanded;
                    updateVideoInfoViews(false, false);
                }
                break;
            }
            case R.id.youtube_bt: {
                openInYouTube();
                break;
            }
        }
    }

    /**
     * A positive index shows the indicator. Zero or below sets it INVISIBLE, so it keeps its space
     * in the layout.
     */
    private void setCaptionIndicator(final int track) {
        if (track > 0) {
            closedCaptionIndicator.setVisibility(View.VISIBLE);
        } else {
            closedCaptionIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private boolean hasCaptions() {
        return videoInfo != null && videoInfo.hasCaptions();
    }

    /**
     * Does nothing while videoInfo is null or has no captions. The caption button is also disabled
     * in that case until onLoaded enables it.
     */
    private void showCaptionDialog() {
        if (hasCaptions()) {
            final CaptionTracks captions = videoInfo.getCaptions();
            final String[] names = captions.getNames();
            final int selected = captions.getIndex();
            // Uses a one-element array so the item listener can record the tap from inside the
            // anonymous class. -1 means no row was tapped, so pressing OK without tapping changes
            // nothing.
            final int[] selection = { -1 };
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.closed_caption);
            builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selection[0] = which;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (selection[0] != -1 && selected != selection[0]) {
                        captions.setIndex(selection[0]);
                        //Set the selected caption track
                        final CaptionTracks.CaptionTrack track = captions.getTrack(selection[0]);
                        if (track != null) {
                            final String language = track.getLanguageCode();
                            track.getName();
                            track.getKind();
                            track.getVssId();
                            setCaptionLanguage(language);
                            //Show an indicator if a track is selected
                            setCaptionIndicator(selection[0]);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Reads the saved repeat mode, sets the matching icon on both the screen button and the
     * player's control bar, and registers the control bar's click handler. The OFF case keeps the
     * default control icon and changes only the screen icon.
     */
    private void updateRepeatButton() {
        final RepeatMode repeat = RepeatMode.getRepeatPlaylist(mContext);
        int controlIcon = R.drawable.ic_repeat_off_36dp;
        int repeatIcon = R.drawable.ic_repeat_off;
        switch (repeat) {
            case ONCE: {
                controlIcon = R.drawable.ic_repeat_once_36dp;
                repeatIcon = largeIcons ? R.drawable.ic_repeat_once_large : R.drawable.ic_repeat_once;
                break;
            }
            case ALL: {
                controlIcon = R.drawable.ic_repeat_all_36dp;
                repeatIcon = largeIcons ? R.drawable.ic_repeat_all_large : R.drawable.ic_repeat_all;
                break;
            }
            case OFF: {
                repeatIcon = largeIcons ? R.drawable.ic_repeat_off_large : R.drawable.ic_repeat_off;
                break;
            }
        }
        repeatButton.setImageResource(repeatIcon);
        ((PlayerControlsView) playerView.getPlayerUIController()).
                setRepeatButton(controlIcon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleRepeatMode();
                    }
                });
    }

    /**
     * Cycles the saved mode OFF → ONCE → ALL → OFF and stores it. Only the control bar's icon is
     * updated here, because its click handler was already registered in updateRepeatButton.
     */
    private void toggleRepeatMode() {
        final RepeatMode repeat = RepeatMode.getRepeatPlaylist(mContext);
        RepeatMode newRepeat = RepeatMode.OFF;
        int controlIcon = R.drawable.ic_repeat_off_36dp;
        int repeatIcon = R.drawable.ic_repeat_off;
        switch (repeat) {
            case OFF: {
                newRepeat = RepeatMode.ONCE;
                repeatIcon = largeIcons ? R.drawable.ic_repeat_once_large : R.drawable.ic_repeat_once;
                controlIcon = R.drawable.ic_repeat_once_36dp;
                break;
            }
            case ONCE: {
                newRepeat = RepeatMode.ALL;
                repeatIcon = largeIcons ? R.drawable.ic_repeat_all_large : R.drawable.ic_repeat_all;
                controlIcon = R.drawable.ic_repeat_all_36dp;
                break;
            }
            case ALL: {
                newRepeat = RepeatMode.OFF;
                repeatIcon = largeIcons ? R.drawable.ic_repeat_off_large : R.drawable.ic_repeat_off;
                break;
            }
        }
        RepeatMode.setRepeatPlaylist(mContext, newRepeat);
        repeatButton.setImageResource(repeatIcon);
        ((PlayerControlsView) playerView.getPlayerUIController()).setRepeatIcon(controlIcon);
    }

    @Override
    public void onPlayerStateChanged(final int playbackState) {
        super.onPlayerStateChanged(playbackState);
        // State 1 shows the pause icon; every other state shows the play icon.
        final boolean playing = playbackState == 1;
        updatePlayPauseIcon(playing);
        //Repeat the current video or play the next one when playback ends
        if (playbackState == 0) {
            final RepeatMode repeat = RepeatMode.getRepeatPlaylist(mContext);
            // ONCE replays the current video after 200 ms through togglePlayPause. ALL calls
            // playNext, which wraps to index 0 at the end, so the list loops. OFF does nothing, so
            // playback stops.
            if (repeat == RepeatMode.ONCE) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        togglePlayPause();
                    }
                }, 200);
            } else if (repeat == RepeatMode.ALL) {
                playNext();
            }
        }
    }

    private void updatePlayPauseIcon(boolean playing) {
        final int playPauseIcon = playing
                ? (largeIcons ? R.drawable.ic_pause_large : R.drawable.ic_pause)
                : (largeIcons ? R.drawable.ic_play_large : R.drawable.ic_play);
        playPauseButton.setImageResource(playPauseIcon);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //VideoInfo.Callback

    @Override
    public void onUrlResolved(@NonNull String encodedVideoInfo) {
        // The resolved string is parsed as a URL query. getValue returns null for a missing key,
        // and the equals test then fails.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(encodedVideoInfo);
        String id = sanitizer.getValue("video_id");
        String version = sanitizer.getValue("cver");
        final String videoId = currentVideo.getVideoId();
        // A result for a video the user has already switched away from is dropped. Only a match
        // starts the info fetch, with this activity passed as the callback that receives onLoaded.
        if (videoId.equals(id)) {
            //Fetch video info of the video ID
            VideoInfo.fetchVideoInfo(mContext, videoId, version, this, false);
            InfoUtils.saveVisitorDateIfPresent(mContext, version);
        }
    }

    @Override
    public void onLoaded(VideoInfo videoInfo) {
        // This is the only place that enables the caption button; bindVideoInfo disables it again
        // for each new video.
        this.videoInfo = videoInfo;

        //Update the video info views
        updateVideoInfoViews(true, true);

        //Set the captions button state
        if (hasCaptions()) {
            closedCaptionButton.setEnabled(true);
        }
    }

    /**
     * updateDate gates the avatar refresh, and updateDetails gates the like, dislike and
     * description texts. onLoaded passes true for both, while the description toggle passes false
     * for both.
     */
    private void updateVideoInfoViews(boolean updateDate, boolean updateDetails) {
        if (videoInfo != null) {
            final String channelTitle = videoInfo.getChannelTitle();
            final String channelAvatarUrl = videoInfo.getChannelAvatarUrl();
            final String viewCount = videoInfo.getViewCount();
            final String viewCountFallback = videoInfo.getShortViewCount();
            final String subscriberCount = videoInfo.getSubscriberCount();
            final String subscriberCountFallback = videoInfo.getShortSubscriberCount();
            videoInfo.getDuration();
            final String likeCount = videoInfo.getLikeCount();
            videoInfo.getRating();
            final String dislikeCount = videoInfo.getDislikeCount();
            final String shortDescription = videoInfo.getShortDescription();
            final String date = videoInfo.getPublishDate();

            boolean playlistDirty = false;

            //Update video date
            if (TextUtils.isEmpty(currentVideo.getPublishedAt())
                    && !TextUtils.isEmpty(date)) {
                //Update and save video date
                final String videoDate = AppUtils.convertDateToUnix(date);
                this.currentVideo.setPublishedAt(videoDate);
                publishedAtText.setText(this.currentVideo.getPublishedAt());
                playlistDirty = true;
            }

            //Update the channel from infoVideo
            if (!TextUtils.isEmpty(channelTitle)
                    && !channelTitle.equals(currentVideo.getChannelTitle())) {
                //Update the channel title
                currentVideo.setChannelTitle(channelTitle);
                //Update and save video channel
                channelTitleText.setText(channelTitle);
                playlistDirty = true;
            }

            //Update view count and subscriber count
            if (descriptionExpanded) {
                if (!TextUtils.isEmpty(subscriberCount)) {
                    subscriberCountText.setText(
                            getString(R.string.videoinfo_subscriber_count, subscriberCount)
                    );
                } else if (!TextUtils.isEmpty(subscriberCountFallback)) {
                    subscriberCountText.setText(
                            getString(R.string.videoinfo_subscriber_count, subscriberCountFallback)
                    );
                }
                if (!TextUtils.isEmpty(viewCount)) {
                    viewCountText.setText(
                            getString(R.string.videoinfo_view_count, viewCount)
                    );
                } else if (!TextUtils.isEmpty(viewCountFallback)) {
                    viewCountText.setText(
                            getString(R.string.videoinfo_view_count, viewCountFallback)
                    );
                }
            } else {
                if (!TextUtils.isEmpty(subscriberCountFallback)) {
                    subscriberCountText.setText(
                            getString(R.string.videoinfo_subscriber_count, subscriberCountFallback)
                    );
                } else if (!TextUtils.isEmpty(subscriberCount)) {
                    subscriberCountText.setText(
                            getString(R.string.videoinfo_subscriber_count, subscriberCount)
                    );
                }
                if (!TextUtils.isEmpty(viewCountFallback)) {
                    viewCountText.setText(
                            getString(R.string.videoinfo_view_count, viewCountFallback)
                    );
                } else if (!TextUtils.isEmpty(viewCount)) {
                    viewCountText.setText(
                            getString(R.string.videoinfo_view_count, viewCount)
                    );
                }
            }

            // These texts do not depend on the expanded state, so the toggle path skips them and
            // keeps what onLoaded already showed.
            if (updateDetails) {
                if (!TextUtils.isEmpty(likeCount)) {
                    likeCountText.setText(likeCount);
                }
                if (!TextUtils.isEmpty(dislikeCount)) {
                    dislikeCountText.setText(dislikeCount);
                }
                if (!TextUtils.isEmpty(shortDescription)) {
                    shortDescriptionText.setText(shortDescription);
                }
            }

            //Update the channel avatar
            if (updateDate) {
                // The avatar is replaced only when the video has no avatar URL yet. The image is
                // loaded even when channelAvatarUrl is empty.
                if (TextUtils.isEmpty(currentVideo.getChannelAvatarUrl())) {
                    if (!TextUtils.isEmpty(channelAvatarUrl)) {
                        //Update and save avatar URL
                        currentVideo.setChannelAvatarUrl(channelAvatarUrl);
                        playlistDirty = true;
                    }
                    ImageLoader.getInstance().displayImage(channelAvatarUrl, channelAvatar, ImageOptions.AVATAR);
                }
            }
            // All playlist edits above are saved to disk at most once per call: the entry at
            // currentIndex is replaced by the updated video, each value in its own field.
            if (playlistDirty && currentIndex < playlistStore.count()) {
                // The guard skips the write when currentIndex is past the store's entries, for
                // example when the list is empty or still loading.
                playlistStore.getVideos().set(currentIndex, currentVideo.toPlaylistEntry());
                playlistStore.saveToDisk(mContext);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Scroll playlist

    private void scrollToItem(final int index) {
        if (scrollView != null && recyclerView != null) {
            final float adapterY = recyclerView.getY();
            // getChildAt takes a child index, not an adapter position. They only line up because
            // isListReady requires every item to have a laid-out child.
            final View childView = recyclerView.getChildAt(index);
            final float childY = childView.getY();
            float scrollY = adapterY + childY;
            if (descriptionExpanded) {
                float originalDescriptionHeight =
                        shortDescriptionContainer.getBottom() - shortDescriptionContainer.getY();
                scrollY += originalDescriptionHeight;
            }
            scrollView.scrollTo(0, (int) scrollY);
        }
    }

    private void scrollToTop() {
        if (isListReady() && scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    private void scrollToCurrent() {
        if (isListReady()) {
            scrollToItem(currentIndex);
        }
    }

    private void scrollToBottom() {
        if (isListReady()) {
            scrollToItem(adapter.getItemCount() - 1);
        }
    }

    /**
     * Ready means the list has at least one item and the recycler has exactly as many child views
     * as items. Any mismatch, including an empty list, makes each scroll request a no-op.
     */
    private boolean isListReady() {
        boolean ready = false;
        if (adapter != null && recyclerView != null) {
            int itemCount = adapter.getItemCount();
            int childCount = recyclerView.getChildCount();
            if (itemCount > 0 && itemCount == childCount) {
                ready = true;
            }
        }
        return ready;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //PlaylistLoadTask

    private class PlaylistLoadTask extends AsyncTask<Boolean, Integer, List<VideoItem>> {

        /**
         * Runs on the UI thread before the background work starts. It shows the spinner and hides
         * any earlier error text.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected List<VideoItem> doInBackground(Boolean... loadArray) {
            // The flag unboxes to true for a forced reload from disk. If load returns false, null
            // is returned and onPostExecute shows the error text.
            final Boolean load = loadArray[0];
            boolean loaded = true;
            if (load) {
                loaded = playlistStore.load(mContext);
            }
            if (loaded) {
                // Each stored PlaylistEntry is turned into a VideoItem in list order, so adapter
                // positions match store indexes. updateVideoInfoViews relies on this when it
                // writes back at currentIndex.
                final List<PlaylistEntry> entries = playlistStore.getVideos();
                if (entries != null) {
                    List<VideoItem> videos = new ArrayList<>();
                    for (PlaylistEntry p : entries) {
                        videos.add(p.getVideo());
                    }
                    return videos;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<VideoItem> items) {
            super.onPostExecute(items);
            progressBar.setVisibility(View.GONE);
            if (items != null) {
                if (items.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);

                    if (adapter != null) {
                        // The adapter is cleared first, so addItems starts from zero and does a
                        // full refresh rather than appending to the old rows.
                        adapter.clearItems();
                        adapter.addItems(items);
                    }
                } else {
                    if (adapter != null) {
                        adapter.clearItems();
                    }
                    recyclerView.setVisibility(View.GONE);
                    errorText.setText(R.string.empty_video);
                    errorText.setVisibility(View.VISIBLE);
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                errorText.setText(R.string.error);
                errorText.setVisibility(View.VISIBLE);
            }
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            // Clearing the field marks that no load is running.
            loadTask = null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled load only hides the spinner, leaving the list and error text as they
            // were.
            progressBar.setVisibility(View.GONE);
            loadTask = null;
            super.onCancelled();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //PlaylistAdapter

    public class PlaylistAdapter extends RecyclerView.Adapter {
        /**
         * Starts empty and is only changed by addItems and clearItems, which also send the
         * matching change notification.
         */
        private List<VideoItem> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates PlaylistItemViewHolder
            // instances.
            bindItemViewHolder((PlaylistItemViewHolder) holder, position);
        }

        public PlaylistItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_videolist_item_hor_without_menu,
                    parent, false);
            return new PlaylistItemViewHolder(view);
        }

        public void bindItemViewHolder(PlaylistItemViewHolder holder, final int position) {
            // Uses the holder's own binding position rather than the position argument. The number
            // passed is one-based, so the first row gets getNumberedTitle(1).
            int pos = holder.getBindingAdapterPosition();
            final VideoItem video = getItem(pos);
            if (video != null) {
                //Update the view
                ImageLoader.getInstance().displayImage(video.getThumbnailUrl(), holder.thumbnail, ImageOptions.THUMBNAIL);
                holder.title.setText(video.getNumberedTitle(pos + 1));
                holder.channel.setText(video.getChannelTitle());
                holder.date.setText(video.getPublishedAt());
            }
        }

        @Override
        public int getItemCount() {
            return (items != null ? items.size() : 0);
        }

        /**
         * Returns null for negative or out-of-range positions instead of throwing. selectVideo and
         * the binding code depend on this to skip bad indexes.
         */
        VideoItem getItem(int position) {
            VideoItem video = null;
            if (items != null
                    && position >= 0
                    && position < items.size()) {
                video = items.get(position);
            }
            return video;
        }

        /**
         * An empty or null input is ignored. Appending to a non-empty list reports just the
         * inserted range, for example start 10 with 5 new items; starting from empty triggers a
         * full refresh.
         */
        void addItems(List<VideoItem> newItems) {
            if (newItems != null
                    && !newItems.isEmpty()) {
                if (items != null) {
                    int start = items.size();
                    items.addAll(newItems);

                    if (start > 0) {
                        notifyItemRangeInserted(start, newItems.size());
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Clearing an already empty list sends no notification.
         */
        void clearItems() {
            if (items != null
                    && !items.isEmpty()) {
                items.clear();
                notifyDataSetChanged();
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //PlaylistItemViewHolder

        public class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * Filled once from the row layout's ids in the constructor and reused each time the
             * row is rebound.
             */
            public ImageView thumbnail;
            public TextView title;
            public TextView channel;
            public TextView date;

            public PlaylistItemViewHolder(View view) {
                super(view);
                this.thumbnail = view.findViewById(R.id.thumbnail);
                this.title = view.findViewById(R.id.title);
                this.channel = view.findViewById(R.id.channel);
                this.date = view.findViewById(R.id.date);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //PlaylistPlayerActivity data members

    private int playlistType;
    /**
     * This is the index into both the adapter list and the store's entries. The write-back in
     * updateVideoInfoViews assumes the two orders match.
     */
    private int currentIndex;

    private VideoItem currentVideo;

    private PlaylistType playlistStore;

    /**
     * True only between onCreate and its first onResume.
     */
    private boolean skipFirstResume;

    private PlaylistAdapter adapter;
    /**
     * Null whenever no load is running; onPostExecute and onCancelled reset it.
     */
    private PlaylistLoadTask loadTask;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefresh;

    NestedScrollView scrollView;
    FloatingActionButton fabTop;
    FloatingActionButton fabCurrent;
    FloatingActionButton fabBottom;

    /**
     * Always set to true in onCreate. The icon pickers choose the large drawables from it.
     */
    private boolean largeIcons;

    private TextView titleText;
    private TextView publishedAtText;
    private ImageView channelAvatar;
    private TextView channelTitleText;
    private ImageView channelSearchButton;
    private ImageView channelGuideButton;
    private ImageView channelYoutubeButton;

    private TextView subscriberCountText;
    private TextView viewCountText;
    private TextView likeCountText;
    private TextView dislikeCountText;
    private TextView shortDescriptionText;
    private LinearLayout shortDescriptionContainer;
    private LinearLayout videoInfoContainer;
    private ImageView menuDownIcon;

    /**
     * Null from each bindVideoInfo until onLoaded. The toggle, caption dialog and count updates
     * all do nothing while it is null.
     */
    private VideoInfo videoInfo;
    /**
     * Reset to false for every new video. It controls which count form is shown and whether
     * scrolling adds the description height.
     */
    private boolean descriptionExpanded;

    private ImageView skipPreviousButton;
    private ImageView playPauseButton;
    private ImageView skipNextButton;
    private ImageView repeatButton;
    private ImageView fullscreenButton;
    private ImageView closedCaptionButton;
    private TextView closedCaptionIndicator;

    private ImageView shareButton;
    private ImageView youtubeButton;
}
