/*
 * Shows the FAVORITE store's channels as a numbered, reorderable list and keeps the store and its
 * file in step with what the user does on screen. A ChannelLoadTask turns the store's builders
 * into ChannelItem objects off the main thread and hands them to ChannelAdapter. The adapter keeps
 * its own list, whose positions must match the store's. Drags and removals change both lists at
 * the same index, and the store is written to file after a removal and in onItemClear. The locked
 * flag, set through onStateChanged, decides whether a long press opens the item menu or starts a
 * drag, and turns swiping on only when unlocked.
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.DragSwipeCallback;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchAdapter;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.OnStateChangedListener;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ActionListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.DataChangeListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ItemClickCallback;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.RecyclerItemTouchListener;
import com.evlerex.android.kpoptube.model.ArtistBuilder;
import com.evlerex.android.kpoptube.model.ChannelItem;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteChannelsFragment extends Fragment
		implements PopupMenu.OnMenuItemClickListener, ActionListener, DataChangeListener,
		OnStateChangedListener, OnValueChangedListener {
	/**
	 * A string resource id naming the list shown, such as R.string.favorites or
	 * R.string.playlists. It is saved under the key "atp" and is also used as the list name in the
	 * delete-all message.
	 */
	private int listType;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private TextView errorText;
	private ChannelAdapter adapter;
	private FavoriteChannels favorites;
	private ChannelLoadTask loadTask;
	/**
	 * True until the first onResume, which is skipped because onActivityCreated already posts the
	 * first load.
	 */
	private boolean skipNextResume;
	/**
	 * True means a long press shows the item menu and dragging and swiping are off. False means
	 * the reverse.
	 */
	private boolean locked;

	public static FavoriteChannelsFragment newInstance(int listType) {
		FavoriteChannelsFragment fragment = new FavoriteChannelsFragment();
		Bundle args = new Bundle();
		args.putInt("atp", listType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			listType = savedInstanceState.getInt("atp");
		} else {
			listType = getArguments().getInt("atp");
		}
		// Start locked, so the list cannot be rearranged until onStateChanged unlocks it.
		locked = true;
		skipNextResume = true;
		favorites = FavoriteChannels.FAVORITE;

		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (skipNextResume) {
			skipNextResume = false;
		} else {
			loadChannels(true);
		}
	}

	@Override
	public void onDestroy() {
		// Only the most recent task is referenced here. Once cancelled, AsyncTask runs onCancelled
		// instead of onPostExecute.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		int title = listType;
		
		inflater.inflate(R.menu.menu_favorites_channel_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_help:
			PopupHelper.showWhatsNewDialog(getContext(), false);
			return true;
		case R.id.action_delete_all: {
			if (!favorites.isEmpty()) {
				confirmDeleteAll();
			} else {
				showEmptyDialog();
			}
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_videolist_without_sr, container, false);
		recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
		
		recyclerView.setHasFixedSize(true);
		
		progressBar = (ProgressBar) layout.findViewById(R.id.indicator);
		errorText = (TextView) layout.findViewById(R.id.error_text);
		
		Context context = getContext();
		LinearLayoutManager layoutManager = new LinearLayoutManagerEX(context);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnItemTouchListener(
				new RecyclerItemTouchListener(context, recyclerView, new ItemClickCallback() {
					@Override
					public void onItemClick(View view, int pos) {
						// A tap on a row's menu_more view highlights that row and opens its menu.
						// A tap anywhere else opens the channel page.
						if (view.getId() == R.id.menu_more) {
							adapter.setSelectedPosition(pos);
							showItemMenu(pos);
						} else {
							openChannel(pos);
						}
					}

					@Override
					public void onItemLongClick(View view, int pos) {
						// While unlocked, long-press dragging is enabled by ChannelDragCallback,
						// so the menu appears only while locked.
						if (locked) {
							showItemMenu(pos);
						}
					}
				}));

		adapter = new ChannelAdapter();
		recyclerView.setAdapter(adapter);
		
		ItemTouchHelper.Callback drag = new ChannelDragCallback(adapter);
		ItemTouchHelper ith = new ItemTouchHelper(drag);
		ith.attachToRecyclerView(recyclerView);
		
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateSubtitle();

		try {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Passing false shows the in-memory store as it is, without reading the file
					// again. Later resumes reload with true.
					loadChannels(false);
				}
			}, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("atp", listType);
	}
	
	/**
	 * Each call starts a new task and overwrites loadTask, so only the latest task can be
	 * cancelled in onDestroy.
	 */
	private void loadChannels(boolean autoClear) {
		loadTask = new ChannelLoadTask();
		loadTask.execute(autoClear);
	}
	
	public void updateSubtitle() {
		// For the playlists type the subtitle is the store's file name rather than a fixed string.
		if (listType == R.string.favorites) {
			setSubtitleRes(R.string.favorites);
		} else if (listType == R.string.playlists) {
			setSubtitleText(favorites.getFileName());
		}
	}
	
	private void setSubtitleRes(int resId) {
		MainActivity act = (MainActivity) getActivity();
		if (act != null) {
			ActionBar bar = act.getSupportActionBar();
			if (bar != null) {
				bar.setSubtitle(resId);
			}
		}
	}
	
	private void setSubtitleText(String text) {
		MainActivity act = (MainActivity) getActivity();
		if (act != null) {
			ActionBar bar = act.getSupportActionBar();
			if (bar != null) {
				bar.setSubtitle(text);
			}
		}
	}
	
	private void confirmDeleteAll() {
		final Context context = getContext();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.confirm_deletion_all);
		dialog.setMessage(getString(R.string.confirm_deletion_all_msg,
				getString(R.string.channels), getString(listType)));
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clear
				favorites.clearChannels();
				// Writes the now empty list to the file, then reloads with true so the screen
				// shows what the file holds.
				favorites.persistFavorites(context);
				
				loadChannels(true);
			}
		});
		dialog.setNegativeButton(android.R.string.no, null);
		dialog.create().show();
	}

	private void showEmptyDialog() {
		String listName = "";
		if (listType == R.string.favorites) {
			listName = getString(R.string.favorites);
		} else if (listType == R.string.playlists) {
			listName = favorites.getFileName();
		}
		Context context = getContext();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.sorry);
		dialog.setMessage(getString(R.string.myvideolist_is_empty, listName));
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.create().show();
	}
	
	@Override
	public void scrollToTop() {
		if (hasChannels()) {
			LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
			manager.scrollToPositionWithOffset(0, 0);
		}
	}

	@Override
	public void scrollToBottom() {
		if (hasChannels()) {
			int last = adapter.getItemCount() - 1;
			LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
			manager.scrollToPosition(last);
		}
	}
	
	private boolean hasChannels() {
		return adapter != null && adapter.getItemCount() > 0;
	}
	
	private void searchChannel(int pos) {
		ChannelItem item = adapter.getChannelAt(pos);
		if (item != null) {
			// Starts a search with an empty query string and the channel's id.
			SearchVideoActivity.startWithQuery(getContext(), "", item.getId());
		}
	}
	
	private void openChannel(int pos) {
		ChannelItem item = adapter.getChannelAt(pos);
		if (item != null) {
			ChannelTopicActivity.start(getContext(), item.getId(), item.getTitle());
		}
    }
	
	private void showItemMenu(int pos) {
		if (!isAdded()) {
			return;
		}
		final Context context = getContext();
		if (context == null) {
			return;
		}
		
		ChannelItem item = adapter.getChannelAt(pos);
		if (item != null) {
			LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
			PopupMenu popup = new PopupMenu(context, manager.findViewByPosition(pos));
			Menu menu = popup.getMenu();
			// Each menu entry uses an action's string id as its group and the row position as its
			// item id, so onMenuItemClick can tell both apart without extra state. For example,
			// choosing view channel on row 2 arrives as group R.string.view_channel with id 2.
			menu.add(R.string.view_channel, pos, 0, getString(R.string.view_channel, item.getTitle()));
			menu.add(R.string.search_channel, pos, 0, getString(R.string.search_channel, item.getTitle()));
			// The same group serves add and remove. Only the label changes, depending on whether
			// the channel is already in the store.
			if (FavoriteChannels.FAVORITE.isFavorite(item)) {
				menu.add(R.string.add_to_favorites, pos, 0, R.string.remove_from_favorites);
			} else {
				menu.add(R.string.add_to_favorites, pos, 0, R.string.add_to_favorites);
			}
			menu.add(R.string.share, pos, 0, R.string.share);
			popup.setOnMenuItemClickListener(this);
			popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

				@Override
				public void onDismiss(PopupMenu menu) {
					// clear selection
					adapter.setSelectedPosition(-1);
				}
			});
			popup.show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int pos = item.getItemId();
		int group = item.getGroupId();
		switch (group) {
		case R.string.add_to_favorites:
			// In the favorites list this entry removes the row and its store entry, whatever its
			// label said. In other lists it does nothing but still counts as handled.
			if (listType == R.string.favorites) {
				adapter.onItemDismiss(pos);
			}
			break;
		case R.string.view_channel:
			openChannel(pos);
			break;
		case R.string.search_channel:
			searchChannel(pos);
			break;
		case R.string.share: {
			ChannelItem channel = adapter.getChannelAt(pos);
			if (channel != null) {
				PlayerLauncher.shareChannel(getActivity(), channel);
			}
			break;
		}
		default:
			return false;
		}
		return true;
	}

	@Override
	public void setSaveEnabled(boolean enabled) {
		// Only a playlist list reacts, and only when saving is switched on, by refreshing the
		// file-name subtitle.
		if (listType == R.string.playlists && enabled) {
			updateSubtitle();
		}
	}

	@Override
	public void onStateChanged(boolean state) {
		locked = state;
	}
	
	private class ChannelLoadTask extends AsyncTask<Boolean, Void, List<ChannelItem>> {
		
		@Override
		protected List<ChannelItem> doInBackground(Boolean... params) {
			return fetchChannels(params);
		}
		
		@Override
		protected void onPostExecute(List<ChannelItem> result) {
			showChannels(result);
		}
		
		protected List<ChannelItem> fetchChannels(Boolean... autoClear) {
			if (!isAdded()) {
				return null;
			}
			
			List<ChannelItem> result = null;
			// Starts true so that, without a reread, the current in-memory list is converted. With
			// a reread, a failed load leaves the result null.
			boolean loaded = true;
			// The first argument tells whether to reread the file before converting.
			if (autoClear[0]) {
				// reload from storage
				loaded = favorites.loadFavorites(getContext());
			}
			
			if (loaded) {
				List<ArtistBuilder> items = favorites.getChannels();
				if (items != null) {
					result = new ArrayList<ChannelItem>();
					for (ArtistBuilder item : items) {
						// The adapter gets built items in store order, so row positions equal
						// store positions.
						ChannelItem v = item.build();
						result.add(v);
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);

			super.onPreExecute();
		}

		protected void showChannels(List<ChannelItem> result) {
			if (!isAdded()) {
				return;
			}
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			
			// A null result means the load failed or the store had no list, and it shows the error
			// text. An empty list shows the empty-channel message instead.
			if (result != null) {
                if (result.size() > 0) {
                	recyclerView.setVisibility(View.VISIBLE);
					if (adapter != null) {
						// Clearing first replaces the rows instead of appending. Because the
						// adapter list is then empty, addChannels does a full refresh.
						adapter.clearChannels();
						adapter.addChannels(result);
					}
                } else {
                	recyclerView.setVisibility(View.GONE);
					errorText.setText(R.string.empty_channel);
					errorText.setVisibility(View.VISIBLE);
                }
            } else {
            	recyclerView.setVisibility(View.GONE);
            	errorText.setText(R.string.error);
            	errorText.setVisibility(View.VISIBLE);
            }
			
			// Clearing the reference here and in onCancelled keeps onDestroy from cancelling a
			// finished task.
			loadTask = null;
		}
		
		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.GONE);
			loadTask = null;
			super.onCancelled();
		}
	}
	
	public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>
			implements ItemTouchAdapter {
		/**
		 * Mirrors the store in the same order. onItemMove and onItemDismiss change both lists at
		 * the same indexes.
		 */
		private List<ChannelItem> channels;
		/**
		 * -1 means no row is highlighted. It is set by a menu_more tap and reset when the popup
		 * closes.
		 */
		private int selectedPosition;

		public ChannelAdapter() {
			super();
			channels = new ArrayList<ChannelItem>();
			selectedPosition = -1;
		}

		@Override
		public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_channellist_item_hor, parent, false);
			ChannelViewHolder holder = new ChannelViewHolder(view);
			return holder;
		}

		@Override
		public void onBindViewHolder(ChannelViewHolder holder, int position) {
			// Uses the holder's current binding position. The number shown is that position plus
			// one, e.g. row 0 reads as item 1.
			position = holder.getBindingAdapterPosition();
			ChannelItem entry = getChannelAt(position);
			if (entry != null) {
				ImageLoader.getInstance().displayImage(entry.getThumbnailUrl(), holder.thumbnail, ImageOptions.THUMBNAIL);
				holder.titleView.setText(entry.getNumberedTitle(position + 1));
				// The channel and date fields are emptied on every bind so a recycled row shows
				// none of its earlier text.
				holder.channelView.setText("");
				holder.dateView.setText("");
			}
		}

		@Override
		public int getItemCount() {
			return channels != null ? channels.size() : 0;
		}
		
		ChannelItem getChannelAt(int position) {
			if (channels != null) {
				if (position >= 0 && position < channels.size()) {
					return channels.get(position);
				}
			}
			return null;
		}
		
		void addChannels(List<ChannelItem> src) {
			if (src == null || src.isEmpty()) {
				return;
			}
			if (channels != null) {
				int curSize = channels.size();
                channels.addAll(src);
                // For example, 5 rows plus 3 new ones report an insertion at 5 with count 3. An
                // empty list gets a full refresh instead.
                if (curSize > 0) {
                	// notify changes
                	notifyItemRangeInserted(curSize, src.size());
                } else {
                	notifyDataSetChanged();
                }
			}
		}
		
		void clearChannels() {
			if (channels == null || channels.isEmpty()) {
				return;
			}
			channels.clear();
			notifyDataSetChanged();
		}

		@Override
		public boolean onItemMove(int from, int to) {
			boolean result = false;
			if (channels != null) {
				// item moved
				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(channels, i, i + 1);
					}
				} else {
					for (int i = from; i > to; i--) {
						Collections.swap(channels, i, i - 1);
					}
				}
				notifyItemMoved(from, to);
				// The store gets the same move. It is written to file only in onItemClear.
				favorites.moveChannel(from, to);
				result = true;
			}
			return result;
		}

		@Override
		public void onItemClear() {
			// A full refresh renumbers every title after the drag. The write then saves the order
			// the moves left in the store.
			notifyDataSetChanged();
			favorites.persistFavorites(getContext());
		}

		@Override
		public void onItemDismiss(int position) {
			if (channels != null) {
				channels.remove(position);
				LinearLayoutManagerEX.notifyItemRemoved(recyclerView, adapter, position);
				// remove from store
				favorites.removeChannel(position);
				favorites.persistFavorites(getContext());
				
				int curSize = channels.size();
				if (curSize > 0) {
					// Rows after the removed one have new numbers, so they are rebound. For
					// example, removing position 1 of 5 leaves 4 rows and rebinds positions 1 to
					// 3.
					if (position < curSize) {
						LinearLayoutManagerEX.notifyItemRangeChanged(recyclerView, adapter, position, curSize - position);
					}
				} else if (curSize == 0) {
                	recyclerView.setVisibility(View.GONE);
                	errorText.setText(R.string.empty_channel);
                	errorText.setVisibility(View.VISIBLE);
                }
			}
		}
		
		// the selected position doubles as the view type
		@Override
		public int getItemViewType(int position) {
			// Every row gets the same value, the current selection, whatever position is asked
			// for.
			return selectedPosition;
		}
		
		public void setSelectedPosition(int value) {
			selectedPosition = value;
		}

		public class ChannelViewHolder extends RecyclerView.ViewHolder {
			public ImageView thumbnail;
			public TextView titleView;
			public TextView channelView;
			public TextView dateView;

			public ChannelViewHolder(View view) {
				super(view);
				this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				this.titleView = (TextView) view.findViewById(R.id.title);
				this.channelView = (TextView) view.findViewById(R.id.channel);
				this.dateView = (TextView) view.findViewById(R.id.date);
			}
		}
	}
	
	private class ChannelDragCallback extends DragSwipeCallback {

		private ChannelDragCallback(ItemTouchAdapter adapter) {
			super(adapter);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// Drag and swipe both follow the locked flag and work only while it is false.
			return !locked;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return !locked;
		}
	}
}
