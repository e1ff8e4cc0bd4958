/*
 * Shows a paged list of artists fetched by POST requests, with a popup menu for each artist that
 * offers search, topic, channel and social links. onActivityCreated posts a delayed reloadList,
 * which resets endless scrolling and calls loadArtists for the first page. Scrolling near the end
 * calls loadNextPage, which sends maxItemNo and totalCount so the server can continue the list.
 * Both response handlers parse the same JSON shape, update those two counters and feed
 * ArtistAdapter. The first page replaces the adapter's contents, and later pages are appended.
 * When search is enabled, submitting a query from the options-menu SearchView saves it as a recent
 * suggestion and reloads the list with that query and an empty filter.
 */
package com.evlerex.android.kpoptube.artist;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.SearchUtils;
import com.evlerex.android.kpoptube.SearchVideoActivity;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.model.Artist;
import com.evlerex.android.kpoptube.SearchVideoSuggestionsProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistSearchFragment extends Fragment implements
        PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        ItemTouchSupport.ActionListener, OnValueChangedListener {

    /**
     * Selects the request URL through ArtistParser.selectSortValue. It comes from saved state or
     * the "atp" argument, changes through updateSearch, and becomes
     * R.id.action_bottombar_artist_search when a typed search reloads the list.
     */
    private int artistType;
    /**
     * Kept with artistType across recreation under "astp".
     */
    private int artistSubType;

    /**
     * Sent with every page request through buildQueryParams, together with queryFilter; set by a
     * submitted search or by updateSearch.
     */
    private String query;
    private String queryFilter;

    /**
     * Largest "no" value seen in the loaded entries. Each first-page load resets it to 0, and
     * loadNextPage sends it so the next page can follow on.
     */
    private int maxItemNo;
    /**
     * Copied from the "tt" field of the latest response, which is 0 when the field is missing.
     * onLoadMore asks for more only while the adapter holds fewer items than this. For example,
     * with tt=45 and 20 items loaded it loads again; at 45 items it stops.
     */
    private int totalCount;
    // The next page's request in flight. A new load cancels it, so that its answer, which belongs
    // to the list being replaced, is dropped.
    private Request<?> pageRequest;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;

    private ArtistAdapter adapter;
    private ItemTouchSupport.EndlessScrollListener endlessScrollListener;

    private SearchView searchView;
    /**
     * Decides whether onCreateOptionsMenu adds the search view.
     */
    private boolean searchEnabled;

    /**
     * Stores the flag that onCreateOptionsMenu checks. onCreate sets it to false first, so the
     * search view appears only if a caller enables it before the options menu is built.
     */
    @Override
    public void setSaveEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Packs both types into the arguments under "atp" and "astp"; onCreate reads them back when
     * there is no saved state.
     */
    public static ArtistSearchFragment newInstance(int artistType, int artistSubType) {
        ArtistSearchFragment fragment = new ArtistSearchFragment();

        Bundle args = new Bundle();
        args.putInt("atp", artistType);
        args.putInt("astp", artistSubType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // disable default search action
        setSaveEnabled(false);

        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a type changed by updateSearch and written by
        // onSaveInstanceState survives recreation.
        if (savedInstanceState != null) {
            artistType = savedInstanceState.getInt("atp");
            artistSubType = savedInstanceState.getInt("astp");
        } else {
            artistType = getArguments().getInt("atp");
            artistSubType = getArguments().getInt("astp");
        }

        // Without this, the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With search disabled, no menu is inflated and searchView stays null.
        if (isSearchEnabled()) {
            inflater.inflate(R.menu.menu_search_fragment, menu);

            MenuItem item = menu.findItem(R.id.action_search);
            SearchView view = (SearchView) item.getActionView();

            // set search submit button event handler
            view.setSubmitButtonEnabled(true);
            view.setQueryHint(getString(R.string.search_artists));
            view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String keyword) {
                    // Trimming first means a query of only spaces is ignored, and both the saved
                    // suggestion and the sent query carry no surrounding whitespace.
                    keyword = keyword.trim();
                    if (!TextUtils.isEmpty(keyword)) {
                        Context context = getContext();
                        // A keyword with special characters gets only an error dialog; nothing is
                        // saved or loaded.
                        if (SearchUtils.hasSpecialChars(keyword)) {
                            AlertDialogs.showAlertDialog(context, R.string.error,
                                    R.string.special_character_not_allowed, true, android.R.string.ok,
                                    null, 0, null, 0, null);
                        } else {
                            SearchVideoSuggestionsProvider.saveRecentQuery(context, keyword);
                            // Writes the trimmed text back with submit set to false, so the field
                            // shows the cleaned query without firing this listener again.
                            view.setQuery(keyword, false);

                            // load playable artist list by search result
                            query = keyword;
                            queryFilter = "";
                            reloadList(true);
                        }
                    }

                    // Returning true marks the submission as handled, so SearchView does not
                    // launch its own search intent.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does not trigger a request; only a submit loads results.
                    return true;
                }
            });

            // set search suggestion event handler
            view.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true consumes the selection, so SearchView does not rewrite the
                    // field as the user moves through suggestions.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // retrieve search result by query string action
                    Cursor cursor = view.getSuggestionsAdapter().getCursor();
                    cursor.moveToPosition(position);
                    String query = cursor.getString(2);

                    // load search result by suggestion query
                    view.setQuery(query, true);
                    return true;
                }
            });

            // associate the searchable configuration with the SearchView
            SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
            view.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // Kept for onOptionsItemSelected.
            this.searchView = view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_clear_history:
                // The confirmation dialog appears only when the suggestions cursor has rows; an
                // empty or null cursor consumes the click and does nothing.
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                if (cursor != null && cursor.getCount() > 0) {
                    showClearHistoryDialog();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button clears the saved recent queries; the negative button just dismisses
     * the dialog.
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
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_videolist, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        // The layout may lack a swipe container, so every later use of refreshLayout checks for
        // null.
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        progressBar = (ProgressBar) v.findViewById(R.id.indicator);
        errorText = (TextView) v.findViewById(R.id.error_text);

        Context context = getContext();
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
        recyclerView.setLayoutManager(layoutManager);
        // A tap and a long press both open the same item menu.
        recyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(context,
                recyclerView, new ItemTouchSupport.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                showItemMenu(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showItemMenu(position);
            }
        }));

        adapter = new ArtistAdapter();
        recyclerView.setAdapter(adapter);

        // Retain an instance so that the scroll state can be reset for new queries
        endlessScrollListener = new ItemTouchSupport.EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Compares the loaded count with totalCount from the last response. loadArtists
                // resets totalCount to 0 until its answer arrives, so scrolling during a
                // first-page load requests nothing.
                if (totalItemsCount < totalCount) {
                    if (refreshLayout != null) {
                        // Shows the swipe spinner during page loads; the page response handlers
                        // turn it off.
                        refreshLayout.setRefreshing(true);
                    }

                    loadNextPage();
                }
            }
        };
        if (endlessScrollListener != null) {
            // Adds the scroll listener to RecyclerView
            recyclerView.addOnScrollListener(endlessScrollListener);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Posts the first load 200 ms later on the main thread. reloadList(false) keeps the
            // current artistType, and loadArtists checks isAdded, so a fragment removed during the
            // delay loads nothing.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadList(false);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the current types, which onCreate prefers over the arguments when the fragment is
        // recreated.
        outState.putInt("atp", artistType);
        outState.putInt("astp", artistSubType);
    }

    /**
     * Acts only when the type differs. A call with the same type but a new query or filter changes
     * nothing; for example, a second call with the same type and another query is ignored.
     */
    public void updateSearch(int artistType, String query, String filter) {
        if (this.artistType != artistType) {
            this.artistType = artistType;
            this.query = query;
            this.queryFilter = filter;
            reloadList(false);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe reloads the first page; the response or error handler turns off the spinner.
        reloadList(false);
    }

    /**
     * Resetting the scroll listener restarts page counting for the new list. With updateType set
     * to true, the search URL is forced before loading.
     */
    private void reloadList(boolean updateType) {
        if(endlessScrollListener != null)
            endlessScrollListener.reset();
        if(updateType)
            artistType = R.id.action_bottombar_artist_search;
        loadArtists(true);
    }

    private void loadArtists(final boolean force) {
        // Views may not exist when the fragment is not attached, so the request is skipped.
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        // Resetting both counters makes the first-page parameters start from zero and keeps
        // onLoadMore idle until the new total arrives.
        maxItemNo = 0;
        totalCount = 0;

        String url = ArtistParser.selectSortValue(artistType);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An answer that arrives after the fragment is detached is dropped,
                        // because its views may no longer be usable.
                        if (!isAdded()) {
                            return;
                        }

                        List<Artist> allItems = null;
                        JSONObject objTop;
                        try {
                            objTop = new JSONObject(response);
                            totalCount = objTop.optInt("tt");

                            // A missing "art" array leaves allItems null and shows the error text
                            // below; an empty array shows the empty-list text instead.
                            JSONArray data = objTop.optJSONArray("art");
                            if (data != null) {
                                int cnt = data.length();
                                allItems = new ArrayList<>();
                                for (int i = 0; i < cnt; i++) {
                                    JSONObject obj = data.optJSONObject(i);
                                    int no = obj.optInt("no");
                                    Artist item = ArtistParser.parseArtist(obj);
                                    allItems.add(item);
                                    // Keeps the largest "no" seen; for example, entries with 3, 7
                                    // and 5 leave 7.
                                    if (no > maxItemNo) {
                                        maxItemNo = no;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON object fails before allItems is created,
                            // so it falls through to the error branch below.
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        if (allItems != null) {
                            if (allItems.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                if (adapter != null) {
                                    // Clearing before adding replaces the previous list; addItems
                                    // then does a full refresh because the list is empty.
                                    adapter.clear();
                                    adapter.addItems(allItems);
                                }
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                errorText.setText(R.string.empty_artist);
                                errorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            errorText.setText(R.string.error);
                            errorText.setVisibility(View.VISIBLE);
                        }

                        // Turns off the spinner started by a swipe or by onLoadMore.
                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        // The shown text comes from AppUtils.getErrorName for the Volley error.
                        errorText.setText(AppUtils.getErrorName(error));
                        errorText.setVisibility(View.VISIBLE);

                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The first page sends 0 for both paging values.
                return ArtistParser.buildQueryParams(0, 0, query, queryFilter);
            }
        };
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());

        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Unlike loadArtists, this never clears or hides the list. Its results are appended, and its
     * error handler only stops the indicators, so items already loaded stay on screen.
     */
    private void loadNextPage() {
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        String url = ArtistParser.selectSortValue(artistType);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) {
                            return;
                        }

                        List<Artist> allItems = null;
                        JSONObject objTop;
                        try {
                            objTop = new JSONObject(response);
                            // totalCount is refreshed from every page, so a changed total changes
                            // whether onLoadMore keeps paging.
                            totalCount = objTop.optInt("tt");

                            JSONArray data = objTop.optJSONArray("art");
                            if (data != null) {
                                int cnt = data.length();
                                allItems = new ArrayList<>();
                                for (int i = 0; i < cnt; i++) {
                                    JSONObject obj = data.optJSONObject(i);
                                    int no = obj.optInt("no");
                                    Artist item = ArtistParser.parseArtist(obj);
                                    allItems.add(item);
                                    if (no > maxItemNo) {
                                        maxItemNo = no;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        // A missing, empty or unparsable page adds nothing and leaves the list as
                        // it was.
                        if (allItems != null && allItems.size() > 0 && adapter != null) {
                            adapter.addItems(allItems);
                        }

                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);

                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // maxItemNo and totalCount are read when Volley builds the request body, so they
                // hold the values reached by the earlier pages.
                return ArtistParser.buildQueryParams(maxItemNo, totalCount, query, queryFilter);
            }
        };
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
        // Stored so that the next loadArtists can cancel it.
        pageRequest = request;

        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    private void scrollToTop() {
        // With no items there is nothing to scroll, so the call is skipped.
        if (hasItems()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /** The host's bottom button, which shows the "top" icon on this page. */
    @Override
    public void scrollToBottom() {
        scrollToTop();
    }

    private boolean hasItems() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * Builds a popup anchored at the row's view. Topic and YouTube items store the adapter
     * position as their group id so onMenuItemClick can find the artist again. Items that carry an
     * Intent are started by the menu itself, because onMenuItemClick returns false.
     */
    private void showItemMenu(int position) {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        Artist artist = adapter.getItem(position);
        if (artist != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            PopupMenu popup = new PopupMenu(context, layoutManager.findViewByPosition(position));
            Menu menu = popup.getMenu();

            // The title is the artist's full name, and the intent searches the quoted group and
            // name joined with OR.
            MenuItem searchItem = menu.add(R.string.search, R.string.search, 0, artist.getFullName());
            Intent searchIntent = SearchVideoActivity.createIntent(context,
                    SearchUtils.quotePhrase(artist.getGroup(), artist.getName()),
                    SearchUtils.SearchOperator.OR);
            searchItem.setIntent(searchIntent);

            if (artist.hasMembers()) {
                // A solo member gets one topic item with order 0, which onMenuItemClick passes as
                // member index 0. A group gets a submenu with one item per member, ordered by
                // index and titled from 1; for example, 3 members give "1", "2" and "3" with
                // orders 0, 1 and 2.
                if (artist.isSoloMember()) {
                    menu.add(position, R.string.topic, 0, R.string.topic);
                } else {
                    SubMenu subMenu = menu.addSubMenu(R.string.topic);
                    int count = artist.getMemberCount();
                    for (int i = 0; i < count; i++) {
                        int member = i + 1;
                        subMenu.add(position, R.string.topic, i, Integer.toString(member));
                    }
                }
            }
            if (artist.hasAnyChannels()) {
                // Opens ArtistChannelDialog through onMenuItemClick, since this item has no
                // Intent.
                menu.add(position, R.string.youtube, 0, R.string.youtube_more);
            }

            // Each social item carries a view intent for the artist's URL, so choosing it opens
            // that link without any code in onMenuItemClick.
            if (artist.hasInstagram()) {
                MenuItem item = menu.add(R.string.instagram, R.string.instagram, 0, R.string.instagram);
                Intent intent = AppUtils.buildViewIntent(artist.getInstagramUrl());
                item.setIntent(intent);
            }
            if (artist.hasTwitter()) {
                MenuItem item = menu.add(R.string.twitter, R.string.twitter, 0, R.string.twitter);
                Intent intent = AppUtils.buildViewIntent(artist.getTwitterUrl());
                item.setIntent(intent);
            }
            if (artist.hasFacebook()) {
                MenuItem item = menu.add(R.string.facebook, R.string.facebook, 0, R.string.facebook);
                Intent intent = AppUtils.buildViewIntent(artist.getFacebookUrl());
                item.setIntent(intent);
            }
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.topic: {
                int position = item.getGroupId();
                int memberPos = item.getOrder();
                // getItem returns null for a position that is no longer in the list, so a stale
                // menu does nothing.
                Artist artist = adapter.getItem(position);
                if (artist != null) {
                    String memberId = artist.getMemberId(memberPos);
                    String memberName = artist.getMemberName(memberPos);
                    ChannelTopicActivity.start(getContext(), memberId, memberName);
                }
                break;
            }
            case R.string.youtube: {
                int position = item.getGroupId();
                Artist artist = adapter.getItem(position);
                if (artist != null) {
                    FragmentManager fm = getFragmentManager();
                    ArtistChannelDialog dialog = ArtistChannelDialog.newInstance(artist);
                    // The dialog is shown under the tag "artdf".
                    dialog.show(fm, "artdf");
                }
                break;
            }
        }

        return false;
    }

    /**
     * Holds artists in arrival order. The first page arrives through clear followed by addItems,
     * and later pages are appended.
     */
    public class ArtistAdapter extends RecyclerView.Adapter {

        private List<Artist> items;

        public ArtistAdapter() {
            this.items = new ArrayList<>();
        }

        @Override
        public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
            bindItem(viewHolder, position);
        }

        public ArtistViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_singerlist_item, parent, false);
            return new ArtistViewHolder(v);
        }

        public void bindItem(ArtistViewHolder holder, int position) {
            // Uses the holder's current adapter position instead of the passed one. The label is
            // 1-based: position 0 shows "1. " followed by the group, and the artist name goes in
            // dateView.
            position = holder.getBindingAdapterPosition();
            Artist item = getItem(position);
            if (item != null) {
                String thumbnailUrl = item.getImageUrl();
                ImageLoader.getInstance().displayImage(thumbnailUrl, holder.thumbnail, ImageOptions.THUMBNAIL);

                int number = position + 1;
                String numberStr = Integer.toString(number) + ". ";
                holder.titleView.setText(numberStr + item.getGroup());
                holder.dateView.setText(item.getName());
            }
        }

        @Override
        public int getItemCount() {
            return items != null? items.size() : 0;
        }

        Artist getItem(int position) {
            // Returns null for an out-of-range position; callers check for null before use.
            return (items != null && position >= 0 && position < items.size())? items.get(position) : null;
        }

        void addItems(List<Artist> allItems) {
            // An empty or null batch is ignored, so no change is announced.
            if (allItems == null || allItems.isEmpty()) {
                return;
            }
            if (items != null) {
                int lastPos = items.size();
                items.addAll(allItems);
                // Appending to a non-empty list announces only the new range; for example, 20
                // existing items and 10 new ones give an insert at 20 with a count of 10. Starting
                // from empty triggers a full refresh.
                if (lastPos > 0) {
                    notifyItemRangeInserted(lastPos, allItems.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        void clear() {
            // Skips the change notification when the list is already empty.
            if (items == null || items.isEmpty()) {
                return;
            }
            items.clear();

            notifyDataSetChanged();
        }

        /**
         * Looks up the row views of fragment_singerlist_item once per holder, so bindItem can set
         * them without searching again.
         */
        public class ArtistViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;
            public TextView titleView;
            public TextView channelView;
            public TextView dateView;

            public ArtistViewHolder(View v) {
                super(v);

                thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
                titleView = (TextView)v.findViewById(R.id.title);
                channelView = (TextView)v.findViewById(R.id.channel);
                dateView = (TextView)v.findViewById(R.id.date);
            }
        }
    }
}
