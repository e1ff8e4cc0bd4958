/*
 * Shows a searchable list of videos fetched by POST from a server, loading more pages as the user
 * scrolls, with per-item actions. onCreate reads type, subType and search params from saved state
 * or from the arguments, and onActivityCreated schedules loadVideos. loadVideos replaces the list,
 * while the EndlessScrollListener calls loadMoreVideos to append pages while fewer items are shown
 * than the server's total. Both loads parse a JSON answer with "tt" as the total and "vd" as the
 * items, and keep the highest item "no" in maxVideoNo, which later page requests send back with
 * totalCount. Submitting a query rebuilds params and calls onRefresh, and taps, long taps and
 * popup entries route adapter positions to the play, channel, favorite, playlist and share
 * actions.
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.search.SearchItem;
import com.evlerex.android.kpoptube.search.SearchParams;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.DataChangeListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.EndlessScrollListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ItemClickCallback;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.RecyclerItemTouchListener;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment2 extends Fragment
        implements PopupMenu.OnMenuItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        DataChangeListener {
    /**
     * Bundle keys shared by newInstance and onSaveInstanceState, so onCreate reads either source
     * with the same keys.
     */
    private static final String ARG_ATP = "atp";
    private static final String ARG_ASTP = "astp";
    private static final String ARG_Q = "aq";

    private int type;
    /**
     * Passed on to SinglePlayerActivity when a video is played.
     */
    private int subType;
    /**
     * Current search; replaced when a query is submitted and read by each request's getParams
     * override, so a request uses whatever params holds when Volley builds its body.
     */
    private SearchParams params;
    /**
     * Kept so onOptionsItemSelected can read the suggestion cursor; it stays null until
     * onCreateOptionsMenu has run.
     */
    private SearchView searchView;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private EndlessScrollListener scrollListener;
    private ProgressBar progressBar;
    private TextView errorText;

    public static VideoListFragment2 newInstance(int type, int subType, SearchParams params) {
        VideoListFragment2 fragment = new VideoListFragment2();
        Bundle args = new Bundle();
        args.putInt(ARG_ATP, type);
        args.putInt(ARG_ASTP, subType);
        args.putParcelable(ARG_Q, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a search submitted after creation,
        // which replaced params, survives recreation; the arguments only hold the values from
        // newInstance.
        if (savedInstanceState != null) {
            this.type = savedInstanceState.getInt(ARG_ATP);
            this.subType = savedInstanceState.getInt(ARG_ASTP);
            this.params = savedInstanceState.getParcelable(ARG_Q);
        } else {
            Bundle args = getArguments();
            // Precondition: the fragment is built through newInstance; without arguments
            // getArguments returns null and these reads throw.
            this.type = args.getInt(ARG_ATP);
            this.subType = args.getInt(ARG_ASTP);
            this.params = args.getParcelable(ARG_Q);
        }

        // Without this the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search_video_fragment, menu);

        // Associate searchable configuration with the SearchView
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.search_videos));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Input is trimmed first, so an all-blank query is ignored and the saved and
                // displayed query carries no outer spaces.
                query = query.trim();
                if (!TextUtils.isEmpty(query)) {
                    Context context = getContext();
                    // A query with special characters only shows an error dialog; no search is run
                    // and nothing is saved to history.
                    if (SearchUtils.hasSpecialChars(query)) {
                        AlertDialogs.showAlertDialog(context, R.string.error, R.string.special_character_not_allowed, true,
                                android.R.string.ok, null, 0, null, 0, null);
                    } else {
                        // handle query
                        SearchVideoSuggestionsProvider.saveRecentQuery(context, query);
                        // Submit flag false puts the trimmed text back in the box without firing
                        // this listener again.
                        searchView.setQuery(query, false);
                        // A fresh video search built from the query alone, with the other three
                        // arguments empty; onRefresh then reloads the list from the first page.
                        params = SearchItem.createVideoSearch(context, query, "", "", "");
                        onRefresh();
                    }
                }
                // Returning true tells the SearchView the submit was handled here, so it does not
                // fire its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Column 2 of the suggestions cursor is read as the query text, so this relies on
                // the suggestion provider's column order.
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                String query = cursor.getString(2);
                // Submitting with true routes the chosen suggestion through onQueryTextSubmit
                // above, so it gets the same checks and reload as a typed query.
                searchView.setQuery(query, true);
                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Binding the activity's searchable configuration gives the SearchView the suggestions
        // adapter whose cursor is read here and in onOptionsItemSelected.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        this.searchView = searchView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clear_history) {
            // The clear dialog is offered only when the suggestions cursor holds rows; with no
            // cursor or an empty one the item is consumed silently.
            Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
            if (cursor != null && cursor.getCount() > 0) {
                showClearHistoryDialog();
            }
            return true;
        } else if (id == R.id.action_settings) {
            SearchSettingsDialog.newInstance(false).show(getActivity().getSupportFragmentManager(), "svsdf");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation; only the positive button clears the recent queries, and the negative
     * button just dismisses.
     */
    private void showClearHistoryDialog() {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm_clear_history);
        builder.setMessage(R.string.confirm_clear_history_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SearchVideoSuggestionsProvider.clearRecentQueries(context);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videolist_without_sr, container, false);

        // Setup refresh listener which triggers new data loading

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The swipe layout is null-checked here and at every later use, so the list still works in
        // a layout that lacks it.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Item changes do not resize the RecyclerView itself, which lets it skip a full relayout
        // when items are inserted.
        recyclerView.setHasFixedSize(true);

        progressBar = (ProgressBar) view.findViewById(R.id.indicator);
        errorText = (TextView) view.findViewById(R.id.error_text);

        Context context = getContext();
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);

        recyclerView.setLayoutManager(layoutManager);

        // The callback's view is compared with R.id.menu_more: a tap on it opens the item popup,
        // any other tap plays the video, and a long press always opens the popup.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, recyclerView, new ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                int id = view.getId();
                if (id == R.id.menu_more) {
                    showItemMenu(position);
                } else {
                    playVideo(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showItemMenu(position);
            }
        }));

        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // totalCount comes from the last server answer; for example with "tt" 120 and 40
                // rows loaded another page is requested, at 120 rows nothing more is asked.
                // loadVideos sets totalCount to 0, so no page is requested until the first answer
                // arrives.
                if (totalItemsCount < totalCount) {
                    // Triggered only when new data needs to be appended to the list
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(true);
                    }
                    loadMoreVideos();
                }
            }
        };

        if (scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start loading
        if (params != null) {
            // Opening the fragment with a video search records its query in recent suggestions,
            // the same as a typed submit.
            if (params.getType() == SearchParams.SearchKind.SEARCH_VIDEO) {
                SearchVideoSuggestionsProvider.saveRecentQuery(getContext(), params.getQuery());
            }
            try {
                // The first load runs 200 ms later on the main thread's Handler; the fragment may
                // be detached by then, which loadVideos guards with isAdded. The catch covers only
                // the scheduling, not the load itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadVideos();
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys newInstance uses; params here is the current search, including one
        // submitted after creation.
        outState.putInt(ARG_ATP, type);
        outState.putInt(ARG_ASTP, subType);
        outState.putParcelable(ARG_Q, params);
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture and by a query submit; the scroll listener's paging state is
        // reset so paging starts over for the new list.
        if (scrollListener != null) {
            scrollListener.reset();
        }
        loadVideos();
    }

    /**
     * Highest "no" among all items received since the last full load; sent as the paging cursor by
     * loadMoreVideos.
     */
    private int maxVideoNo;
    /**
     * Server total from "tt"; onLoadMore stops asking for pages once the loaded row count reaches
     * it.
     */
    private int totalCount;
    // The next page's request in flight. A new load cancels it, so that its answer, which belongs
    // to the list being replaced, is dropped.
    private Request<?> pageRequest;

    private void loadVideos() {
        if (!isAdded()) {
            return;
        }

        // 프로그레스 시작
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        if (pageRequest != null) {
            // Volley does not deliver a cancelled request's response to its listener.
            pageRequest.cancel();
        }
        // Reset so onLoadMore sees a total of 0 and stays idle until the new first page arrives,
        // and so the next page cursor is computed from the new list only.
        maxVideoNo = 0;
        totalCount = 0;

        // Request a string response from the provided URL.
        String url = KpopTubeHelper.getSecondaryBaseUrl();

        // POST whose form body comes from the getParams override at the end of this request.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The answer can arrive after the fragment is detached; then it is dropped
                        // without touching any views.
                        if (!isAdded()) {
                            return;
                        }

                        List<VideoItem> videoItems = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The total is updated before the items are parsed, so it changes even
                            // when "vd" is missing.
                            totalCount = AppUtils.parseIntSafe(jsonObject.optString("tt"));

                            JSONArray videoArray = jsonObject.optJSONArray("vd");
                            if (videoArray != null) {
                                videoItems = new ArrayList<>();
                                // maxVideoNo keeps the largest "no" seen, e.g. items numbered 17,
                                // 42, 30 leave it at 42.
                                for (int i = 0; i < videoArray.length(); ++i) {
                                    JSONObject video = videoArray.optJSONObject(i);

                                    String no = video.optString("no");

                                    videoItems.add(KpopTubeHelper.parseVideoItem(video));

                                    int _no = AppUtils.parseIntSafe(no);
                                    if (_no > maxVideoNo) {
                                        maxVideoNo = _no;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        // Three outcomes: a non-empty "vd" replaces the list, an empty "vd" shows
                        // the empty-video message, and a missing "vd" or unparsable body shows the
                        // error text.
                        if (videoItems != null) {
                            if (videoItems.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                if (adapter != null) {
                                    // Clearing first makes addItems see an empty list, so both
                                    // steps notify a full data change rather than a range insert.
                                    adapter.clearItems();
                                    adapter.addItems(videoItems);
                                }
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                errorText.setText(R.string.empty_video);
                                errorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            errorText.setText(R.string.error);
                            errorText.setVisibility(View.VISIBLE);
                        }

                        // Stops the spinner whether it was started by a swipe or by onLoadMore.
                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed first page hides the whole list and shows the Volley error's name in
                // its place.
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                errorText.setText(AppUtils.getErrorName(error));
                errorText.setVisibility(View.VISIBLE);

                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The first page is always requested with a cursor and total of zero.
                return KpopTubeHelper.buildParamsFor(0, 0, params);
            }
        };

        stringRequest.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        // Add the request to the RequestQueue.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Appends the next page; unlike loadVideos it resets nothing and leaves any error text as it
     * is.
     */
    private void loadMoreVideos() {
        if (!isAdded()) {
            return;
        }

        // 프로그레스 시작
        progressBar.setVisibility(View.VISIBLE);

        // Request a string response from the provided URL.
        String url = KpopTubeHelper.getSecondaryBaseUrl();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) {
                            return;
                        }

                        List<VideoItem> videoItems = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The total is refreshed on every page, so onLoadMore follows the
                            // server if its total changes.
                            totalCount = AppUtils.parseIntSafe(jsonObject.optString("tt"));

                            JSONArray videoArray = jsonObject.optJSONArray("vd");
                            if (videoArray != null) {
                                videoItems = new ArrayList<>();
                                for (int i = 0; i < videoArray.length(); ++i) {
                                    JSONObject video = videoArray.optJSONObject(i);

                                    String no = video.optString("no");

                                    videoItems.add(KpopTubeHelper.parseVideoItem(video));

                                    int _no = AppUtils.parseIntSafe(no);
                                    if (_no > maxVideoNo) {
                                        maxVideoNo = _no;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        // An empty or unparsable page appends nothing and shows no error; the list
                        // keeps what it has.
                        if (videoItems != null && videoItems.size() > 0) {
                            if (adapter != null) {
                                adapter.addItems(videoItems);
                            }
                        }

                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed later page keeps the loaded rows visible; only the progress indicators
                // are stopped.
                progressBar.setVisibility(View.GONE);

                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Read at send time; e.g. after a first page with items up to "no" 42 and "tt" 120
                // this sends 42 and 120.
                return KpopTubeHelper.buildParamsFor(maxVideoNo, totalCount, params);
            }
        };

        stringRequest.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        // Kept so a following loadVideos can cancel this page request before replacing the list.
        pageRequest = stringRequest;
        // Add the request to the RequestQueue.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    @Override
    public void scrollToTop() {
        // An offset of 0 places the first row flush with the top of the list.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    private void playVideo(int position) {
        VideoItem item = adapter.getItem(position);
        if (item != null) {
            // An out-of-range position gives a null item and nothing is started; the search kind
            // is sent as its enum ordinal.
            SinglePlayerActivity.start(getContext(), item, subType, params.getType().ordinal());
        }
    }

    private void searchChannel(int position) {
        VideoItem item = adapter.getItem(position);
        if (item != null) {
            SearchVideoActivity.startWithQuery(getContext(), item.getSearchKeyword(), item.getChannelId());
        }
    }

    private void viewChannel(int position) {
        VideoItem item = adapter.getItem(position);
        if (item != null) {
            ChannelTopicActivity.start(getContext(), item.getChannelId(), item.getChannelTitle());
        }
    }

    /**
     * Bails out when detached, without a context, or when the position no longer maps to an item.
     */
    private void showItemMenu(int position) {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        VideoItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // The popup is anchored to the row view that the layout manager holds at this position.
        PopupMenu popup = new PopupMenu(context, layoutManager.findViewByPosition(position));
        Menu menu = popup.getMenu();
        // Each entry encodes the action as its group id, a string resource id, and the adapter
        // position as its item id; onMenuItemClick decodes both.
        menu.add(R.string.play_video, position, 0, getString(R.string.play_video, item.getTitle()));
        // Channel search is offered only when the list itself comes from a video search.
        if (params.getType() == SearchParams.SearchKind.SEARCH_VIDEO) {
            menu.add(R.string.search_channel, position, 0, getString(R.string.search_channel, item.getChannelTitle()));
        }
        menu.add(R.string.view_channel, position, 0, getString(R.string.view_channel, item.getChannelTitle()));
        // The label follows the current favorite membership, but the group stays add_to_favorites,
        // so one handler toggles either way.
        if (PlaylistType.FAVORITE.containsVideo(item)) {
            menu.add(R.string.add_to_favorites, position, 0, R.string.remove_from_favorites);
        } else {
            menu.add(R.string.add_to_favorites, position, 0, R.string.add_to_favorites);
        }

        if (PlaylistType.PLAYLIST.containsVideo(item)) {
            menu.add(R.string.add_to_playlist, position, 0, R.string.remove_from_playlist);
        } else {
            menu.add(R.string.add_to_playlist, position, 0, R.string.add_to_playlist);
        }

        menu.add(R.string.share, position, 0, R.string.share);

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The item id carries the adapter position set in showItemMenu, and the group id selects
        // the action.
        int position = item.getItemId();
        switch (item.getGroupId()) {
            case R.string.play_video:
                playVideo(position);
                return true;

            case R.string.search_channel:
                searchChannel(position);
                return true;

            case R.string.view_channel:
                viewChannel(position);
                return true;

            case R.string.share:
                VideoItem videoItem = adapter.getItem(position);
                if (videoItem != null) {
                    PlayerLauncher.shareVideo(getActivity(), videoItem);
                }
                return true;

            case R.string.add_to_playlist: {
                VideoItem _item = adapter.getItem(position);
                if (_item != null) {
                    Context context = getContext();
                    // When toggleVideo returns true the playlist is saved to disk; otherwise the
                    // add-to-playlist dialog is shown and nothing is saved here.
                    if (PlaylistType.PLAYLIST.toggleVideo(_item)) {
                        PlaylistType.PLAYLIST.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToPlaylistDialog(context);
                    }
                }
            }
            return true;

            case R.string.add_to_favorites: {
                VideoItem _item = adapter.getItem(position);
                if (_item != null) {
                    Context context = getContext();
                    // Same pattern as the playlist case: save on a true result, otherwise show the
                    // favorites dialog.
                    if (PlaylistType.FAVORITE.toggleVideo(_item)) {
                        PlaylistType.FAVORITE.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToFavoritesDialog(context);
                    }
                }
            }
            return true;

            // These groups are consumed without any action.
            case R.string.videoinfo_update_to_karaoke:

            case R.string.videoinfo_update_to_fancam:
            case R.string.videoinfo_update_to_music_video:
            case R.string.videoinfo_update_to_music_teaser:
            case R.string.videoinfo_update_to_music_making_film:
            case R.string.videoinfo_update_to_music_dance_practice:
            case R.string.videoinfo_update_to_dance_cover:

            case R.string.videoinfo_update_to_tvshows_mnet:
            case R.string.videoinfo_update_to_tvshows_sbs:
            case R.string.videoinfo_update_to_tvshows_mbc:
            case R.string.videoinfo_update_to_tvshows_kbs:
            case R.string.videoinfo_update_to_tvshows_arirang:
            case R.string.videoinfo_update_to_video:

            case R.string.videoinfo:
            case R.string.videoinfo_enabled_false:
                return true;
        }
        // An unknown group returns false so the click is not marked as handled.
        return false;
    }

    /**
     * Holds the loaded videos in order; the list changes only through clearItems and addItems,
     * each of which notifies the RecyclerView.
     */
    public class VideoAdapter extends RecyclerView.Adapter {
        private List<VideoItem> items;

        public VideoAdapter() {
            items = new ArrayList<>();
        }

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public TextView channel;
            public TextView date;

            public VideoViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                title = (TextView) view.findViewById(R.id.title);
                channel = (TextView) view.findViewById(R.id.channel);
                date = (TextView) view.findViewById(R.id.date);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((VideoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public VideoViewHolder createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_videolist_item_hor, parent, false);
            return new VideoViewHolder(view);
        }

        public void bindItemView(VideoViewHolder holder, int position) {
            // The item is looked up by getBindingAdapterPosition, and getItem returns null for a
            // position outside the list, such as NO_POSITION (-1), leaving the row's views
            // unchanged.
            VideoItem item = getItem(holder.getBindingAdapterPosition());
            if (item != null) {
                // Thumbnails are loaded asynchronously by the image loader with the shared
                // THUMBNAIL options.
                ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), holder.thumbnail, ImageOptions.THUMBNAIL);
                holder.title.setText(item.getTitle());
                holder.channel.setText(item.getChannelTitle());
                holder.date.setText(item.getPublishedAt());
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        VideoItem getItem(int position) {
            // Any out-of-range position yields null, which each caller checks before acting.
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        void addItems(List<VideoItem> items) {
            // A null or empty batch is ignored, so no change is notified.
            if (items == null || items.isEmpty()) {
                return;
            }
            if (this.items != null) {
                int count = this.items.size();
                this.items.addAll(items);

                // Appending to a non-empty list notifies only the new range, e.g. 20 existing plus
                // 20 new gives notifyItemRangeInserted(20, 20); on an empty list a full change is
                // notified.
                if (count > 0) {
                    notifyItemRangeInserted(count, items.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        void clearItems() {
            // A change is notified only when the list actually held items.
            if (items != null && !items.isEmpty()) {
                items.clear();
                notifyDataSetChanged();
            }
        }
    }

}
