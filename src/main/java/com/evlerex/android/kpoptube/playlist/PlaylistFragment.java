/*
 * Shows a paged list of shared playlists fetched with POST requests, and lets the user search,
 * pull to refresh, open, edit and delete them. The tab type, set at creation, by applyFilter or by
 * a search, decides whether a request is made at all and whether item menus appear.
 * requestPlaylists replaces the list and resets the paging counters maxNumber and totalCount.
 * requestMorePlaylists is started by the endless scroll listener while fewer rows are loaded than
 * totalCount, and it appends rows using those counters. Edit and delete results come back through
 * onSubmitResult under request ids 1235 and 1236, which change or remove the adapter row in place;
 * the inner adapter shares the fragment's tab type, counters and views.
 */
package com.evlerex.android.kpoptube.playlist;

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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.model.PlaylistItem;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.SearchUtils;
import com.evlerex.android.kpoptube.SearchVideoSuggestionsProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own popup menus, pull-to-refresh and submit callbacks, so each of
 * those paths ends in a method of this class rather than in an anonymous object.
 */
public class PlaylistFragment extends Fragment implements PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        ItemTouchSupport.ActionListener, OnValueChangedListener, PlaylistApi.SubmitCallback {

    /**
     * tabType holds an R.id value and is compared against the my, my_empty and search
     * playlist-share ids; subTabType is only stored and restored.
     */
    private int tabType, subTabType;

    /**
     * Server-reported total from the "tt" field; the scroll listener asks for more only while the
     * loaded row count is below it, and it is zero until a first response arrives.
     */
    private int totalCount;
    /**
     * Largest "no" value seen across loaded rows; it is sent with totalCount as the paging
     * parameters of requestMorePlaylists and reset to 0 on every full reload.
     */
    private int maxNumber;
    /**
     * query, filterKey and filterValue are read by getParams when each request is built, so
     * changing them affects the next request only.
     */
    private String query;
    private String filterKey;
    private String filterValue;


    /**
     * Assigned only when onCreateOptionsMenu inflates the search menu; stays null while search is
     * disabled.
     */
    private SearchView searchView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;

    private PlaylistAdapter adapter;
    private ItemTouchSupport.EndlessScrollListener scrollListener;

    /**
     * Gates the search options menu in onCreateOptionsMenu.
     */
    private boolean searchEnabled;

    /**
     * Stores the flag into searchEnabled; onCreate sets it to false before super.onCreate, so the
     * search menu shows only if it is switched on again before the menu is built.
     */
    @Override
    public void setSaveEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    public boolean isSearchEnabled() {
        return this.searchEnabled;
    }

    /**
     * Uses the keys "atp" and "astp", the same ones onSaveInstanceState writes, so onCreate can
     * read the tab types from either bundle.
     */
    public static PlaylistFragment newInstance(int tabType, int subTabType) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putInt("atp", tabType);
        args.putInt("astp", subTabType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setSaveEnabled(false);
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the tab in use at save time is
        // restored, including a tab changed by applyFilter or by a search.
        if (savedInstanceState != null) {
            tabType = savedInstanceState.getInt("atp");
            subTabType = savedInstanceState.getInt("astp");
        } else {
            Bundle args = getArguments();
            tabType = args.getInt("atp");
            subTabType = args.getInt("astp");
        }

        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isSearchEnabled()) {
            return;
        }

        // Inflate the options menu from XML
        inflater.inflate(R.menu.menu_search_fragment, menu);

