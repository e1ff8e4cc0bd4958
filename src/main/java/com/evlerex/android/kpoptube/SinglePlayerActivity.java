/*
 * Plays one video handed in through the Intent and shows its title, channel, counts, caption
 * choices and a list of other videos below the player. start() packs the video and two source
 * codes under the keys "avd", "atp" and "astp". onCreate reads them back and wires the views. It
 * then fills the list in one of two ways: with a server POST after a 200 ms delay, or later from
 * the related items of the VideoInfo that onLoaded delivers. The player's onUrlResolved starts the
 * VideoInfo fetch, and onLoaded fills in counts, description and captions. Tapping a list row
 * swaps mVideo and rebinds the header through bindVideoDetails, which resets the per-video state
 * (mInfoDetails, flags, caption button).
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.search.SearchParams;
import com.evlerex.android.kpoptube.window.YouTubeWindow;
import com.evlerex.android.youtubeplayer.player.PlaybackSource;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.evlerex.android.youtubeplayer.player.YouTubePlayerView;
import com.evlerex.android.youtubeplayer.ui.PlayerControlsView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is its own click, pull-to-refresh and VideoInfo listener, so onClick, onRefresh and
 * onLoaded all read and write the same fields (mVideo, mInfoDetails, mShortDescriptionExpanded) on
 * the main thread.
 */
public class SinglePlayerActivity extends PlayerLauncher implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, VideoInfo.Callback {

    /**
     * A copy of the video the screen was opened with. getCurrentPlayerItem hands it to the player,
     * and both list builders prepend it as row 0. selectVideo changes mVideo but never this field,
     * so row 0 stays the opening video.
     */
    private VideoItem mCurrentChannel;
    /**
     * The video whose details are shown. Set from the Intent or saved state, and replaced by
     * selectVideo when a list row is tapped. Click handlers, saved state and the list request all
     * read it.
     */
    private VideoItem mVideo;
    /**
     * Holds a string resource id naming the screen that opened this one; onCreate and
     * fetchVideoList compare it with R.string constants to hide buttons or change the channel
     * parameter.
     */
    private int mAddType;
    /**
     * Compared with SearchParams.SearchKind ordinals; together with mAddType it tells a channel
     * search result apart from other searches.
     */
    private int mAddSubType;

    private NestedScrollView mNestedScrollView;
    private LinearLayout mVideoInfoContainer;
    private TextView mSubscriberCountTv;
    private TextView mViewCountTv;
    private TextView mLikeCountTv;
    private TextView mDislikeCountTv;
    private LinearLayout mVideoShortDescriptionContainer;
    private TextView mVideoShortDescriptionTv;
    private ImageView mVideoMenuDownIv;
    private boolean mShortDescriptionExpanded;

    private TextView mVideoTitleTv;
    private TextView mVideoPublishedAtTv;
    private ImageView mChannelAvatarIv;
    private TextView mChannelTitleTv;
    private ImageView mChannelSearchBt;
    private ImageView mChannelGuideBt;
    private ImageView mChannelYouTubeBt;

    private ImageView mPlayPauseBt;
    private ImageView mRepeatBt;
    private ImageView mFullscreenBt;
    private ImageView mCCBt;
    private TextView mCCIndicator;
    private ImageView mShareBt;
    private ImageView mFavoriteBt;
    private ImageView mPlaylistPlusBt;
    private ImageView mPlaylistYouTubeBt;
    private RecyclerView mRecyclerView;
    private VideoListAdapter mAdapter;
    /**
     * Adapter index of the row shown as playing. It is 0 at start because row 0 is the prepended
     * opening video, and scrollToCurrent uses it.
     */
    private int mPlayingPosition;
    private ProgressBar mProgressIndicator;
    private TextView mErrorTextView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Largest "no" value seen in the last server response, reset to 0 before each request; for
     * example rows numbered 3, 7 and 5 leave 7.
     */
    private int mMaxNumber;
    /**
     * Parsed from the response's "tt" field through AppUtils.parseIntSafe and reset to 0 before
     * each request.
     */
    private int mTotalNumber;

    private FloatingActionButton mFabButtonTop;
    private FloatingActionButton mFabButtonCurrent;
    private FloatingActionButton mFabButtonBottom;
    /**
     * The three scroll buttons follow the player controls: they hide and show together with them.
     */
    @Override
    public void onControlsHidden() {
        super.onControlsHidden();

        setFabButtonVisibility(false);
    }

    @Override
    public void onControlsShown() {
        super.onControlsShown();

        setFabButtonVisibility(true);
    }

    /**
     * Set to true in onCreate, so every icon helper below picks the _large drawable variant.
     */
    private boolean mUseLargeIcon;

    /**
     * When true, the list waits for onLoaded and is built from VideoInfo related items instead of
     * the server. bindVideoDetails clears it, so onCreate must set it after calling
     * bindVideoDetails, which it does.
     */
    private boolean mNeedToUpdateVideoList;

    /**
     * True only from onCreate until the first onResume, so that first resume skips redrawing icons
     * that bindVideoDetails has just drawn.
     */
    private boolean mShouldRefetchInfo;

    /**
     * Null until onLoaded arrives for the current video, and reset to null on every switch.
     * Caption, description and count code all check it first.
     */
    private VideoInfo mInfoDetails;

