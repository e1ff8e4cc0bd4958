/*
 * Shows a paged list of videos for a search and lets the user start new searches from the toolbar
 * SearchView. The search parameters come from the arguments or saved state. loadVideos fetches
 * page 1 as JSON through the shared Volley queue and replaces the adapter contents, while the
 * endless scroll listener calls loadPage for later pages and appends them. A submitted query, a
 * tapped suggestion and a swipe refresh all end in onRefresh, which resets paging before
 * reloading. Taps play a video, and long presses or the overflow view open a popup whose entries
 * come back through onMenuItemClick with the list position as item id.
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
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.search.SearchItem;
import com.evlerex.android.kpoptube.search.SearchParams;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.EndlessScrollListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.RecyclerItemTouchListener;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchVideoListFragment extends Fragment implements PopupMenu.OnMenuItemClickListener,
		SwipeRefreshLayout.OnRefreshListener, ItemTouchSupport.DataChangeListener {
    private static final String ARG_LIST_TYPE = "atp";
    private static final String ARG_SUBLIST_TYPE = "astp";
    private static final String ARG_PARAMS = "aq";

	private int listType;
	/**
	 * Not used for loading; it is forwarded to SinglePlayerActivity when a video is played.
	 */
	private int subType;
	/**
	 * The current search: replaced on every accepted query, read by both loads to build the
	 * request URL, and by playVideo and the item menu for its kind.
	 */
	private SearchParams listParams;
	private VideoAdapter adapter;

	private SearchView searchView;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private TextView errorText;

	private EndlessScrollListener scrollListener;
	// The next page's request in flight. A new load cancels it, so that its answer, which belongs
	// to the list being replaced, is dropped.
	private Request<?> pageRequest;

	public SearchVideoListFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
	 * @param listType List type
	 * @param subType     Sublist type
	 * @param params      Search parameters
	 * @return A new instance of fragment SearchVideoListFragment.
	 */
	public static SearchVideoListFragment newInstance(int listType, int subType, SearchParams params) {
		SearchVideoListFragment fragment = new SearchVideoListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LIST_TYPE, listType);
		args.putInt(ARG_SUBLIST_TYPE, subType);
		args.putParcelable(ARG_PARAMS, params);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state comes first because listParams may have been replaced by a query submitted
		// after creation, while the arguments only hold the starting search.
		if(savedInstanceState != null) {
			listType = savedInstanceState.getInt(ARG_LIST_TYPE);
			subType = savedInstanceState.getInt(ARG_SUBLIST_TYPE);
			listParams = savedInstanceState.getParcelable(ARG_PARAMS);
		} else {
			Bundle args = getArguments();
			listType = args.getInt(ARG_LIST_TYPE);
			subType = args.getInt(ARG_SUBLIST_TYPE);
			listParams = args.getParcelable(ARG_PARAMS);
		}
		
		// Without this the search and clear-history items from onCreateOptionsMenu would not be
		// added to the toolbar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search_youtube_video_fragment, menu);

		// Get the SearchView and set the searchable configuration
		MenuItem searchItem = menu.findItem(R.id.action_search);

		// Find the SearchView in the menu item
		final SearchView search = (SearchView) searchItem.getActionView();
		search.setSubmitButtonEnabled(true);
		search.setQueryHint(getString(R.string.search_videos));
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Trimmed first, so a query of only spaces counts as empty and is ignored.
				query = query.trim();
				if (!TextUtils.isEmpty(query)) {
					Context context = getContext();
					// A query with characters SearchUtils rejects only gets an error dialog; it is
					// neither added to history nor searched.
					if (SearchUtils.hasSpecialChars(query)) {
						AlertDialogs.showAlertDialog(context, R.string.error, R.string.special_character_not_allowed,
								true, android.R.string.ok, null,
								0, null, 0, null);
					} else {
						SearchVideoSuggestionsProvider
								.saveRecentQuery(context, query);

						// Writes the trimmed text back without submitting again, builds fresh
						// video-search parameters and reloads from page 1 through onRefresh.
						search.setQuery(query, false);
						listParams = SearchItem.createVideoSearchWithFilter(context, query, "", "", "", false);
						onRefresh();
					}
				}
				// Returning true marks the submit as handled, so the SearchView does not run its
				// own default search action.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});

		search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// Takes column index 2 of the tapped suggestion row and submits it, which runs
				// onQueryTextSubmit with the same checks as typed text.
				CursorAdapter adapter = search.getSuggestionsAdapter();
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				String selection = cursor.getString(2);
				search.setQuery(selection, true);
				return true;
			}
		});

		// Assumes current activity is the searchable activity
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		// Links the SearchView to the hosting activity's searchable configuration, the source of
		// the suggestions cursor read by onSuggestionClick and the clear-history item.
		search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

		searchView = search;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.action_clear_history:
				// The confirmation is offered only when the suggestions cursor exists and has
				// rows; with no history the press is still consumed but does nothing.
				Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
				if (cursor != null && cursor.getCount() > 0) {
					showClearHistoryDialog();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showClearHistoryDialog() {
		final Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirm_clear_history);
		builder.setMessage(R.string.confirm_clear_history_msg);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// History is cleared only on Yes; No just closes the dialog.
				SearchVideoSuggestionsProvider
						.clearRecentQueries(context);
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.create().show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_videolist_without_sr, container, false);
		swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
		// The layout may have no SwipeRefreshLayout, which is why every later use of swipeRefresh
		// is null-checked.
		if(swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);
		}
		recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		progressBar = rootView.findViewById(R.id.indicator);
		errorText = rootView.findViewById(R.id.error_text);

		Context context = getContext();

		// Set the layout manager
		LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
		recyclerView.setLayoutManager(layoutManager);
		// A tap on the view with id menu_more opens the item menu instead of playing; a long press
		// always opens the menu.
		recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, recyclerView, new ItemTouchSupport.ItemClickCallback() {
			@Override
			public void onItemClick(View childView, int position) {
				if(childView.getId() == R.id.menu_more) {
					showItemMenu(position);
				} else {
					playVideo(position);
				}
			}

			@Override
			public void onItemLongClick(View childView, int position) {
				showItemMenu(position);
			}
		}));

		adapter = new VideoAdapter();
		recyclerView.setAdapter(adapter);

		// Set the endless scroller
		scrollListener = new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
				// loadVideos always fetches page 1, so the scroller's current page plus one is the
				// next page to append; the spinner is shown first and cleared by loadPage's
				// callbacks.
				int loadPage = currentPage + 1;
				if (swipeRefresh != null) {
					swipeRefresh.setRefreshing(true);
				}
				loadPage(loadPage);
			}
		};
		if(scrollListener != null) {
			recyclerView.addOnScrollListener(scrollListener);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(listParams != null) {
            // Save the recent query
            if (listParams.getType() == SearchParams.SearchKind.SEARCH_VIDEO) {
                // Only plain video searches store their starting query in the search history.
                SearchVideoSuggestionsProvider.saveRecentQuery(getContext(), listParams.getQuery());
            }

            // Delay the initial load slightly
            try {
                // The first load runs 200 ms later on the main thread; loadVideos rechecks isAdded
                // because the fragment may be detached before then.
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
		outState.putInt(ARG_LIST_TYPE, listType);
		outState.putInt(ARG_SUBLIST_TYPE, subType);
		outState.putParcelable(ARG_PARAMS, listParams);
	}

	@Override
	public void onRefresh() {
		// The endless scroller is reset together with the list, so its page count starts over when
		// page 1 is loaded again.
		if(scrollListener != null) {
			scrollListener.reset();
		}
		loadVideos();
	}

	private void loadVideos() {
        if(!isAdded()) return;

		progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
		if(pageRequest != null) {
			pageRequest.cancel();
		}

		// Always page 1; every later page goes through loadPage.
		String url = KpopTubeHelper.buildSearchAjaxUrl(listParams.getEncodedQuery(), 1);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						parseResponse(response);
					}

					public void parseResponse(JSONObject response) {
						// The answer is dropped if the fragment was detached while the request was
						// in flight, since its views no longer belong to a shown screen.
						if(!isAdded()) return;

						List<VideoItem> list = null;
						// A missing "video" array leaves list null and is shown as an error, while
						// a present but empty array gives an empty list and the empty message.
						JSONArray jsonArray = response.optJSONArray("video");
						if(jsonArray != null) {
							list = new ArrayList<>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObj = jsonArray.optJSONObject(i);
								VideoItem item = KpopTubeHelper.parseUserVideoItem(jsonObj);
								list.add(item);
							}
						}

						progressBar.setVisibility(View.GONE);

						if(list != null) {
							if(list.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);

								if (adapter != null) {
									// Old items are cleared only when new results arrived, so a
									// refresh replaces the list instead of appending to it.
									adapter.clearItems();
									adapter.addItems(list);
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

						// Stops the pull-to-refresh spinner, whether a pull or onLoadMore started
						// it.
						if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressBar.setVisibility(View.GONE);

                        recyclerView.setVisibility(View.GONE);
                        // A failed first page hides the list and shows the error's name as
                        // AppUtils produces it.
                        errorText.setText(AppUtils.getErrorName(error));
                        errorText.setVisibility(View.VISIBLE);

						if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}

						error.printStackTrace();
					}
				});
		request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
		RequestManager.getInstance(getContext()).addToRequestQueue(request);
	}

	private void loadPage(int page) {
        if(!isAdded()) return;

		progressBar.setVisibility(View.VISIBLE);

        // Same URL builder as loadVideos, differing only in the page number passed.
        String url = KpopTubeHelper.buildSearchAjaxUrl(listParams.getEncodedQuery(), page);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						parseResponse(response);
					}

					public void parseResponse(JSONObject response) {
						if(!isAdded()) return;

                        List<VideoItem> list = null;
                        JSONArray jsonArray = response.optJSONArray("video");
                        if(jsonArray != null) {
                            list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.optJSONObject(i);
                                VideoItem item = KpopTubeHelper.parseUserVideoItem(jsonObj);
                                list.add(item);
                            }
                        }

						progressBar.setVisibility(View.GONE);

						// Later pages only append; an empty or missing array adds nothing and,
						// unlike loadVideos, leaves the list and its messages as they were.
						if(list != null && list.size() > 0) {
							if(adapter != null) {
								adapter.addItems(list);
							}
						}

						if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressBar.setVisibility(View.GONE);

						// A failed page only stops the indicators, so the items already loaded
						// stay visible.
						if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}

						error.printStackTrace();
					}
				});
		request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());
		pageRequest = request;
		RequestManager.getInstance(getContext()).addToRequestQueue(request);
	}

	@Override
	public void scrollToTop() {
		// Offset 0 places the first item exactly at the top edge of the list.
		LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		layoutManager.scrollToPositionWithOffset(0, 0);
	}

	private void playVideo(int listPosition) {
		VideoItem item = adapter.getItem(listPosition);
		if(item != null) {
            // The search kind is passed as its enum ordinal, together with subType.
            SinglePlayerActivity.start(getContext(), item, subType, listParams.getType().ordinal());
		}
	}

	private void searchChannel(int listPosition) {
		VideoItem item = adapter.getItem(listPosition);
		if(item != null) {
			// Opens a new search built from the item's search keyword and channel id.
			SearchVideoActivity.startWithQuery(getContext(), item.getSearchKeyword(), item.getChannelId());
		}
	}

	private void viewChannel(int listPosition) {
		VideoItem item = adapter.getItem(listPosition);
		if(item != null) {
			ChannelTopicActivity.start(getContext(), item.getChannelId(), item.getChannelTitle());
		}
	}

	private void showItemMenu(int listPosition) {
		// The menu can be requested from touch callbacks after detachment, so both attachment and
		// the context are checked before building it.
		if(!isAdded()) return;
		Context context = getContext();
		if(context == null) return;

		VideoItem item = adapter.getItem(listPosition);
		if(item != null) {
			LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
			// The popup is anchored to the row view currently laid out for this position.
			PopupMenu popup = new PopupMenu(context, layoutManager.findViewByPosition(listPosition));
			Menu menu = popup.getMenu();
			// Each entry's group id is the string resource of its action and its item id is the
			// list position, both read back in onMenuItemClick.
			menu.add(R.string.play_video, listPosition, Menu.NONE, getString(R.string.play_video, item.getTitle()));
			if(listParams.getType() == SearchParams.SearchKind.SEARCH_VIDEO) {
				// Searching within the channel is offered only for plain video searches.
				menu.add(R.string.search_channel, listPosition, Menu.NONE, getString(R.string.search_channel, item.getChannelTitle()));
			}
			menu.add(R.string.view_channel, listPosition, Menu.NONE, getString(R.string.view_channel, item.getChannelTitle()));
			if(PlaylistType.FAVORITE.containsVideo(item)) {
				// Both titles share the add_to_favorites group id, so onMenuItemClick handles add
				// and remove through the same toggle; the playlist entry below works the same way.
				menu.add(R.string.add_to_favorites, listPosition, Menu.NONE, R.string.remove_from_favorites);
			} else {
				menu.add(R.string.add_to_favorites, listPosition, Menu.NONE, R.string.add_to_favorites);
			}

			if(PlaylistType.PLAYLIST.containsVideo(item)) {
				menu.add(R.string.add_to_playlist, listPosition, Menu.NONE, R.string.remove_from_playlist);
			} else {
				menu.add(R.string.add_to_playlist, listPosition, Menu.NONE, R.string.add_to_playlist);
			}

			menu.add(R.string.share, listPosition, Menu.NONE, R.string.share);
			popup.setOnMenuItemClickListener(this);
			popup.show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The item id holds the list position set in showItemMenu, and the group id selects the
		// action.
		int listPosition = item.getItemId();

		switch (item.getGroupId()) {
			case R.string.play_video:
				playVideo(listPosition);
				break;
			case R.string.search_channel:
				searchChannel(listPosition);
				break;
			case R.string.view_channel:
				viewChannel(listPosition);
				break;
			case R.string.add_to_favorites: {
				VideoItem i = adapter.getItem(listPosition);
				if (i != null) {
					Context context = getContext();
                    // When toggleVideo returns true the favorites list is saved to disk; when it
                    // returns false the add-to-favorites dialog is shown instead and nothing is
                    // saved.
                    if (PlaylistType.FAVORITE.toggleVideo(i)) {
                        PlaylistType.FAVORITE.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToFavoritesDialog(context);
                    }
				}
			}
			break;
			case R.string.add_to_playlist: {
				VideoItem i = adapter.getItem(listPosition);
				if (i != null) {
					Context context = getContext();
					// Same rule as favorites: a true result saves the playlist, a false one shows
					// its dialog.
					if (PlaylistType.PLAYLIST.toggleVideo(i)) {
						PlaylistType.PLAYLIST.saveToDisk(context);
					} else {
						PlaylistType.showAddToPlaylistDialog(context);
					}
				}
			}
			break;
			case R.string.share: {
				VideoItem i = adapter.getItem(listPosition);
				if (i != null) {
					PlayerLauncher.shareVideo(getActivity(), i);
				}
			}
			break;
			default:
				// Unknown group ids return false so the click is left unhandled.
				return false;
		}

		return true;
	}

	public class VideoAdapter extends RecyclerView.Adapter  {
		/**
		 * Starts empty and changes only through addItems and clearItems; getItem returns null for
		 * any position outside 0 to size minus 1 instead of throwing.
		 */
		private List<VideoItem> items = new ArrayList<>();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((VideoViewHolder)holder, position);
		}

		public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
			final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_videolist_item_hor, parent, false);
			return new VideoViewHolder(root);
		}

		public void bindHolder(VideoViewHolder holder, int listPosition) {
			// The passed position is replaced by the holder's current binding position, and titles
			// are numbered from 1, so row 0 shows number 1.
			listPosition = holder.getBindingAdapterPosition();
			VideoItem item = getItem(listPosition);
			if(item != null) {
				String thumbUrl = item.getThumbnailUrl();
				ImageLoader.getInstance().displayImage(thumbUrl, holder.thumbnail, ImageOptions.DEFAULT);
				holder.title.setText(item.getNumberedTitle(listPosition + 1));
				holder.channel.setText(item.getChannelTitle());
				holder.date.setText(item.getPublishedAt());
			}
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}

		VideoItem getItem(final int position) {
			return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
		}

		/**
		 * Appending to a non-empty list notifies only the new range, so 20 existing plus 20 new
		 * items reports 20 inserted at position 20; the first fill uses a full data-set change.
		 */
		void addItems(List<VideoItem> newItems) {
			if(newItems == null || newItems.isEmpty())
				return;

			if(items != null) {
				int curSize = items.size();
				items.addAll(newItems);
				if(curSize > 0) {
					notifyItemRangeInserted(curSize, newItems.size());
				} else {
					notifyDataSetChanged();
				}
			}
		}

		void clearItems() {
			// An already empty list returns without notifying.
			if(items == null || items.isEmpty())
				return;

			items.clear();
			notifyDataSetChanged();
		}

		/**
		 * Holds the four child views of one row, looked up once so that binding does no view
		 * searches.
		 */
		public class VideoViewHolder extends RecyclerView.ViewHolder {
			public ImageView thumbnail;
			public TextView title;
			public TextView channel;
			public TextView date;

			public VideoViewHolder(View rootView) {
				super(rootView);
				thumbnail = (ImageView)rootView.findViewById(R.id.thumbnail);
				title = (TextView)rootView.findViewById(R.id.title);
				channel = (TextView)rootView.findViewById(R.id.channel);
				date = (TextView)rootView.findViewById(R.id.date);
			}
		}
	}
}