        // Associate the searchable configuration with the SearchView
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.search_playlists));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A blank or whitespace-only submission is ignored, but true is still returned, so
                // the SearchView treats the query as handled and runs no default search action.
                String trimQuery = query.trim();
                if (!TextUtils.isEmpty(trimQuery)) {
                    Context context = getContext();

                    // A query with special characters gets an error dialog and is neither saved as
                    // a suggestion nor sent.
                    if (SearchUtils.hasSpecialChars(trimQuery)) {
                        AlertDialogs.showAlertDialog(context, R.string.error, R.string.special_character_not_allowed,
                                true, android.R.string.ok, null, 0, null, 0, null);
                    } else {
                        // Saves the trimmed query as a recent suggestion, puts the trimmed text
                        // back into the field without resubmitting (false), and reloads in search
                        // mode, which switches tabType to the search tab.
                        SearchVideoSuggestionsProvider.saveRecentQuery(context, trimQuery);

                        searchView.setQuery(trimQuery, false);
                        PlaylistFragment.this.query = trimQuery;
                        loadPlaylists(true);
                    }
                }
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
                // Reads column 2 of the suggestion cursor and resubmits it with setQuery(query,
                // true), which runs onQueryTextSubmit, so the same trimming, character check and
                // saving apply to picked suggestions.
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                String query = cursor.getString(2);
                searchView.setQuery(query, true);
                return true;
            }

        });
        // Binds the activity's searchable configuration to this view, which connects it to the
        // recent-query suggestions.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        this.searchView = searchView;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The confirmation dialog opens only when the suggestion cursor has rows; with no
            // history the item is still consumed and nothing is shown.
            case R.id.action_clear_history:
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                if (cursor != null && cursor.getCount() > 0) {
                    showClearHistoryDialog();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Only the positive button clears the recent queries; the negative button just closes the
     * dialog.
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
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videolist, container, false);

        // The refresh layout may be missing from the layout, so every later use checks it for
        // null.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        progressBar = (ProgressBar) view.findViewById(R.id.indicator);
        errorText = (TextView) view.findViewById(R.id.error_text);

        final Context c = getContext();
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(c);
        recyclerView.setLayoutManager(layoutManager);
        // A tap on the row's more icon opens the item menu and any other tap opens the viewer; a
        // long press opens the menu only on the "my" tab, matching where the adapter shows the
        // icon.
        recyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(c, recyclerView, new ItemTouchSupport.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (view.getId() == R.id.menu_more) {
                    showItemMenu(position);
                } else {
                    openPlaylist(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (tabType == R.id.action_bottombar_playlistshare_my) {
                    showItemMenu(position);
                }
            }
        }));

        // PlaylistAdapter is an inner class, so it needs this fragment instance and reads its
        // tabType, counters and views directly.
        adapter = this.new PlaylistAdapter();
        recyclerView.setAdapter(adapter);

        // Loads the next page only while fewer rows are loaded than totalCount; for example with
        // 20 rows and a total of 45 it requests more, and at 45 it does nothing. The refresh
        // spinner stays on until the response or error stops it.
        scrollListener = new ItemTouchSupport.EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (totalItemsCount < totalCount) {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(true);
                    }
                    requestMorePlaylists();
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
        try {
            // Defers the first load by 200 ms through a Handler on the current thread's looper;
            // loadPlaylists(false) makes no request on the my_empty tab.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPlaylists(false);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current tab types, not the original arguments, under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("atp", tabType);
        savedInstanceState.putInt("astp", subTabType);
    }

    /**
     * Acts only when the tab actually changes; a call with the same tab and a new query or filter
     * is ignored. The my_empty tab shows a sign-in message and makes no request, while any other
     * tab reloads with the new query and filter.
     */
    public void applyFilter(int tabType, String query, String key, String value) {
        if (tabType == R.id.action_bottombar_playlistshare_my_empty) {
            if (this.tabType != tabType) {
                this.tabType = tabType;
                this.query = query;
                this.filterKey = key;
                this.filterValue = value;

                recyclerView.setVisibility(View.GONE);
                errorText.setText(R.string.sign_in_to_continue_title);
                errorText.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.tabType != tabType) {
                this.tabType = tabType;
                this.query = query;
                this.filterKey = key;
                this.filterValue = value;
                loadPlaylists(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the first page; on the my_empty tab it only stops the spinner.
        loadPlaylists(false);
    }

    /**
     * Resets the scroll listener first so its page counting starts over with the new list;
     * searchMode forces the search tab before requesting.
     */
    private void loadPlaylists(boolean searchMode) {
        if (scrollListener != null) {
            scrollListener.reset();
        }

        if (searchMode) {
            tabType = R.id.action_bottombar_playlistshare_search;
            requestPlaylists();
        } else {
            if (tabType == R.id.action_bottombar_playlistshare_my_empty) {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                requestPlaylists();
            }
        }
    }

    /**
     * Skipped when the fragment is detached, since the views and context would not be usable.
     */
    private void requestPlaylists() {
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        // Clearing the counters before sending makes getParams send the first page, and it stops
        // onLoadMore from paging until the new total arrives.
        maxNumber = 0;
        totalCount = 0;

        String url = PlaylistApi.getServerUrl();
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response can arrive after the fragment has been detached, so nothing
                        // is touched in that case.
                        if (!isAdded()) {
                            return;
                        }

                        List<PlaylistItem> items = null;
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            totalCount = AppUtils.parseIntSafe(jsonObj.optString("tt"));

                            // A missing "pl" array or unparseable JSON leaves items null and shows
                            // the error text; an empty array shows the empty-playlist text
                            // instead.
                            JSONArray jsonArray = jsonObj.optJSONArray("pl");
                            if (jsonArray != null) {
                                items = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    String no = jsonObject.optString("no");

                                    PlaylistItem item = PlaylistApi.parsePlaylist(jsonObject);
                                    items.add(item);

                                    // Keeps the highest "no" value of the page; for rows numbered
                                    // 57, 56 and 55, maxNumber ends at 57.
                                    int number = AppUtils.parseIntSafe(no);
                                    if (number > maxNumber) {
                                        maxNumber = number;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        if (items != null) {
                            if (items.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                // Clearing first leaves the adapter empty, so addPlaylists takes
                                // its notifyDataSetChanged branch for the new rows.
                                adapter.clearPlaylists();
                                adapter.addPlaylists(items);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                errorText.setText(R.string.empty_playlist);
                                errorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            errorText.setText(R.string.error);
                            errorText.setVisibility(View.VISIBLE);
                        }

                        // Stops the spinner on every success outcome, whether rows, empty or error
                        // text was shown.
                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error hides the list and shows the error name from AppUtils
                        // instead of the rows.
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        errorText.setText(AppUtils.getErrorName(error));
                        errorText.setVisibility(View.VISIBLE);

                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the current query and
                // filter are sent with page parameters 0 and 0.
                return PlaylistApi.buildQueryParams(0, 0, query, filterKey, filterValue);
            }
        };

        jsObjRequest.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        RequestManager.getInstance(getContext()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Unlike requestPlaylists, this keeps the counters and the error text and only appends rows to
     * the current list.
     */
    private void requestMorePlaylists() {
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        String url = PlaylistApi.getServerUrl();
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) {
                            return;
                        }

                        List<PlaylistItem> items = null;
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // totalCount is refreshed from every page, so a changed server total
                            // moves the limit that onLoadMore checks.
                            totalCount = AppUtils.parseIntSafe(jsonObj.optString("tt"));

                            JSONArray jsonArray = jsonObj.optJSONArray("pl");
                            if (jsonArray != null) {
                                items = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    String no = jsonObject.optString("no");

                                    PlaylistItem item = PlaylistApi.parsePlaylist(jsonObject);
                                    items.add(item);

                                    int number = AppUtils.parseIntSafe(no);
                                    if (number > maxNumber) {
                                        maxNumber = number;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);

                        // An empty page or a parse failure leaves the loaded rows as they are and
                        // shows no message.
                        if (items != null) {
                            if (items.size() > 0) {
                                if (adapter != null) {
                                    adapter.addPlaylists(items);
                                }
                            }
                        }

                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the rows already loaded stay visible; only the progress
                        // indicators are stopped.
                        progressBar.setVisibility(View.GONE);

                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the current maxNumber and totalCount, which the server uses to pick the
                // next page; removeItem keeps both in step after a deletion.
                return PlaylistApi.buildQueryParams(maxNumber, totalCount, query, filterKey, filterValue);
            }
        };

        jsObjRequest.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        RequestManager.getInstance(getContext()).addToRequestQueue(jsObjRequest);
    }

    private void scrollToTop() {
        // Does nothing when the list is empty, so the layout manager is never scrolled with no
        // rows.
        if (hasItems()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /** The host's bottom button, which shows the "top" icon on this page. */
    @Override
    public void scrollToBottom() {
        // Hands off to scrollToTop, so the button lands on the first row.
        scrollToTop();
    }

    private boolean hasItems() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    private void openPlaylist(int position) {
        // getPlaylist returns null for an out-of-range position, so a stale position opens
        // nothing.
        PlaylistItem data = adapter.getPlaylist(position);
        if (data != null) {
            //view only
            PlaylistShareViewerActivity.start(getContext(), data);
        }
    }

    private void showItemMenu(int position) {
        if (!isAdded()) return;

        Context c = getContext();
        if (c == null) return;

        PlaylistItem data = adapter.getPlaylist(position);
        if (data != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The popup is anchored to the row view for that position; each entry uses a string
            // resource id as its group id and the adapter position as its item id, which
            // onMenuItemClick decodes.
            PopupMenu popupMenu = new PopupMenu(c, layoutManager.findViewByPosition(position));
            Menu menu = popupMenu.getMenu();
            menu.add(R.string.view_playlist, position, Menu.NONE, getString(R.string.view_playlist, data.getTitle()));
            menu.add(R.string.edit_playlist, position, Menu.NONE, R.string.edit_playlist);
            menu.add(R.string.delete, position, Menu.NONE, R.string.delete);

            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The adapter position comes from the item id, and the group id decides the action.
        int position = menuItem.getItemId();
        switch (menuItem.getGroupId()) {
            case R.string.view_playlist:
                openPlaylist(position);
                break;

            case R.string.download:
                break;

            // Opens the edit dialog with the row's name, title and description, aimed at this
            // fragment with code 1235, the same id onSubmitResult checks for edits.
            case R.string.edit_playlist:
                PlaylistItem data = adapter.getPlaylist(position);
                if (data != null) {
                    String playlistId = data.getName();
                    String title = data.getTitle();
                    String description = data.getDescription();

                    FragmentManager fm = getFragmentManager();
                    PlaylistEditDialogFragment fragment = PlaylistEditDialogFragment.newInstance(position, playlistId, title, description);
                    fragment.setTargetFragment(this, 1235);
                    fragment.show(fm, "puddf");
                }
                break;

            case R.string.delete:
                confirmDelete(position);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * The row is looked up again when the user confirms, and the request carries empty title and
     * description, the flag "0" and request id 1236; this fragment is passed as the callback that
     * receives the result.
     */
    private void confirmDelete(final int position) {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm_deletion);
        builder.setMessage(R.string.confirm_deletion_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlaylistItem data = adapter.getPlaylist(position);
                if (data != null) {
                    String name = data.getName();
                    String url = PlaylistApi.buildPlaylistUrl(data);
                    PlaylistApi.submitPlaylistRequest(context, position, name, "", "", "0", url, PlaylistFragment.this, 1236);
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onSubmitResult(int position, String title, String description, int requestId, boolean success, String message) {
        if (requestId == 1235) {
            String tile = success ? "" : getString(R.string.error);
            AlertDialogs.showAlertDialog(getContext(), tile, message, true, getString(android.R.string.ok), null, "", null, "", null);

            if (success) {
                PlaylistItem data = adapter.getPlaylist(position);
                if (data != null) {
                    // An empty title or description means that field was left as it was, so only
                    // non-empty values replace the stored ones.
                    boolean updatedTitle = !TextUtils.isEmpty(title);
                    boolean updatedDescription = !TextUtils.isEmpty(description);

                    if (updatedTitle) {
                        data.setTitle(title);
                    }
                    if (updatedDescription) {
                        data.setDescription(description);
                    }
                    // Only a title change refreshes the row, since the row shows the title but not
                    // the description.
                    if (updatedTitle) {
                        LinearLayoutManagerEX.notifyItemChanged(recyclerView, adapter, position);
                    }
                }

            }
        } else if (requestId == 1236) {
            String tile = success ? "" : getString(R.string.error);
            AlertDialogs.showAlertDialog(getContext(), tile, message, true, getString(android.R.string.ok), null, "", null, "", null);

            if (success) {
                // Removes the deleted row, which also adjusts the paging counters and the indexes
                // of the rows below it.
                adapter.removeItem(position);
            }
        }

    }

    /**
     * Holds the loaded rows in a list that is appended page by page and cleared only by a full
     * reload.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter {
        private List<PlaylistItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PlaylistAdapter.PlaylistViewHolder holder = (PlaylistAdapter.PlaylistViewHolder) viewHolder;

            // Looks the row up by its binding position; a position outside the list yields null
            // and leaves the holder unbound.
            PlaylistItem data = getPlaylist(holder.getBindingAdapterPosition());
            if (data != null) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(data.getThumbnailUrl(), holder.thumbnailView, ImageOptions.THUMBNAIL);
                holder.titleView.setText(data.getTitle());
                holder.ownerView.setText(data.getOwner());
                int nSongs = data.getSongCount();
                // Only counts above one use the plural string, so both 0 and 1 use song_one; for
                // example 3 gives song_other with 3.
                String songs = nSongs > 1 ? getString(R.string.song_other, nSongs) : getString(R.string.song_one, nSongs);
                holder.songCountView.setText(songs);
                holder.dateView.setText(data.getDate());

                // The more icon shows only on the "my" tab, matching where a long press opens the
                // item menu.
                if (tabType == R.id.action_bottombar_playlistshare_my) {
                    holder.menuView.setVisibility(View.VISIBLE);
                } else {
                    holder.menuView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_playlist_item, parent, false);
            PlaylistAdapter.PlaylistViewHolder holder = new PlaylistAdapter.PlaylistViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            // Reports zero when the list is null.
            return items != null ? items.size() : 0;
        }

        PlaylistItem getPlaylist(int position) {
            // Returns null instead of throwing for negative or too-large positions, which callers
            // rely on as a no-op check.
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        /**
         * A null or empty list changes nothing; appending to an empty list refreshes everything,
         * while appending to a filled one inserts a range at the old size, for example 20 new rows
         * after 20 existing ones insert at 20 with count 20.
         */
        void addPlaylists(List<PlaylistItem> list) {
            if (list == null || list.isEmpty()) {
                return;
            }

            if (items != null) {
                int itemCount = items.size();
                items.addAll(list);

                if (itemCount > 0) {
                    notifyItemRangeInserted(itemCount, list.size());
                } else {
                    notifyDataSetChanged();
                }
            }

        }

        /**
         * An already empty list sends no change notification.
         */
        void clearPlaylists() {
            if (items == null || items.isEmpty()) {
                return;
            }

            items.clear();

            notifyDataSetChanged();
        }

        public class PlaylistViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnailView;
            public TextView titleView;
            public TextView ownerView;
            public TextView songCountView;
            public TextView dateView;
            public ImageView menuView;


            /**
             * Looks up each child view once so onBindViewHolder can fill rows without further
             * searches.
             */
            public PlaylistViewHolder(View view) {
                super(view);
                thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
                titleView = (TextView) view.findViewById(R.id.title);
                ownerView = (TextView) view.findViewById(R.id.owner);
                songCountView = (TextView) view.findViewById(R.id.songs);
                dateView = (TextView) view.findViewById(R.id.date);
                menuView = (ImageView) view.findViewById(R.id.menu_more);

            }
        }

        /**
         * Removes one row, then lowers maxNumber and totalCount by one each (never below zero) so
         * the next page request stays aligned with the server after a deletion.
         */
        public void removeItem(int position) {
            if (items != null) {
                items.remove(position);

                LinearLayoutManagerEX.notifyItemRemoved(recyclerView, adapter, position);

                if (maxNumber > 0) {
                    maxNumber--;
                }
                if (totalCount > 0) {
                    totalCount--;
                }
                // For example with 10 rows, removing position 3 leaves 9; rows 3 to 8 each have
                // their index lowered and a change range starting at 3 with count 6 is sent. When
                // the last row is removed, the list is hidden and the empty-playlist text is
                // shown.
                int itemCount = items.size();
                if (itemCount > 0) {
                    if (position < itemCount) {
                        int positionEnd = itemCount - position;
                        // items after the removed one shift up by one
                        for (int i = position; i < itemCount; i++) {
                            PlaylistItem item = items.get(i);
                            item.decrementIndex();
                        }
                        LinearLayoutManagerEX.notifyItemRangeChanged(recyclerView, adapter, position, positionEnd);
                    }
                } else if (itemCount == 0) {
                    recyclerView.setVisibility(View.GONE);
                    errorText.setText(R.string.empty_playlist);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