    /**
     * The player is fed the opening video's copy, not mVideo.
     */
    @Override
    protected PlaybackSource getCurrentPlayerItem() {
        return mCurrentChannel;
    }

    @Override
    protected YouTubePlayerView getPlayerView() {
        return (YouTubePlayerView) findViewById(R.id.youtube_player_view);
    }

    /**
     * Both onCreate and onSaveInstanceState read the three extras keys used here, so the keys must
     * stay identical in all three places. A missing target activity is only logged.
     */
    public static void start(Context context, VideoItem video, int addType, int addSubType) {
        Intent intent = new Intent(context, SinglePlayerActivity.class);
        intent.putExtra("avd", video);
        intent.putExtra("atp", addType);
        intent.putExtra("astp", addSubType);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved state wins over the Intent. After process death, the configuration and preferences are
     * restored first, and then the video and source codes are read back from the same keys
     * onSaveInstanceState wrote.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            AppConfiguration.restoreState(savedInstanceState, KPOPTubeConfiguration.INSTANCE);
            AppPrefs.INSTANCE.copyPrefs(this, false);
            PlaylistType.saveAll(this, false);

            // A bundle without a video ends the screen, the same as an Intent without one.
            mVideo = savedInstanceState.getParcelable("avd");
            if (mVideo != null) {
                mCurrentChannel = mVideo.copy();
                mPlayingPosition = 0;
                mAddType = savedInstanceState.getInt("atp", 0);
                mAddSubType = savedInstanceState.getInt("astp", 0);
            } else {
                finish();
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mVideo = intent.getParcelableExtra("avd");

                if (mVideo != null) {
                    mCurrentChannel = mVideo.copy();
                    mPlayingPosition = 0;
                    mAddType = intent.getIntExtra("atp", 0);
                    mAddSubType = intent.getIntExtra("astp", 0);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }

        // finish() only marks the activity as finishing. super.onCreate must still run before
        // returning, because Android requires it, while all view setup is skipped.
        if (isFinishing()) {
            // Without a video there is nothing to play, so the screen only closes.
            super.onCreate(savedInstanceState);
            return;
        }

        // The layout is set before super.onCreate, so the player view that getPlayerView looks up
        // by id already exists if the base class asks for it there.
        setContentView(R.layout.activity_singleplayer);
        super.onCreate(savedInstanceState);

        mUseLargeIcon = true;

        mShouldRefetchInfo = true;

        mVideoInfoContainer = (LinearLayout) findViewById(R.id.video_info_container);
        mVideoInfoContainer.setOnClickListener(this);

        mSubscriberCountTv = (TextView) findViewById(R.id.channel_subscriber_count_tv);
        mViewCountTv = (TextView) findViewById(R.id.video_view_count_tv);
        mLikeCountTv = (TextView) findViewById(R.id.video_like_count_tv);
        mDislikeCountTv = (TextView) findViewById(R.id.video_dislike_count_tv);

        mVideoShortDescriptionContainer = (LinearLayout) findViewById(R.id.video_short_description_container);
        mVideoShortDescriptionTv = (TextView) findViewById(R.id.video_short_description_tv);
        mVideoMenuDownIv = (ImageView) findViewById(R.id.video_menu_down_iv);

        mVideoTitleTv = (TextView) findViewById(R.id.video_title_tv);
        mVideoPublishedAtTv = (TextView) findViewById(R.id.video_published_at_tv);
        mChannelAvatarIv = (ImageView) findViewById(R.id.channel_avatar);
        mChannelTitleTv = (TextView) findViewById(R.id.channel_title_tv);

        mChannelSearchBt = (ImageView) findViewById(R.id.channel_search_bt);
        // The channel search button is hidden for channel-kind KPOPTube searches, YouTube searches
        // and topic screens, and the guide button is hidden for topic screens only. Hidden buttons
        // get no click listener.
        if ((mAddType == R.string.search_kpoptube && mAddSubType == SearchParams.SearchKind.SEARCH_CHANNEL.ordinal()) ||
                mAddType == R.string.search_youtube ||
                mAddType == R.string.topic) {
            mChannelSearchBt.setVisibility(View.GONE);
        } else {
            mChannelSearchBt.setOnClickListener(this);
        }
        mChannelGuideBt = (ImageView) findViewById(R.id.channel_guide_bt);
        if (mAddType == R.string.topic) {
            mChannelGuideBt.setVisibility(View.GONE);
        } else {
            mChannelGuideBt.setOnClickListener(this);
        }
        mChannelYouTubeBt = (ImageView) findViewById(R.id.channel_youtube_bt);
        mChannelYouTubeBt.setOnClickListener(this);

        mPlayPauseBt = (ImageView) findViewById(R.id.play_pause_bt);
        mPlayPauseBt.setOnClickListener(this);
        mRepeatBt = (ImageView) findViewById(R.id.repeat_bt);
        mRepeatBt.setOnClickListener(this);
        // Must run after mRepeatBt is found, because it sets that view's image and also installs
        // the repeat button in the player's own controls.
        initRepeatButton();
        mFullscreenBt = (ImageView) findViewById(R.id.fullscreen_bt);
        mFullscreenBt.setOnClickListener(this);
        mCCBt = (ImageView) findViewById(R.id.closed_caption_bt);
        mCCBt.setOnClickListener(this);
        mCCIndicator = (TextView) findViewById(R.id.closed_caption_indicator);
        mShareBt = (ImageView) findViewById(R.id.share_bt);
        mShareBt.setOnClickListener(this);
        mFavoriteBt = (ImageView) findViewById(R.id.favorite_bt);
        mFavoriteBt.setOnClickListener(this);
        mPlaylistPlusBt = (ImageView) findViewById(R.id.playlist_plus_bt);
        mPlaylistPlusBt.setOnClickListener(this);
        mPlaylistYouTubeBt = (ImageView) findViewById(R.id.youtube_bt);
        mPlaylistYouTubeBt.setOnClickListener(this);

        // Fills title, date, avatar and icons from mVideo, and resets the info fields to their
        // default strings. It clears mNeedToUpdateVideoList, which is why the list decision
        // further down comes after it.
        bindVideoDetails();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mProgressIndicator = (ProgressBar) findViewById(R.id.indicator);
        mErrorTextView = (TextView) findViewById(R.id.error_text);

        // Previous and next controls are hidden in the player because this screen plays one video
        // at a time. The list is changed by tapping rows instead.
        PlayerControlsView playerControlsView = (PlayerControlsView) playerView.getPlayerUIController();
        playerControlsView.setSkipPreviousVisible(false);
        playerControlsView.setSkipNextVisible(false);

        LinearLayoutManagerEX layoutManagerEX = new LinearLayoutManagerEX(mContext);
        mRecyclerView.setLayoutManager(layoutManagerEX);
        // A tap and a long press on a row do the same thing: they make that row the current video.
        mRecyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(mContext, mRecyclerView, new ItemTouchSupport.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                selectVideo(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                selectVideo(position);
            }
        }));
        mAdapter = new VideoListAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Nested scrolling is off so the NestedScrollView scrolls the whole page. The scroll
        // helpers rely on all rows then being laid out as children.
        mRecyclerView.setNestedScrollingEnabled(false);

