/*
 * Shows one tab's videos in a RecyclerView, loaded from the server, refreshed by swipe, with a
 * popup menu of actions for each item. The tab type and sub-tab type come from the fragment
 * arguments or saved state, and they decide the path. The four chart tabs (trending, top charts,
 * today's hotlists, brand new music) fetch their whole list with one GET JSON request and get an
 * options menu to play everything in the floating window or save it to a file. Other tabs load
 * with a form POST and fetch more pages through an endless scroll listener. Each response is
 * parsed into VideoItem lists held by the inner VideoAdapter, and it updates maxVideoNo and
 * totalCount, which become the next page's request parameters.
 */
package com.evlerex.android.kpoptube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evlerex.android.filechooser.FileChooserDialog;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.window.YouTubeWindow;
import com.evlerex.android.storage.StorageUtils;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for popup menu clicks, swipe refresh, the file chooser result and the ItemTouchSupport
 * callbacks. The three loaders share the adapter, the two counters and the views, and all of them
 * run their callbacks on Volley's response delivery.
 */
public class ChartFragment extends Fragment implements PopupMenu.OnMenuItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, FileChooserDialog.FileChosenListener,
        ItemTouchSupport.ActionListener, ItemTouchSupport.DataChangeListener {

    private VideoAdapter adapter;
    /**
     * Both values are R.string resource ids. tabType picks the loading path and the menus.
     * subTabType is also turned into a label with getString in the save dialogs.
     */
    private int tabType, subTabType;
    /**
     * maxVideoNo is the largest "no" among the loaded items and totalCount is the last "tt" value.
     * A first-page load resets both to 0, and loadNextPage sends them in its parameters.
     */
    private int maxVideoNo, totalCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;
    /**
     * Only set for tabs other than the four chart tabs, so it stays null for chart tabs and every
     * use is null-checked.
     */
    private ItemTouchSupport.EndlessScrollListener endlessScrollListener;

    /**
     * The keys written here are the same ones onCreate reads back and onSaveInstanceState writes,
     * so they must stay in step.
     */
    public static ChartFragment newInstance(int tabType, int subTabType) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        // 탭 구분자
        args.putInt("atp", tabType);
        // 세부 탭 구분자
        args.putInt("astp", subTabType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments. Without saved state getArguments() is dereferenced
        // directly, so the fragment must be created through newInstance.
        if (savedInstanceState != null) {
            tabType = savedInstanceState.getInt("atp");
            subTabType = savedInstanceState.getInt("astp");
        } else {
            tabType = getArguments().getInt("atp");
            subTabType = getArguments().getInt("astp");
        }

        // Options menu only for chart tabs
        if (tabType == R.string.trending
                || tabType == R.string.top_charts
                || tabType == R.string.todays_hotlists
                || tabType == R.string.brand_new_music) {
            // Only chart tabs request an options menu, so the play and save actions below are
            // reachable only from those tabs.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_videolist_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Replaces the FLOATING playlist with every item in the adapter and, if that succeeds,
            // opens the window at position 0. Nothing happens when the list is empty.
            case R.id.action_play:
                if (adapter.getItemCount() > 0) {
                    Context context = getContext();
                    if (PlaylistType.FLOATING.replaceVideosAndSave(context, adapter.getItems())) {
                        openFloatingWindow(0);
                    }
                }
                return true;
            case R.id.action_save:
                // The save dialog is shown only when external storage is available. itemId is
                // handed to the dialog so that onFileChosen can match the result to action_save.
                Context context = getContext();
                if (context != null) {
                    if (StorageUtils.isExternalStorageAvailable(context)) {
                        FragmentManager fm = getFragmentManager();
                        String fileName = AppUtils.buildFileName(context, tabType, subTabType);
                        // Offers a save dialog with the "kpl" extension and a file name built from
                        // the tab and sub-tab.
                        FileChooserDialog dialog = FileChooserDialog.newSaveDialog("kpl", "", getString(R.string.as_playlist), fileName);
                        dialog.setListener(itemId, this);
                        dialog.show(fm, "fcf");
                    } else {
                        StorageUtils.showExternalStorageError(context);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videolist, container, false);

        // Swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // Every later use of swipeRefreshLayout is null-checked, so the layout may leave it out
        // without crashes.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }

        // RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Tells RecyclerView that adapter changes do not change its own size, so inserts and
        // removals don't force a relayout of the parent.
        recyclerView.setHasFixedSize(true);

        // Progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.indicator);

        // Error text
        errorText = (TextView) rootView.findViewById(R.id.error_text);

        // Layout manager and item touch handling
        final Context context = getContext();
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
        recyclerView.setLayoutManager(layoutManager);
        // A tap on the more button (menu_more) opens the item menu, and a tap anywhere else on the
        // row plays the video. A long press always opens the menu.
        recyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(context, recyclerView, new ItemTouchSupport.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Relies on the touch listener reporting the specific child view that was hit, not
                // just the row, so the id check can tell the more button apart.
                int itemId = view.getId();
                if (itemId == R.id.menu_more) {
                    showItemMenu(position);
                } else {
                    playVideo(position);
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
                showItemMenu(position);
            }
        }));

        // A new adapter is made each time the view is created, so a recreated view starts empty
        // and the delayed load below fetches again.
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);

        // Scroll listener
        if (tabType != R.string.trending
                && tabType != R.string.top_charts
                && tabType != R.string.todays_hotlists
                && tabType != R.string.brand_new_music) {
            // Only paged tabs
            endlessScrollListener = new ItemTouchSupport.EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Fetches the next page only while fewer items are shown than the server's
                    // total. Example: with totalCount 120 and 40 items loaded it loads; once 120
                    // are loaded it stops.
                    if (totalItemsCount < totalCount) {
                        if (swipeRefreshLayout != null) {
                            // Turns on the swipe spinner by hand so the load-more is visible. Both
                            // loadNextPage callbacks turn it off again.
                            swipeRefreshLayout.setRefreshing(true);
                        }
                        loadNextPage();
                    }
                }
            };
        }
        if (endlessScrollListener != null) {
            recyclerView.addOnScrollListener(endlessScrollListener);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load list data
        try {
            // The first load is posted 200 ms later on the current thread's looper, the main
            // thread here. isRefresh is false, so the loaders skip the request if the adapter
            // already holds videos.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tabType == R.string.trending
                            || tabType == R.string.top_charts
                            || tabType == R.string.todays_hotlists
                            || tabType == R.string.brand_new_music) {
                        loadJsonList(false);
                    } else {
                        loadPostList(false);
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("atp", tabType);
        outState.putInt("astp", subTabType);
    }

    /**
     * A manual refresh resets the scroll listener's page state so paging starts over, and it
     * passes isRefresh true so the reload runs even when items are already shown.
     */
    @Override
    public void onRefresh() {
        // Reset endless scroll state of paged tabs
        if (endlessScrollListener != null) {
            endlessScrollListener.reset();
        }
        // Reload data from server
        if (tabType == R.string.trending
                || tabType == R.string.top_charts
                || tabType == R.string.todays_hotlists
                || tabType == R.string.brand_new_music) {
            loadJsonList(true);
        } else {
            loadPostList(true);
        }
    }

    /**
     * First-page loader for chart tabs. It issues a GET for a JSON object, then replaces the
     * adapter's contents or shows an empty or error message.
     */
    private void loadJsonList(boolean isRefresh) {
        if (!isAdded()) {
            return;
        }
        // If it isn't refresh, must check empty items
        // If it is refresh, ignore to check empty items
        if (!isRefresh && adapter != null) {
            if (adapter.hasVideos()) {
                return;
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        // Resets the counters so maxVideoNo is built only from this response's items.
        maxVideoNo = totalCount = 0;

        // Start network request
        String url = KpopTubeHelper.buildUrlForSection(0, 0, tabType, subTabType);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment is detached, so the views are not
                // touched in that case.
                if (!isAdded()) {
                    return;
                }
                List<VideoItem> videos = null;
                // Total count of videos
                totalCount = AppUtils.parseIntSafe(response.optString("tt"));
                // Parse data
                JSONArray array = response.optJSONArray("vd");
                // If "vd" is missing, videos stays null and the generic error is shown. An empty
                // "vd" array gives an empty list and the empty-video message.
                if (array != null) {
                    videos = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        String no = object.optString("no");
                        VideoItem item = KpopTubeHelper.parseVideoItem(object);
                        videos.add(item);

                        // Track the max no that used in offset of next page
                        int nextNo = AppUtils.parseIntSafe(no);
                        // Keeps the running maximum of the "no" values. Example: items numbered
                        // 57, 90, 12 leave maxVideoNo at 90.
                        if (nextNo > maxVideoNo) {
                            maxVideoNo = nextNo;
                        }
                    }
                }
                progressBar.setVisibility(View.GONE);

                // 결과에 따라 UI 렌더링
                if (videos != null) {
                    // Clearing before adding makes a refresh replace the list instead of appending
                    // to it. On the empty adapter, addItems then calls notifyDataSetChanged.
                    if (videos.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        // Render and fill data
                        if (adapter != null) {
                            // Clear all videos
                            adapter.clearItems();
                            // Add videos to bottom
                            adapter.addItems(videos);
                        }
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        // Display empty message
                        errorText.setText(R.string.empty_video);
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // System error
                    recyclerView.setVisibility(View.GONE);
                    errorText.setText(R.string.error);
                    errorText.setVisibility(View.VISIBLE);
                }
                // Stops the spinner whether the load came from a swipe or from load-more. The
                // isRefreshing check avoids a redundant call when it isn't spinning.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure hides the list entirely and shows the error name from AppUtils
                // in the error text.
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                errorText.setText(AppUtils.getErrorName(error));
                errorText.setVisibility(View.VISIBLE);

                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                error.printStackTrace();
            }
        });
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        // Requests go through the shared RequestManager queue for this context.
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * First-page loader for paged tabs. It works like loadJsonList, but it sends a form POST built
     * in getParams and parses the JSON from the raw string body.
     */
    private void loadPostList(boolean isRefresh) {
        if (!isAdded()) {
            return;
        }
        // If it isn't refresh, must check empty items
        // If it is refresh, ignore to check empty items
        if (!isRefresh && adapter != null) {
            if (adapter.hasVideos()) {
                return;
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        maxVideoNo = totalCount = 0;

        // Start network request
        String url = KpopTubeHelper.getTertiaryBaseUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                List<VideoItem> videos = null;
                // Only the JSONObject constructor can throw here. On a malformed body videos stays
                // null, which leads to the generic error message below.
                try {
                    JSONObject object = new JSONObject(response);
                    // Total count of videos
                    totalCount = AppUtils.parseIntSafe(object.optString("tt"));
                    // Parse data
                    JSONArray array = object.optJSONArray("vd");
                    if (array != null) {
                        videos = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            String no = json.optString("no");
                            VideoItem item = KpopTubeHelper.parseVideoItem(json);
                            videos.add(item);

                            // Track the max no that used in offset of next page
                            int nextNo = AppUtils.parseIntSafe(no);
                            if (nextNo > maxVideoNo) {
                                maxVideoNo = nextNo;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);

                // 결과에 따라 UI 렌더링
                if (videos != null) {
                    if (videos.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        // Render and fill data
                        if (adapter != null) {
                            // Clear all videos
                            adapter.clearItems();
                            // Add videos to bottom
                            adapter.addItems(videos);
                        }
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        // Display empty message
                        errorText.setText(R.string.empty_video);
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // System error
                    recyclerView.setVisibility(View.GONE);
                    errorText.setText(R.string.error);
                    errorText.setVisibility(View.VISIBLE);
                }
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                errorText.setText(AppUtils.getErrorName(error));
                errorText.setVisibility(View.VISIBLE);

                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body. Arguments 0, 0 ask for the
                // first page of this tab and sub-tab.
                return KpopTubeHelper.buildSectionParams(0, 0, tabType, subTabType);
            }
        };
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    // 다음 페이지 불러오기
    private void loadNextPage() {
        if (!isAdded()) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        // Start network request
        String url = KpopTubeHelper.getTertiaryBaseUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                List<VideoItem> videos = null;
                try {
                    JSONObject object = new JSONObject(response);
                    // Total count of videos
                    totalCount = AppUtils.parseIntSafe(object.optString("tt"));
                    // Parse data
                    JSONArray array = object.optJSONArray("vd");
                    if (array != null) {
                        videos = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            String no = json.optString("no");
                            VideoItem item = KpopTubeHelper.parseVideoItem(json);
                            videos.add(item);

                            // Track the max no that used in offset of next page
                            int nextNo = AppUtils.parseIntSafe(no);
                            if (nextNo > maxVideoNo) {
                                maxVideoNo = nextNo;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);

                // An empty or unparsable page adds nothing, so the list stays as it was.
                if (videos != null) {
                    if (videos.size() > 0) {
                        // Render and fill data
                        if (adapter != null) {
                            // Add videos to bottom
                            adapter.addItems(videos);
                        }
                    }
                }
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Reads the fields rather than values captured at creation, sending the cursor
                // from the loaded pages. Example: after a first page with highest no 90 and tt
                // 120, this sends (90, 120, tabType, subTabType).
                return KpopTubeHelper.buildSectionParams(maxVideoNo, totalCount, tabType, subTabType);
            }
        };
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Called back by the file chooser with the id set in onOptionsItemSelected. It writes the
     * adapter's current items to the chosen file and reports the result in a dialog.
     */
    @Override
    public void onFileChosen(int itemId, File chosenFile) {
        if (itemId == R.id.action_save) {
            if (PlaylistType.exportToFile(adapter.getItems(), chosenFile)) {
                showSaveSuccessDialog(chosenFile.getName());
            } else {
                showSaveFailureDialog();
            }
        }
    }

    private void showSaveSuccessDialog(String fileName) {
        Context context = getContext();
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(R.string.save_success_title);
        // subTabType is used as a string resource id. Its line breaks become spaces so the label
        // reads as one phrase inside the message.
        String label = getString(subTabType).replace("\n", " ");
        dlgAlert.setMessage(getString(R.string.save_success_message, label, fileName));
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.create().show();
    }

    private void showSaveFailureDialog() {
        Context context = getContext();
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(R.string.save_failure_title);
        String label = getString(subTabType).replace("\n", " ");
        dlgAlert.setMessage(getString(R.string.save_failure_message, label));
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.create().show();
    }

    /**
     * scrollToPositionWithOffset with offset 0 puts the first item flush with the top. The
     * hasItems guard skips this when the list is empty.
     */
    @Override
    public void scrollToTop() {
        // Move to first item
        if (hasItems()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    public void scrollToBottom() {
        // Move to last item
        if (hasItems()) {
            int itemCount = adapter.getItemCount();
            // The last position is count minus one, e.g. 25 items scroll to position 24.
            int pos = itemCount - 1;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPosition(pos);
        }
    }

    private boolean hasItems() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    // Action from Item Touch Support
    private void playVideo(int position) {
        // getItem returns null for positions out of range, so a stale position does nothing.
        VideoItem item = adapter.getItem(position);
        if (item != null) {
            Context context = getContext();
            // Route to youtube player screen
            SinglePlayerActivity.start(context, item, tabType, subTabType);
        }
    }

    private void searchChannel(int position) {
        VideoItem item = adapter.getItem(position);
        if (item != null) {
            Context context = getContext();
            // Searches with the item's search keyword, limited to the item's channel id.
            SearchVideoActivity.startWithQuery(context, item.getSearchKeyword(), item.getChannelId());
        }
    }

    private void viewChannel(int position) {
        VideoItem item = adapter.getItem(position);
        if (item != null) {
            Context context = getContext();
            ChannelTopicActivity.start(context, item.getChannelId(), item.getChannelTitle());
        }
    }

    /**
     * Builds the popup on the fly. Each entry's group id is its action's string resource and its
     * item id is the adapter position, and onMenuItemClick reads both back. The menu is anchored
     * to the row view found by position.
     */
    private void showItemMenu(int position) {
        if (!isAdded()) {
            return;
        }
        final Context context = getContext();
        if (context == null) {
            return;
        }

        VideoItem item = adapter.getItem(position);
        if (item != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            PopupMenu popup = new PopupMenu(context, layoutManager.findViewByPosition(position));

            Menu menu = popup.getMenu();
            menu.add(R.string.play_video, position, Menu.NONE, getString(R.string.play_video, item.getTitle()));
            menu.add(R.string.search_channel, position, Menu.NONE, getString(R.string.search_channel, item.getChannelTitle()));
            menu.add(R.string.view_channel, position, Menu.NONE, getString(R.string.view_channel, item.getChannelTitle()));
            // The label flips to remove when the video is already a favorite, but the group id
            // stays add_to_favorites, so one toggle in onMenuItemClick handles both cases.
            if (PlaylistType.FAVORITE.containsVideo(item)) {
                menu.add(R.string.add_to_favorites, position, Menu.NONE, R.string.remove_from_favorites);
            } else {
                menu.add(R.string.add_to_favorites, position, Menu.NONE, R.string.add_to_favorites);
            }
            // Same label-versus-group-id scheme as the favorites entry, using the PLAYLIST list.
            if (PlaylistType.PLAYLIST.containsVideo(item)) {
                menu.add(R.string.add_to_playlist, position, Menu.NONE, R.string.remove_from_playlist);
            } else {
                menu.add(R.string.add_to_playlist, position, Menu.NONE, R.string.add_to_playlist);
            }
            menu.add(R.string.share, position, Menu.NONE, R.string.share);
            // The floating-window entry is only offered on the four chart tabs.
            if (tabType == R.string.trending
                    || tabType == R.string.top_charts
                    || tabType == R.string.todays_hotlists
                    || tabType == R.string.brand_new_music) {
                // Only chart tabs
                menu.add(R.string.play_floating_window_player, position, Menu.NONE, R.string.play_floating_window_player);
            }
            popup.setOnMenuItemClickListener(this);

            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Dispatches on the group id, while the item id holds the adapter position set in
        // showItemMenu.
        switch (item.getGroupId()) {
            case R.string.play_video:
                playVideo(itemId);
                break;
            case R.string.search_channel:
                searchChannel(itemId);
                break;
            case R.string.view_channel:
                viewChannel(itemId);
                break;
            case R.string.add_to_favorites: {
                VideoItem curItem = adapter.getItem(itemId);
                if (curItem != null) {
                    Context context = getContext();
                    // When toggle returns true, only the favorites list is saved; otherwise
                    // the add-to-favorites dialog is shown.
                    if (PlaylistType.FAVORITE.toggleVideo(curItem)) {
                        PlaylistType.FAVORITE.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToFavoritesDialog(context);
                    }
                }
                break;
            }
            case R.string.add_to_playlist: {
                VideoItem curItem = adapter.getItem(itemId);
                if (curItem != null) {
                    Context context = getContext();
                    // Same pattern as the favorites case: a true result saves the playlist, and
                    // otherwise the add-to-playlist dialog is shown.
                    if (PlaylistType.PLAYLIST.toggleVideo(curItem)) {
                        PlaylistType.PLAYLIST.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToPlaylistDialog(context);
                    }

                }
                break;
            }
            case R.string.share:
                VideoItem curItem = adapter.getItem(itemId);
                if (curItem != null) {
                    Activity activity = getActivity();
                    // Sharing is handled by PlayerLauncher with the host activity.
                    PlayerLauncher.shareVideo(activity, curItem);
                }
                break;
            case R.string.play_floating_window_player:
                // Need permission
                VideoItem videoItem = adapter.getItem(itemId);
                if (videoItem != null) {
                    Context context = getContext();
                    // Replaces the FLOATING playlist with the whole list, then opens the window at
                    // the tapped position so playback starts from that item.
                    if (PlaylistType.FLOATING.replaceVideosAndSave(context, adapter.getItems())) {
                        openFloatingWindow(itemId);
                    }
                }
                break;
            // These group ids are consumed with no action, so the click still counts as handled.
            case R.string.videoinfo:
            case R.string.videoinfo_enabled_false:
                break;
            default:
                // Switches on the same group id again. The video-info update ids are consumed, and
                // any other id returns false so the click is reported as not handled.
                switch (item.getGroupId()) {
                    case R.string.videoinfo_update_to_video:
                    case R.string.videoinfo_update_to_music_video:
                    case R.string.videoinfo_update_to_music_making_film:
                    case R.string.videoinfo_update_to_music_dance_practice:
                    case R.string.videoinfo_update_to_music_teaser:
                    case R.string.videoinfo_update_to_fancam:
                    case R.string.videoinfo_update_to_dance_cover:
                    case R.string.videoinfo_update_to_karaoke:
                    case R.string.videoinfo_update_to_tvshows_mbc:
                    case R.string.videoinfo_update_to_tvshows_kbs:
                    case R.string.videoinfo_update_to_tvshows_mnet:
                    case R.string.videoinfo_update_to_tvshows_sbs:
                    case R.string.videoinfo_update_to_tvshows_arirang:
                        break;
                    default:
                        return false;
                }
        }
        return true;
    }

    private void openFloatingWindow(int position) {
        checkOverlayPermission(position);
    }

    /**
     * On API 23 and up without overlay permission, this only opens the system overlay settings for
     * this package and does not start the window. The user must choose the action again after
     * granting it. Below API 23, no runtime check is needed.
     */
    private void checkOverlayPermission(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                try {
                    // If no activity handles the settings intent, the exception is only logged.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                startFloatingWindow(position);
            }
        } else {
            startFloatingWindow(position);
        }
    }

    /**
     * Starts the floating window with a bundle holding the floating tab id, the start index and
     * the video item as a Parcelable.
     */
    private void startFloatingWindow(int position) {
        VideoItem videoItem = adapter.getItem(position);
        if (videoItem != null) {
            // 매개변수
            Bundle bundle = new Bundle();
            bundle.putInt("atp", R.string.floating);
            bundle.putInt("aidx", position);
            bundle.putParcelable("avd", videoItem);
            YouTubeWindow.start(getContext(), bundle);
        }
    }

    /**
     * Owns the list of videos shown in the RecyclerView. The field is never reassigned, and the
     * fragment reads it through getItem, getItems and hasVideos.
     */
    public class VideoAdapter extends RecyclerView.Adapter {

        private List<VideoItem> items = new ArrayList<>();

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title, channel, date;

            public VideoViewHolder(View v) {
                super(v);
                thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                title = (TextView) v.findViewById(R.id.title);
                channel = (TextView) v.findViewById(R.id.channel);
                date = (TextView) v.findViewById(R.id.date);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((VideoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public VideoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_videolist_item_hor, parent, false);
            return new VideoViewHolder(v);
        }

        public void bindItemViewHolder(VideoViewHolder viewHolder, int position) {
            // Looks up the item by getBindingAdapterPosition instead of the position argument.
            // getItem returns null for NO_POSITION (-1), so that case leaves the row unchanged.
            VideoItem item = getItem(viewHolder.getBindingAdapterPosition());
            if (item != null) {
                // Thumbnail
                ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), viewHolder.thumbnail, ImageOptions.THUMBNAIL);
                // Text
                viewHolder.title.setText(item.getTitle());
                viewHolder.channel.setText(item.getChannelTitle());
                viewHolder.date.setText(item.getPublishedAt());
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        VideoItem getItem(int position) {
            // Returns null for negative or too-large positions instead of throwing. Callers such
            // as playVideo and the menu actions rely on this.
            return (items != null && position >= 0) && position < items.size() ? items.get(position) : null;
        }

        /**
         * Appends to the end. Null or empty input returns without notifying.
         */
        void addItems(List<VideoItem> data) {
            if (data == null || data.isEmpty()) {
                return;
            }
            if (items != null) {
                int positionStart = items.size();
                items.addAll(data);
                // A non-empty list gets a range insert starting at the old size. Example: 20 items
                // plus 10 notifies inserts at 20 with count 10. An empty list gets a full
                // notifyDataSetChanged.
                if (positionStart > 0) {
                    notifyItemRangeInserted(positionStart, data.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns early when already empty, so no change notification fires for an empty list.
         */
        void clearItems() {
            if (items == null || items.isEmpty()) {
                return;
            }
            items.clear();
            notifyDataSetChanged();
        }

        boolean hasVideos() {
            return items != null && !items.isEmpty();
        }

        /**
         * Returns the adapter's own list, not a copy. The floating playlist and file export
         * receive this same list.
         */
        List<VideoItem> getItems() {
            return items;
        }
    }
}