        mNestedScrollView = findViewById(R.id.nestedScrollView);

        mFabButtonTop = findViewById(R.id.fab_top);
        mFabButtonTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        mFabButtonCurrent = findViewById(R.id.fab_current);
        mFabButtonCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToCurrent();
            }
        });

        mFabButtonBottom = findViewById(R.id.fab_bottom);
        mFabButtonBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        // With the server list enabled, only YouTube searches wait for VideoInfo related items;
        // every other source posts a server request 200 ms later on the main looper. With it
        // disabled, every source waits for onLoaded. In both waiting cases the scroll buttons
        // start hidden.
        if (KPOPTubeConfiguration.KT.config.useServerVideoList) {
            if (mAddType == R.string.search_youtube) {
                setFabButtonVisibility(false);

                mNeedToUpdateVideoList = true;
            } else {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchVideoList();
                        }
                    }, 200); // 0.2 seconds
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            setFabButtonVisibility(false);

            mNeedToUpdateVideoList = true;
        }
    }

    /**
     * Shows or hides all three scroll buttons together; no caller changes only one of them.
     */
    private void setFabButtonVisibility(boolean visible) {
        if (visible) {
            mFabButtonTop.show();
            mFabButtonCurrent.show();
            mFabButtonBottom.show();
        } else {
            mFabButtonTop.hide();
            mFabButtonCurrent.hide();
            mFabButtonBottom.hide();
        }
    }

    /**
     * closeAllWindows runs on every resume, the first one included. Icons are re-read from the
     * stored lists on later resumes only, so changes made on other screens show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        YouTubeWindow.closeAllWindows(mContext);

        if (mShouldRefetchInfo) {
            mShouldRefetchInfo = false;
        } else {
            updateFavoriteIcon();
            updatePlaylistIcon();
        }
    }

    /**
     * Runs at creation and on each list selection, so everything tied to the previous video is
     * reset here. Counts return to their default strings, the description collapses and empties,
     * and captions are disabled until onLoaded confirms that tracks exist.
     */
    private void bindVideoDetails() {
        mVideoTitleTv.setText(mVideo.getTitle());
        mVideoPublishedAtTv.setText(mVideo.getPublishedAt());
        String url = mVideo.getChannelAvatarUrl();
        ImageLoader.getInstance().displayImage(url, mChannelAvatarIv, ImageOptions.AVATAR);
        mChannelTitleTv.setText(mVideo.getChannelTitle());

        updateFavoriteIcon();
        updatePlaylistIcon();

        // Dropping the old info makes the info container click, captions and the avatar fallback
        // wait for the new video's onLoaded.
        mInfoDetails = null;

        // A switch never rebuilds the list. Only the first load, with the flag set in onCreate,
        // may replace it from related items.
        mNeedToUpdateVideoList = false;

        mShortDescriptionExpanded = false;
        mVideoShortDescriptionContainer.setVisibility(View.GONE);
        mViewCountTv.setText(R.string.videoinfo_default_view_count);
        mSubscriberCountTv.setText(R.string.videoinfo_default_subscriber_count);
        mLikeCountTv.setText(R.string.videoinfo_default_like_count);
        mDislikeCountTv.setText(R.string.videoinfo_default_dislike_count);
        mVideoShortDescriptionTv.setText("");
        mVideoMenuDownIv.setImageResource(R.drawable.ic_menu_down);

        // Passing 0 hides the caption indicator; see updateClosedCaptionIndicator.
        mCCBt.setEnabled(false);
        updateClosedCaptionIndicator(0);
    }

    /**
     * Out-of-range positions give a null item from getItem and are ignored. Otherwise the player
     * is switched first, and then the header is rebound.
     */
    private void selectVideo(int position) {
        VideoItem item = mAdapter.getItem(position);
        if (item != null) {
            mVideo = item;
            mPlayingPosition = position;

            setCurrentVideo(mVideo);

            // keep mShortDescriptionExpanded
            boolean expand = mShortDescriptionExpanded;

            // bindVideoDetails collapses the description, so the value saved just above is the
            // only record that it was open. In that case the list scrolls back to the playing row,
            // because the collapsed header changes the page height.
            bindVideoDetails();

            if (expand) {
                scrollToCurrent();
            }
        }
    }

    /**
     * Writes the same keys that start() and onCreate use, so the current video, not the opening
     * one, comes back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AppConfiguration.saveState(outState, KPOPTubeConfiguration.INSTANCE);

        outState.putParcelable("avd", mVideo);
        outState.putInt("atp", mAddType);
        outState.putInt("astp", mAddSubType);
    }

    /**
     * Pull-to-refresh always re-posts the server request, even on screens that first filled the
     * list from related items.
     */
    @Override
    public void onRefresh() {
        fetchVideoList();
    }

    /**
     * Used only from onLoaded. It does nothing without info, shows the error text when there are
     * no related items, and otherwise replaces the rows with the opening video followed by the
     * related ones.
     */
    private void updateVideoList() {
        if (mInfoDetails != null) {
            if (mInfoDetails.hasRelatedItems()) {
                List<VideoItem> result = mInfoDetails.getRelatedItems();
                // The opening video goes first, matching mPlayingPosition 0 and the server path
                // below.
                List<VideoItem> items = AppUtils.prependItem(mCurrentChannel, result);
                if (items.size() > 0) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    if (mAdapter != null) {
                        mAdapter.clearItems();
                        mAdapter.addItems(items);
                    }
                    // show when only there is new videos
                    setFabButtonVisibility(true);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mErrorTextView.setText(R.string.empty_video);
                    mErrorTextView.setVisibility(View.VISIBLE);
                }
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mErrorTextView.setText(R.string.error);
                mErrorTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the spinner and hides old errors, then sends a POST through the shared RequestManager
     * queue. Both the success and the error path hide the spinner and stop any pull-to-refresh
     * animation.
     */
    private void fetchVideoList() {
        mProgressIndicator.setVisibility(View.VISIBLE);
        mErrorTextView.setVisibility(View.GONE);

        mMaxNumber = 0;
        mTotalNumber = 0;

        String channelId = mVideo.getChannelKey();

        // For the trending, top charts, today's hotlists, brand new music and YouTube search
        // sources the channel key is replaced by "0"; every other source sends mVideo's channel
        // key. mVideo's number is passed in both cases.
        String videoIdParam = KpopTubeHelper.buildChannelParam(((mAddType == R.string.trending) ||
                (mAddType == R.string.top_charts) ||
                (mAddType == R.string.todays_hotlists) ||
                (mAddType == R.string.brand_new_music) ||
                (mAddType == R.string.search_youtube)) ? "0" : channelId, mVideo.getNumber());
        String url = KpopTubeHelper.getPrimaryBaseUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stays null if the body is not a JSON object or has no "vd" array, which
                        // leads to the generic error text below. A parse failure partway through
                        // the array keeps the rows read so far.
                        List<VideoItem> videoItems = null;

                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject res = new JSONObject(response);

                            // optString returns an empty string when "tt" is absent; parseIntSafe
                            // decides what that becomes.
                            String total = res.optString("tt");
                            mTotalNumber = AppUtils.parseIntSafe(total);

                            JSONArray videos = res.optJSONArray("vd");
                            if (videos != null) {
                                videoItems = new ArrayList<>();
                                for (int i = 0; i < videos.length(); i++) {
                                    JSONObject video = videos.optJSONObject(i);
                                    String number = video.optString("no");
                                    VideoItem item = KpopTubeHelper.parseVideoItem(video);
                                    videoItems.add(item);

                                    // get max number
                                    int value = AppUtils.parseIntSafe(number);
                                    // Each row's "no" is parsed and compared, so mMaxNumber ends
                                    // as the highest number in this response.
                                    if (value > mMaxNumber) {
                                        mMaxNumber = value;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mProgressIndicator.setVisibility(View.GONE);
                        // Same layout as updateVideoList: the opening video is prepended and the
                        // rows are replaced. An empty result shows the empty-video text, and a
                        // missing array shows the error text.
                        if (videoItems != null) {
                            List<VideoItem> items = AppUtils.prependItem(mCurrentChannel, videoItems);
                            if (items.size() > 0) {
                                mRecyclerView.setVisibility(View.VISIBLE);
                                if (mAdapter != null) {
                                    mAdapter.clearItems();
                                    mAdapter.addItems(items);
                                }
                            } else {
                                mRecyclerView.setVisibility(View.GONE);
                                mErrorTextView.setText(R.string.empty_video);
                                mErrorTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                            mErrorTextView.setText(R.string.error);
                            mErrorTextView.setVisibility(View.VISIBLE);
                        }
                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            // A network or HTTP failure hides the list and shows the error name from
            // AppUtils.getErrorName in place of the list.
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressIndicator.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mErrorTextView.setText(AppUtils.getErrorName(error));
                mErrorTextView.setVisibility(View.VISIBLE);
                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return KpopTubeHelper.buildVideoIdParams(videoIdParam, mVideo.getVideoId());
            }
        };
        // Retry behaviour comes from the shared default policy, not Volley's own default.
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        RequestManager.getInstance(mContext).addToRequestQueue(request);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The info container does nothing until onLoaded has stored info. Each tap flips the
            // description and arrow, then reformats only the counts: bindVideoInfo(false, false)
            // leaves likes, description and avatar alone.
            case R.id.video_info_container:
                if (mInfoDetails != null) {
                    if (mShortDescriptionExpanded) {
                        mVideoShortDescriptionContainer.setVisibility(View.GONE);
                        mVideoMenuDownIv.setImageResource(R.drawable.ic_menu_down);
                    } else {
                        mVideoShortDescriptionContainer.setVisibility(View.VISIBLE);
                        mVideoMenuDownIv.setImageResource(R.drawable.ic_menu_up);
                    }

                    mShortDescriptionExpanded = !mShortDescriptionExpanded;

                    bindVideoInfo(false, false /* just update view count */);
                }
                break;
            // Searches use the current video's keyword and channel id, so after a list selection
            // they follow the newly selected video.
            case R.id.channel_search_bt:
                SearchVideoActivity.startWithQuery(mContext, mVideo.getSearchKeyword(), mVideo.getChannelId());
                break;
            case R.id.channel_guide_bt:
                ChannelTopicActivity.start(mContext, mVideo.getChannelId(), mVideo.getChannelTitle());
                break;
            case R.id.channel_youtube_bt:
                // The value passed to openChannel is the channel id of the current video.
                String channelLink = mVideo.getChannelId();
                openChannel(channelLink);
                break;
            case R.id.play_pause_bt:
                togglePlayPause();
                break;
            case R.id.repeat_bt:
                toggleRepeatMode();
                break;
            case R.id.fullscreen_bt:
                toggleFullscreen();
                break;
            case R.id.closed_caption_bt:
                showCaptionDialog();
                break;
            case R.id.share_bt:
                shareVideo(mVideo);
                break;
            // Favorites and the playlist use the same flow. The icon is refreshed only when the
            // toggle succeeds; otherwise a dialog from PlaylistType is shown instead.
            case R.id.favorite_bt:
                // toggleVideo() adds or removes the video; the change is saved and the icon
                // updated. It returns false only when the list is full.
                if (PlaylistType.FAVORITE.toggleVideo(mVideo)) {
                    PlaylistType.FAVORITE.saveToDisk(mContext);
                    updateFavoriteIcon();
                } else {
                    PlaylistType.showAddToFavoritesDialog(mContext);
                }
                break;
            case R.id.playlist_plus_bt:
                // Same pattern as favorites.
                if (PlaylistType.PLAYLIST.toggleVideo(mVideo)) {
                    PlaylistType.PLAYLIST.saveToDisk(mContext);
                    updatePlaylistIcon();
                } else {
                    PlaylistType.showAddToPlaylistDialog(mContext);
                }
                break;
            case R.id.youtube_bt:
                openInYouTube();
                break;
        }
    }

    /**
     * Only positive values show the indicator. For example, choosing track 2 shows it, while track
     * 0 or the reset call with 0 leaves it invisible but still taking space.
     */
    private void updateClosedCaptionIndicator(int visibility) {
        if (visibility > 0) {
            mCCIndicator.setVisibility(View.VISIBLE);
        } else {
            mCCIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null-safe check used both to enable the caption button and to guard the dialog.
     */
    private boolean hasCaptions() {
        return mInfoDetails != null && mInfoDetails.hasCaptions();
    }

    /**
     * Does nothing without caption tracks. The list starts on the track index stored in
     * CaptionTracks, and OK applies a change only when the user picked a row different from that
     * index.
     */
    private void showCaptionDialog() {
        if (hasCaptions()) {
            final CaptionTracks captionTracks = mInfoDetails.getCaptions();
            String[] captions = captionTracks.getNames();
            int sel = captionTracks.getIndex();
            // A one-element array so the anonymous listeners can write to it; -1 means no row was
            // tapped, so OK without a tap changes nothing.
            final int[] pos = {-1};

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.closed_caption);
            builder.setSingleChoiceItems(captions, sel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pos[0] = i;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Both the stored index and the player language are updated, and the indicator
                    // is driven by the chosen index, not by the language.
                    if (pos[0] != -1 && sel != pos[0]) {
                        captionTracks.setIndex(pos[0]);

                        CaptionTracks.CaptionTrack captionTrack = captionTracks.getTrack(pos[0]);
                        if (captionTrack != null) {
                            String lang = captionTrack.getLanguageCode();
                            String name = captionTrack.getName();
                            String kind = captionTrack.getKind();
                            String vssId = captionTrack.getVssId();

                            setCaptionLanguage(lang);

                            updateClosedCaptionIndicator(pos[0]);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Filled or empty heart, depending on whether the favorite list contains mVideo; the large
     * variant is used while mUseLargeIcon is true.
     */
    private void updateFavoriteIcon() {
        if (PlaylistType.FAVORITE.containsVideo(mVideo)) {
            int favFill = mUseLargeIcon ? R.drawable.ic_heart_on_large : R.drawable.ic_heart_on;
            mFavoriteBt.setImageResource(favFill);
        } else {
            int favEmpty = mUseLargeIcon ? R.drawable.ic_heart_off_large : R.drawable.ic_heart_off;
            mFavoriteBt.setImageResource(favEmpty);
        }
    }

    /**
     * Shows the remove icon when the playlist already contains mVideo, and the plus icon
     * otherwise.
     */
    private void updatePlaylistIcon() {
        if (PlaylistType.PLAYLIST.containsVideo(mVideo)) {
            int playlistRemove = mUseLargeIcon ? R.drawable.ic_playlist_remove_on_large : R.drawable.ic_playlist_remove_on;
            mPlaylistPlusBt.setImageResource(playlistRemove);
        } else {
            int playlistPlus = mUseLargeIcon ? R.drawable.ic_playlist_plus_off_large : R.drawable.ic_playlist_plus_off;
            mPlaylistPlusBt.setImageResource(playlistPlus);
        }
    }

    /**
     * Reads the stored single-video repeat mode and sets two icons from it: the page button image
     * and the 36dp icon in the player controls. Both stay on their OFF defaults for any mode not
     * matched.
     */
    private void initRepeatButton() {
        RepeatMode repeat = RepeatMode.getRepeatSingle(mContext);
        int repeatIcon = R.drawable.ic_repeat_off_36dp;
        int repeatImg = R.drawable.ic_repeat_off;
        switch (repeat) {
            case OFF:
                repeatImg = mUseLargeIcon ? R.drawable.ic_repeat_off_large : R.drawable.ic_repeat_off;
                break;
            case ONCE:
                repeatImg = mUseLargeIcon ? R.drawable.ic_repeat_once_large : R.drawable.ic_repeat_once;
                repeatIcon = R.drawable.ic_repeat_once_36dp;
                break;
            case ALL:
                repeatImg = mUseLargeIcon ? R.drawable.ic_repeat_all_large : R.drawable.ic_repeat_all;
                repeatIcon = R.drawable.ic_repeat_all_36dp;
                break;
        }
        mRepeatBt.setImageResource(repeatImg);
        PlayerControlsView playerControlsView = (PlayerControlsView) playerView.getPlayerUIController();
        // The player-controls repeat button calls the same toggle as the page button, so both read
        // and write the one stored mode.
        playerControlsView.setRepeatButton(repeatIcon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRepeatMode();
            }
        });
    }

    /**
     * Cycles the stored mode as OFF to ONCE and ONCE to OFF; a stored ALL also goes to OFF, so
     * this toggle never produces ALL. The new mode is saved before both icons are updated.
     */
    private void toggleRepeatMode() {
        RepeatMode repeat = RepeatMode.getRepeatSingle(mContext);
        RepeatMode newRepeat = RepeatMode.OFF;
        int repeatIcon = R.drawable.ic_repeat_off_36dp;
        int repeatImg = R.drawable.ic_repeat_off;
        switch (repeat) {
            case OFF:
                newRepeat = RepeatMode.ONCE;
                repeatIcon = R.drawable.ic_repeat_once_36dp;
                repeatImg = mUseLargeIcon ? R.drawable.ic_repeat_once_large : R.drawable.ic_repeat_once;
                break;
            case ONCE:
                newRepeat = RepeatMode.OFF;
                repeatImg = mUseLargeIcon ? R.drawable.ic_repeat_off_large : R.drawable.ic_repeat_off;
                break;
            case ALL:
                newRepeat = RepeatMode.OFF;
                repeatImg = mUseLargeIcon ? R.drawable.ic_repeat_off_large : R.drawable.ic_repeat_off;
                break;
        }

        RepeatMode.setRepeatSingle(mContext, newRepeat);

        mRepeatBt.setImageResource(repeatImg);
        PlayerControlsView playerControlsView = (PlayerControlsView) playerView.getPlayerUIController();
        playerControlsView.setRepeatIcon(repeatIcon);
    }

    /**
     * The icon follows state 1 only, so every other state shows the play icon. When playback ends
     * (state 0) while repeat is ONCE, togglePlayPause is called 200 ms later on the main looper.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);

        // 1: playing
        updatePlayPauseIcon(playerState == 1);

        // 0: ended
        if (playerState == 0 && RepeatMode.getRepeatSingle(mContext) == RepeatMode.ONCE) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    togglePlayPause();
                }
            }, 200); // 0.2 seconds
        }
    }

    /**
     * Shows pause while playing and play otherwise, in the size picked by mUseLargeIcon.
     */
    private void updatePlayPauseIcon(boolean playing) {
        int playPauseIcon = playing ?
                (mUseLargeIcon ? R.drawable.ic_pause_large : R.drawable.ic_pause) :
                (mUseLargeIcon ? R.drawable.ic_play_large : R.drawable.ic_play);
        mPlayPauseBt.setImageResource(playPauseIcon);
    }

    /**
     * The resolved player URL carries the video id and client version as query parameters. Info is
     * fetched only when that id equals the current mVideo, which drops results that arrive for a
     * video the user has already left.
     */
    @Override
    public void onUrlResolved(@NonNull String url) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        String resolvedId = sanitizer.getValue("video_id");
        String cver = sanitizer.getValue("cver");

        String videoId = mVideo.getVideoId();
        // The current flag is passed along, so only the first load asks for related items to build
        // the list from.
        if (videoId.equals(resolvedId)) {
            VideoInfo.fetchVideoInfo(mContext, videoId, cver, this, mNeedToUpdateVideoList);

            InfoUtils.saveVisitorDate(mContext, cver);
        }
    }

    /**
     * Stores the info, then fills counts, stats and the avatar fallback. It builds the list once
     * if the flag is still set, and enables the caption button only when tracks exist, since
     * bindVideoDetails disabled it.
     */
    @Override
    public void onLoaded(VideoInfo info) {
        mInfoDetails = info;

        // update video info
        bindVideoInfo(true, true /* update stats */);

        // update videolist
        if (mNeedToUpdateVideoList) {
            mNeedToUpdateVideoList = false;

            updateVideoList();
        }

        if (hasCaptions()) {
            mCCBt.setEnabled(true);
        }
    }

    /**
     * Local names do not match their getters. desc holds the full view count and viewCount the
     * short one. avgRating holds the full subscriber count and thumbnailUrl the short one.
     * category holds the publish date. VideoInfo's getters are named after the fields that the
     * configured paths fill, in the same order as PlaylistPlayerActivity reads them.
     */
    private void bindVideoInfo(boolean imagePlaceHolder, boolean updateStats) {
        // Without info nothing changes. Each value is taken from its same-named getter. Empty
        // values never overwrite what is already shown, so the default strings from
        // bindVideoDetails stay in place when a field is missing.
        if (mInfoDetails != null) {
            String channelTitle = mInfoDetails.getChannelTitle();
            String channelAvatarUrl = mInfoDetails.getChannelAvatarUrl();
            String viewCount = mInfoDetails.getViewCount();
            String shortViewCount = mInfoDetails.getShortViewCount();
            String subscriberCount = mInfoDetails.getSubscriberCount();
            String shortSubscriberCount = mInfoDetails.getShortSubscriberCount();
            String duration = mInfoDetails.getDuration();
            String likeCount = mInfoDetails.getLikeCount();
            String rating = mInfoDetails.getRating();
            String dislikeCount = mInfoDetails.getDislikeCount();
            String shortDescription = mInfoDetails.getShortDescription();
            String publishDate = mInfoDetails.getPublishDate();

            // A video without a publish date gets one from the info's publish date through
            // AppUtils.convertDateToUnix. The value is stored on mVideo, so later binds and saved
            // state keep it.
            if (TextUtils.isEmpty(mVideo.getPublishedAt())) {
                String playedDate = AppUtils.convertDateToUnix(publishDate);
                mVideo.setPublishedAt(playedDate);
                mVideoPublishedAtTv.setText(mVideo.getPublishedAt());
            }

            // When expanded, the full subscriber and view counts are preferred and the short ones
            // are the fallback. When collapsed the preference is reversed. For example, with full
            // "1,234,567" and short "1.2M", the collapsed header shows "1.2M".
            if (mShortDescriptionExpanded) {
                // subscriber count
                if (!TextUtils.isEmpty(subscriberCount)) {
                    mSubscriberCountTv.setText(getString(R.string.videoinfo_subscriber_count, subscriberCount));
                } else if (!TextUtils.isEmpty(shortSubscriberCount)) {
                    mSubscriberCountTv.setText(getString(R.string.videoinfo_subscriber_count, shortSubscriberCount));
                }
                // view count
                if (!TextUtils.isEmpty(viewCount)) {
                    mViewCountTv.setText(getString(R.string.videoinfo_view_count, viewCount));
                } else if (!TextUtils.isEmpty(shortViewCount)) {
                    mViewCountTv.setText(getString(R.string.videoinfo_view_count, shortViewCount));
                }
            } else {
                // subscriber count
                if (!TextUtils.isEmpty(shortSubscriberCount)) {
                    mSubscriberCountTv.setText(getString(R.string.videoinfo_subscriber_count, shortSubscriberCount));
                } else if (!TextUtils.isEmpty(subscriberCount)) {
                    mSubscriberCountTv.setText(getString(R.string.videoinfo_subscriber_count, subscriberCount));
                }
                // view count
                if (!TextUtils.isEmpty(shortViewCount)) {
                    mViewCountTv.setText(getString(R.string.videoinfo_view_count, shortViewCount));
                } else if (!TextUtils.isEmpty(viewCount)) {
                    mViewCountTv.setText(getString(R.string.videoinfo_view_count, viewCount));
                }
            }

            // Likes, dislikes and description change only on the onLoaded call; description
            // toggles pass false and leave them as they are.
            if (updateStats) {
                if (!TextUtils.isEmpty(likeCount)) {
                    mLikeCountTv.setText(likeCount);
                }
                if (!TextUtils.isEmpty(dislikeCount)) {
                    mDislikeCountTv.setText(dislikeCount);
                }
                if (!TextUtils.isEmpty(shortDescription)) {
                    mVideoShortDescriptionTv.setText(shortDescription);
                }
            }

            // The avatar from the info is used only when mVideo had no avatar URL of its own.
            // Storing it on mVideo means later binds of this video skip this step.
            if (imagePlaceHolder && TextUtils.isEmpty(mVideo.getChannelAvatarUrl())) {
                if (!TextUtils.isEmpty(channelAvatarUrl)) {
                    // cache the avatar url
                    mVideo.setChannelAvatarUrl(channelAvatarUrl);
                }

                ImageLoader.getInstance().displayImage(channelAvatarUrl, mChannelAvatarIv, ImageOptions.AVATAR);
            }
        }
    }

    /**
     * The target is the list's top inside the scroll content plus the row's offset in the list.
     * When the description is open, its container's height is added. For example, a list at 800, a
     * row at 240 and a 120-pixel description give a scroll to 1160.
     */
    private void scrollToItem(int position) {
        if (mNestedScrollView != null && mRecyclerView != null) {
            // The child index is taken as the adapter position. Callers check isListReady first,
            // which requires every row to be a laid-out child.
            float h = mRecyclerView.getY() + mRecyclerView.getChildAt(position).getY();
            if (mShortDescriptionExpanded) {
                h = h + (mVideoShortDescriptionContainer.getBottom() - mVideoShortDescriptionContainer.getY());
            }
            mNestedScrollView.scrollTo(0, (int) h);
        }
    }

    /**
     * Does nothing until the list is ready, even though scrolling to 0 itself would not need it,
     * so the three scroll buttons stay inactive until the list is ready.
     */
    private void scrollToTop() {
        if (isListReady()) {
            if (mNestedScrollView != null) {
                mNestedScrollView.scrollTo(0, 0);
            }
        }
    }

    private void scrollToCurrent() {
        if (isListReady()) {
            scrollToItem(mPlayingPosition);
        }
    }

    /**
     * The last row is at itemCount - 1; isListReady guarantees that count is above 0.
     */
    private void scrollToBottom() {
        if (isListReady()) {
            scrollToItem(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * Ready means at least one row and exactly as many laid-out children as rows, which holds here
     * because nested scrolling is off. For example, 12 rows with 12 children is ready, and 12 rows
     * with 0 children while still laying out is not.
     */
    private boolean isListReady() {
        if (mAdapter != null && mRecyclerView != null) {
            int itemCount = mAdapter.getItemCount();
            int childCount = mRecyclerView.getChildCount();
            if (itemCount > 0 && itemCount == childCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the rows shown under the player. Rows are replaced only by clearItems followed by
     * addItems, and getItem returns null for any index outside the list.
     */
    public class VideoListAdapter extends RecyclerView.Adapter {
        private List<VideoItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((VideoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnailIv;
            public TextView titleTv;
            public TextView channelTv;
            public TextView dateTv;

            public VideoViewHolder(View itemView) {
                super(itemView);

                thumbnailIv = (ImageView) itemView.findViewById(R.id.thumbnail);
                titleTv = (TextView) itemView.findViewById(R.id.title);
                channelTv = (TextView) itemView.findViewById(R.id.channel);
                dateTv = (TextView) itemView.findViewById(R.id.date);
            }
        }

        public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_videolist_item_hor_without_menu, parent, false);
            return new VideoViewHolder(view);
        }

        /**
         * The position is re-read from the holder through getBindingAdapterPosition, and the title
         * is numbered from 1. For example, row 0 gets number 1, the prepended opening video.
         */
        public void bindItem(VideoViewHolder holder, int position) {
            int index = holder.getBindingAdapterPosition();

            VideoItem item = getItem(index);
            if (item != null) {
                // image
                String url = item.getThumbnailUrl();
                ImageLoader.getInstance().displayImage(url, holder.thumbnailIv, ImageOptions.THUMBNAIL);

                // title with its position
                holder.titleTv.setText(item.getNumberedTitle(index + 1));

                // channel
                String channel = item.getChannelTitle();
                holder.channelTv.setText(channel);

                // date ago || date || nothing
                String date = item.getPublishedAt();
                if (!TextUtils.isEmpty(date)) {
                    holder.dateTv.setText(date);
                } else {
                    holder.dateTv.setText(item.getPublishedAt());
                }
            }
        }

        @Override
        public int getItemCount() {
            return (items != null ? items.size() : 0);
        }

        /**
         * Returns null for negative or too-large positions, so callers such as selectVideo and
         * bindItem check for null and skip.
         */
        VideoItem getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }

            return null;
        }

        /**
         * Null or empty input is ignored. Rows are appended; an empty adapter gets a full refresh,
         * and a non-empty one gets a range insert starting at the old size. For example, 5
         * existing rows plus 3 new ones notify an insert at 5 with a count of 3.
         */
        void addItems(List<VideoItem> items) {
            if (items == null || items.isEmpty()) {
                return;
            }

            if (this.items != null) {
                final int size = this.items.size();
                this.items.addAll(items);
                if (size > 0) {
                    notifyItemRangeInserted(size, items.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Notifies only when rows were actually removed, so clearing an empty list triggers no
         * redraw.
         */
        void clearItems() {
            if (items != null) {
                if (!items.isEmpty()) {
                    items.clear();
                    notifyDataSetChanged();
                }
            }
        }
    }
}
