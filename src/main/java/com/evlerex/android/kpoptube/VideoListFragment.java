/*
 * Shows one saved video list, either the favorites or the currently selected playlist file, in a
 * RecyclerView and lets the user play, share, reorder, remove, save, open and upload it. The list
 * is read in a LoadTask that runs off the main thread, and the result fills the VideoAdapter.
 * Edits made through the adapter are applied to the shared PlaylistType store at the same index
 * and then written to disk, so the adapter and the store must stay in the same order. The
 * dragLocked flag, switched by onStateChanged, decides whether long-press opens the item menu or
 * starts a drag or swipe.
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.filechooser.FileChooserDialog;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchAdapter;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.DragSwipeCallback;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.OnStateChangedListener;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;
import com.evlerex.android.kpoptube.model.PlaylistEntry;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.playlist.PlaylistApi;
import com.evlerex.android.kpoptube.playlist.PlaylistUploadDialog;
import com.evlerex.android.storage.StorageUtils;
import com.evlerex.android.kpoptube.window.YouTubeWindow;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListFragment extends Fragment implements
		PopupMenu.OnMenuItemClickListener, FileChooserDialog.FileChosenListener,
		AccountDialogFragment.AccountResultListener, ItemTouchSupport.ActionListener,
        ItemTouchSupport.DataChangeListener, OnStateChangedListener, OnValueChangedListener,
        PlaylistApi.UploadCallback {

	/**
	 * Request code given to the upload dialog as its target request code; onUploadResult ignores
	 * any result that carries a different code.
	 */
	private static final int UPLOAD_PLAYLIST = 1234;

	/**
	 * The ARG_ keys are used in two places: the fragment's arguments and saved state, and the
	 * bundle handed to the floating window.
	 */
	private static final String ARG_TYPE = "atp";
	private static final String ARG_INDEX = "aidx";
	private static final String ARG_VIDEO = "avd";
	
	/**
	 * The type is a string resource id, either R.string.playlists or R.string.favorites. It also
	 * serves as a label through getString(type).
	 */
	public static VideoListFragment newInstance(int type) {
		final VideoListFragment fragment = new VideoListFragment();
		final Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Backing store for the list type. Every adapter edit is applied here at the same position and
	 * then saved with saveToDisk.
	 */
	private PlaylistType store;
	/**
	 * Holds the most recent load so onDestroy can cancel it. The task sets it back to null when it
	 * finishes or is cancelled.
	 */
	private LoadTask loadTask;
	private TextView errorView;
	private ProgressBar progressBar;
	private RecyclerView recyclerView;
	private VideoAdapter adapter;
	/**
	 * String resource id that selects between playlist and favorites behaviour and also gives the
	 * list's label.
	 */
	private int listType;
    /**
     * While true, drag and swipe are off and long-press opens the item menu instead.
     */
    private boolean dragLocked;
	/**
	 * Skips the first onResume, because onActivityCreated already schedules the first load.
	 */
	private boolean skipResume;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored state takes priority over the arguments, because onSaveInstanceState stores
		// the same key.
		if (savedInstanceState != null) {
			listType = savedInstanceState.getInt(ARG_TYPE);
		} else {
			final Bundle args = getArguments();
			listType = args.getInt(ARG_TYPE);
		}
        // Drag and swipe start disabled; only onStateChanged(false) turns them on.
        dragLocked = true;
		skipResume = true;
		// Picks the store that matches the list type. All later reads and writes in this fragment
		// go through it.
		store = PlaylistPrefs.typeForTitle(listType);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume after creation is skipped. Later resumes reload from disk
		// (reload=true), so changes made in other screens show up here.
		if (skipResume) {
			skipResume = false;
		} else {
			reloadItems(true);
		}
	}

	@Override
	public void onDestroy() {
		// Stops a load that is still running so it does not touch views after the fragment is
		// gone.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Only the playlist type gets the playlist menu; any other type gets the favorites menu.
		if (listType == R.string.playlists) {
			inflater.inflate(R.menu.menu_playlist_fragment, menu);
		} else {
			inflater.inflate(R.menu.menu_favorites_fragment, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case R.id.action_delete_all:
			// Both delete-all and upload show the empty-list message instead of acting when the
			// store has no videos.
			if (!store.isEmpty()) {
				confirmDeleteAll();
			} else {
				showEmptyMessage();
			}
			return true;

		case R.id.action_play:
			// Starts the floating player at the first row, but only when the adapter has rows.
			if (adapter.getItemCount() > 0) startFloatingWindow(0);
			return true;

		case R.id.action_open: {
			final Context context = getContext();
            if (context != null) {
				if (StorageUtils.isExternalStorageAvailable(context)) {
					final File directory = store.getFile(context);
					final FragmentManager fm = getFragmentManager();
					// The dialog's action id is the menu id, so onFileChosen can tell open from
					// save. The start directory is the folder of the store's current file.
					final FileChooserDialog fcd = FileChooserDialog.newOpenDialog("kpl",
							directory.getAbsolutePath(), getString(listType));
					fcd.setListener(id, this);
					fcd.show(fm, "fcf");
				} else {
					StorageUtils.showExternalStorageError(context);
				}
            }
			return true;
		}
		
		case R.id.action_save: {
			final Context context = getContext();
			if (context != null) {
				if (StorageUtils.isExternalStorageAvailable(context)) {
					final File directory = store.getFile(context);
					final FragmentManager fm = getFragmentManager();
					// Same chooser setup as open, but in save mode. The chosen file is handled in
					// the action_save branch of onFileChosen.
					final FileChooserDialog fcd = FileChooserDialog.newSaveDialog("kpl",
							directory.getAbsolutePath(), getString(listType));
					fcd.setListener(id, this);
					fcd.show(fm, "fcf");
				} else {
					StorageUtils.showExternalStorageError(context);
				}
			}
			return true;
		}

		case R.id.action_upload:
			if (!store.isEmpty()) {
				final Context c = getContext();
                // The two-element array is passed to readCredentials, and its entries are then
                // used as the username and password. The account counts as present when that call
                // returns false.
                final String[] usernamePassword = { "", "" };
                final boolean hasAccount = !AccountDialogFragment.readCredentials(c, usernamePassword);
                if (hasAccount) {
                    showPlaylistSave(usernamePassword[0], usernamePassword[1]);
                } else {
					final DialogInterface.OnClickListener listener = new DialogInterface
							.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							// The account dialog gets this fragment as its target, so a successful
							// sign-in comes back through onAccountResult and continues to
							// showPlaylistSave.
							final FragmentManager fm = getFragmentManager();
							final AccountDialogFragment cd = AccountDialogFragment
									.newInstance();
							cd.setTargetFragment(VideoListFragment.this, 0);
							cd.show(fm, "cadf");
						}
					};
					AlertDialogs.showAlertDialog(getContext(), R.string.sign_in_to_continue_title,
							R.string.sign_in_to_continue_msg, false, R.string.sign_in, listener,
							android.R.string.cancel, null, 0, null);
				}
			} else {
				showEmptyMessage();
			}
			return true;

		case R.id.action_open_default_playlist:
			// Open default playlist
			if (listType == R.string.playlists) {
				// Switches the playlist store to the default file, reloads the rows from disk and
				// updates the subtitle to the new file name. The item does nothing for favorites.
				store.setFile("playlist.kpl", false);
				reloadItems(true);
				createFileList();
			}
			return true;
		
		case R.id.action_help:
			PopupHelper.showMyVideoPopup(getContext(), false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_videolist_without_sr, container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		progressBar = (ProgressBar) root.findViewById(R.id.indicator);
		errorView = (TextView) root.findViewById(R.id.error_text);
		
		final Context context = getContext();

		final RecyclerView.LayoutManager layoutManager = new LinearLayoutManagerEX(context);
		recyclerView.setLayoutManager(layoutManager);

		// Handle item clicks.
		recyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(context,
				recyclerView, new ItemTouchSupport.ItemClickCallback() {
			@Override
			public void onItemClick(View view, int position) {
                // A tap on the row's more button marks the row as selected and opens its menu. A
                // tap anywhere else opens the playlist player at that row.
                if (view.getId() == R.id.menu_more) {
                    adapter.setSelectedPosition(position);
                    showItemMenu(position);
                } else openPlaylistPlayer(position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			    // When drag is unlocked, the long-press is used by the ItemTouchHelper to start a
			    // drag, so the menu is shown only while locked.
			    if (dragLocked) showItemMenu(position);
			}
		}));

		adapter = new VideoAdapter();
		recyclerView.setAdapter(adapter);

		// Making this view swipe-dismissable
        final ItemTouchHelper.Callback callback = new DragCallback(adapter);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set the title for this video list
		createFileList();
		// Startup a delayed task to load the items.
		try {
            // The first load runs 200 ms later with reload=false, so it uses the store's contents
            // already in memory instead of reading the file again.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadItems(false);
                }
            }, 200);
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Only the list type is kept across recreation; rows are rebuilt by reloading.
		outState.putInt(ARG_TYPE, listType);
	}
	
	/**
	 * Each call starts a new task and replaces the reference in loadTask. Passing reload=true
	 * makes the task call store.load first.
	 */
	private void reloadItems(boolean reload) {
		loadTask = new LoadTask();
		Boolean[] args = { reload };
		loadTask.execute(args);
	}
	
	@Override
	public void onFileChosen(int actionId, File file) {
		// Opening a file only applies to playlists. The store switches to the chosen file, the
		// rows are reloaded and the subtitle shows the new name.
		if (actionId == R.id.action_open) {
			if (listType == R.string.playlists) {
				store.setFile(file.getName(), true);
				reloadItems(true);
				createFileList();
			}
		} else if (actionId == R.id.action_save) {
			// Favorites are only exported to the chosen file. A playlist saved under a new name
			// also becomes the current file, which is then reloaded and shown in the subtitle.
			if (listType == R.string.favorites) {
				if (store.saveToFile(file)) {
					showSaveSuccess(file.getName());
				} else {
					showSaveFailure();
				}
			} else if (listType == R.string.playlists) {
				if (store.saveToFile(file)) {
					final String fileName = file.getName();
					showSaveSuccess(fileName);
					store.setFile(fileName, true);
					reloadItems(true);
					createFileList();
				} else {
					showSaveFailure();
				}
			}
		}
	}

	private void showPlaylistSave(String username, String password) {
		final Context c = getContext();
	    // Uploads the store's current file. The account string combines the credentials, and the
	    // thumbnail comes from the store's first video title.
	    final String path = store.getFile(c).getAbsolutePath();
        final String serverUrl = KPOPTubeConfiguration.KT.Endpoints.playlistUploadUrl;
        final String account = AccountDialogFragment.combineAccount(username, password);
        // The list's picture is the first video's.
        final String thumbnailUrl = KPOPTubeConfiguration.KT.Endpoints.thumbnailUrl(store.getFirstTitle());

        final FragmentManager fm = getFragmentManager();
        final PlaylistUploadDialog ud = PlaylistUploadDialog.newInstance(path, serverUrl, account, thumbnailUrl);
        // Target request code UPLOAD_PLAYLIST is what onUploadResult checks for.
        ud.setTargetFragment(this, UPLOAD_PLAYLIST);
        ud.show(fm, "puldf");
    }

    @Override
    public void onUploadResult(int code, boolean successful, String message) {
	    if (code == UPLOAD_PLAYLIST) {
	        // A failure gets an error title; on success the title is empty and only the message is
	        // shown.
	        final String title = !successful ? getString(R.string.error) : "";
            AlertDialogs.showAlertDialog(getContext(), title, message, true,
                    getString(android.R.string.ok), null, "", null, "",
                    null);
        }
    }

	@Override
	public void onAccountResult(AccountDialogFragment.AccountResult result, String username, String password) {
		// Any result other than OK, such as a cancelled sign-in, drops the upload.
		if (result == AccountDialogFragment.AccountResult.OK) {
		    showPlaylistSave(username, password);
		}
	}

	/**
	 * Sets the action bar subtitle: the favorites label for favorites, the current file name for
	 * playlists, and no change for any other type.
	 */
	public void createFileList() {
		if (listType == R.string.favorites) {
			setSubtitleRes(R.string.favorites);
		} else if (listType == R.string.playlists) {
			applyExtension(store.getFileName());
		}
	}
	
	private void setSubtitleRes(int resId) {
		final MainActivity a = (MainActivity) getActivity();
		if (a != null) {
			final ActionBar actionBar = a.getSupportActionBar();
			if (actionBar != null) actionBar.setSubtitle(resId);
		}
	}
	
	/**
	 * The argument is a file name, which becomes the action bar subtitle. Nothing happens when the
	 * activity or its action bar is missing.
	 */
	private void applyExtension(String extension) {
		final MainActivity a = (MainActivity) getActivity();
		if (a != null) {
			final ActionBar actionBar = a.getSupportActionBar();
			if (actionBar != null) actionBar.setSubtitle(extension);
		}
	}

	private void confirmDeleteAll() {
		final Context c = getContext();
		final AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.confirm_deletion_all);
		b.setMessage(getString(R.string.confirm_deletion_all_msg, getString(R.string.videos),
				getString(listType)));
		// On confirm, the store is emptied and saved to disk, then reloaded, so the list shows the
		// empty message.
		b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				store.clearVideos();
				store.saveToDisk(c);
				reloadItems(true);
			}
		});
		b.setNegativeButton(android.R.string.no, null);
		b.create().show();
	}
	
	private void showSaveSuccess(String name) {
		final Context c = getContext();
		final AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.save_success_title);
		b.setMessage(getString(R.string.save_success_message, getString(listType), name));
		b.setPositiveButton(android.R.string.ok, null);
		b.create().show();
	}

	private void showEmptyMessage() {
	    // The message names the list: the favorites label, or the playlist's file name. Any other
	    // type gets an empty string.
	    String extension = "";
		if (listType == R.string.favorites) {
			extension = getString(R.string.favorites);
		} else if (listType == R.string.playlists) {
			extension = store.getFileName();
		}
		final Context c = getContext();
		final AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.sorry);
		b.setMessage(getString(R.string.myvideolist_is_empty, extension));
		b.setPositiveButton(android.R.string.ok, null);
		b.create().show();
	}

	private void showSaveFailure() {
		final Context c = getContext();
		final AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.save_failure_title);
		b.setMessage(getString(R.string.save_failure_message, getString(listType)));
		b.setPositiveButton(android.R.string.ok, null);
		b.create().show();
	}
	
	@Override
	public void scrollToTop() {
		// Both scroll methods do nothing while the adapter is missing or empty.
		if (hasItems()) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			layoutManager.scrollToPositionWithOffset(0, 0);
		}
	}

	@Override
	public void scrollToBottom() {
		if (hasItems()) {
			// Last index is count minus one; for example, 7 rows scroll to position 6.
			final int lastItemPosition = adapter.getItemCount() - 1;
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			layoutManager.scrollToPosition(lastItemPosition);
		}
	}

	private boolean hasItems() {
		return (adapter != null && adapter.getItemCount() > 0);
	}

	private void openPlaylistPlayer(int position) {
		final VideoItem video = adapter.getItem(position);
		// getItem returns null for an index out of range, so a stale position opens nothing.
		if (video != null) {
			PlaylistPlayerActivity.start(getContext(), listType, position, video);
		}
	}

	private void searchChannel(int position) {
		final VideoItem video = adapter.getItem(position);
		if (video != null) {
			SearchVideoActivity.startWithQuery(getContext(), video.getSearchKeyword(), video.getChannelId());
		}
	}

	private void viewChannel(int position) {
		final VideoItem video = adapter.getItem(position);
		if (video != null) {
			ChannelTopicActivity.start(getContext(), video.getChannelId(), video.getChannelTitle());
		}
	}

    /**
     * Load the popup menu for the specified item position.
     * @param position Position of the selected item.
     */
	private void showItemMenu(final int position) {
	    // Returns early when the fragment is detached or has no context, since the popup needs a
	    // context and getString needs the fragment to be added.
	    if (!isAdded()) return;
        final Context c = getContext();
        if (c == null) return;
		final VideoItem video = adapter.getItem(position);
		if (video != null) {
			final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
			// The popup is anchored to the row's view if that row is laid out. The view comes from
			// the layout manager, not from the adapter.
			final View view = lm.findViewByPosition(position);
			final PopupMenu menu = new PopupMenu(c, view);
			final Menu menuView = menu.getMenu();
			// Each entry uses the action's string id as its group id and the row position as its
			// item id. For example, Share on row 3 gives group R.string.share and id 3, which is
			// how onMenuItemClick reads the entry back.
			menuView.add(R.string.play_video, position, 0,
					getString(R.string.play_video, video.getTitle()));
			menuView.add(R.string.search_channel, position, 0,
					getString(R.string.search_channel, video.getChannelTitle()));
			menuView.add(R.string.view_channel, position, 0,
					getString(R.string.view_channel, video.getChannelTitle()));
			
			// The entry title switches between add and remove depending on whether the video is
			// already in favorites. The group id stays add_to_favorites, so onMenuItemClick
			// handles both as a toggle.
			if (PlaylistType.FAVORITE.containsVideo(video)) { // In term of adding the video to favorites.
			    menuView.add(R.string.add_to_favorites, position, 0,
	                    R.string.remove_from_favorites);
            } else {
			    menuView.add(R.string.add_to_favorites, position, 0,
                        R.string.add_to_favorites);
            }

			if (PlaylistType.PLAYLIST.containsVideo(video)) { // In term of adding the video to a playlist.
			    menuView.add(R.string.add_to_playlist, position, 0,
	                    R.string.remove_from_playlist);
            } else {
			    menuView.add(R.string.add_to_playlist, position, 0,
                        R.string.add_to_playlist);
            }
			
			menuView.add(R.string.share, position, 0, R.string.share);
			menuView.add(R.string.play_floating_window_player, position, 0,
					R.string.play_floating_window_player);
			menu.setOnMenuItemClickListener(this);
			// Closing the popup clears the selected row set by the more button.
			menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					adapter.setSelectedPosition(-1);
				}
			});
			menu.show();
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The item id holds the row position and the group id holds the action, matching how
		// showItemMenu built the entries.
		final int position = item.getItemId();
		final int action = item.getGroupId();
		boolean performClosePopup = true;
		switch (action) {
			case R.string.add_to_favorites:
				// Inside the favorites list, the favorites entry removes the row from this list.
				// From a playlist, it toggles the video in favorites and saves on change, or shows
				// a dialog when the toggle returns false.
				if (listType == R.string.favorites) {
					adapter.onItemDismiss(position);
				} else if (listType == R.string.playlists) {
					final VideoItem video = adapter.getItem(position);
					if (video != null) {
						final Context c = getContext();
						if (PlaylistType.FAVORITE.toggleVideo(video)) {
							// The list changed. Saving changes to disk now.
                            PlaylistType.FAVORITE.saveToDisk(c);
                        } else { // couldn't change the list.
                            PlaylistType.showAddToFavoritesDialog(c);
                        }
					}
				}
				break;

			case R.string.add_to_playlist:
				// Mirror of the favorites case: from favorites it toggles the video in the
				// playlist, and inside the playlist list it removes the row.
				if (listType == R.string.favorites) {
					final VideoItem video = adapter.getItem(position);
					if (video != null) {
						final Context c = getContext();
						if (PlaylistType.PLAYLIST.toggleVideo(video)) {
							// The list changed. Saving changes to disk now.
							PlaylistType.PLAYLIST.saveToDisk(c);
						} else { // couldn't change the list.
							PlaylistType.showAddToPlaylistDialog(c);
						}
					}
				} else if (listType == R.string.playlists) {
					adapter.onItemDismiss(position);
				}
				break;

			case R.string.share:
				final VideoItem video = adapter.getItem(position);
				if (video != null) PlayerLauncher.shareVideo(getActivity(), video);
				break;

			case R.string.search_channel:
				searchChannel(position);
				break;

			case R.string.view_channel:
				viewChannel(position);
				break;

			case R.string.play_floating_window_player:
				if (adapter.getItem(position) != null) startFloatingWindow(position);
				break;

			case R.string.play_video:
				openPlaylistPlayer(position);
				break;

			default:
				// Any unknown group returns false, so the click is not reported as handled.
				performClosePopup = false;
		}
		return performClosePopup;
	}

	private void startFloatingWindow(int index) {
		// Every floating window start goes through the overlay permission check first.
		checkOverlayPermission(index);
	}

	private void checkOverlayPermission(int index) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without overlay permission on API 23 and later, only the settings screen opens and
			// the window is not launched; the user has to start it again after granting.
			if (!Settings.canDrawOverlays(getContext())) {
				//If the draw over permission is not available to open the settings screen
				//to grant the permission.
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getActivity().getPackageName())));
			} else {
				launchFloatingWindow(index);
			}
		} else {
			launchFloatingWindow(index);
		}
	}

	private void launchFloatingWindow(int index) {
		// The window gets the list type, the start index and the video at that index. Nothing
		// launches when the index no longer has a row.
		final int type = listType;
		final VideoItem item = adapter.getItem(index);
		if (item != null) {
			final Bundle bundle = new Bundle();
			bundle.putInt(ARG_TYPE, type);
			bundle.putInt(ARG_INDEX, index);
			bundle.putParcelable(ARG_VIDEO, item);
			YouTubeWindow.start(getContext(), bundle);
		}
	}

	@Override
	public void onStateChanged(boolean state) {
		// Switches between menu mode (true) and drag-and-swipe mode (false). DragCallback and the
		// long-click handler both read this flag.
		dragLocked = state;
	}

	@Override
	public void setSaveEnabled(boolean isSuccessful) {
		// After a successful save of a playlist, the subtitle is refreshed so it shows the store's
		// current file name.
		if (listType == R.string.playlists && isSuccessful) {
			createFileList();
		}
	}

	/**
	 * Loads the store's videos off the main thread. The Boolean argument decides whether the file
	 * is read again first.
	 */
	private class LoadTask extends AsyncTask<Boolean, Void, List<VideoItem>> {
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			super.onPreExecute();
		}
		
		@Override
		protected List<VideoItem> doInBackground(Boolean... preferences) {
			if (!isAdded()) return null;
			List<VideoItem> savedItems = null;
			// reload=false skips reading and treats the in-memory store as already loaded.
			boolean success = preferences[0] ? store.load(getContext()) : true;
			if (success) {
				// Collect the stored video items.
				final List<PlaylistEntry> videos = store.getVideos();
				// A null result, from a failed load or a store with no video list, is shown as an
				// error. An empty list is shown as the empty message.
				if (videos != null) {
					savedItems = new ArrayList<>();
					for (PlaylistEntry vp : videos) {
						savedItems.add(vp.getVideo());
					}
				}
			}
			return savedItems;
		}

		@Override
		protected void onPostExecute(List<VideoItem> videoItems) {
			// Does nothing if the fragment was detached while loading. In that case progress stays
			// visible and loadTask is not cleared.
			if (!isAdded()) return;
			super.onPostExecute(videoItems);
			progressBar.setVisibility(View.GONE);
			if (videoItems != null) {
				if (videoItems.size() > 0) {
					// Rows are replaced entirely instead of merged, so repeated loads never
					// duplicate items.
					recyclerView.setVisibility(View.VISIBLE);
					if (adapter != null) {
						adapter.clearItems();
						adapter.addItems(videoItems);
					}
				} else {
					if (adapter != null) {
						adapter.clearItems();
					}
					recyclerView.setVisibility(View.GONE);
					errorView.setText(R.string.empty_video);
					errorView.setVisibility(View.VISIBLE);
				}
			} else {
				recyclerView.setVisibility(View.GONE);
				errorView.setText(R.string.error);
				errorView.setVisibility(View.VISIBLE);
			}
			// Clearing the reference marks that no load is in progress for onDestroy.
			loadTask = null;
		}

		@Override
		protected void onCancelled() {
			// Cancellation only hides the progress indicator and clears the task reference; the
			// rows are left as they were.
			progressBar.setVisibility(View.GONE);
			loadTask = null;
			super.onCancelled();
		}
	}

    /**
     * Holds the rows shown for the store. Each move and removal is repeated on the store at the
     * same index and saved to disk.
     */
    public class VideoAdapter extends RecyclerView.Adapter implements ItemTouchAdapter{

        private List<VideoItem> items; // base parameter for the video listing
        /**
         * Row picked through the more button, or -1 for none. It is reset when the popup closes.
         */
        private int selectedPosition = -1;

        public VideoAdapter() {
            items = new ArrayList<>();
        }

        /**
         * A class for the video items holder.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public TextView channel;
            public TextView date;

            public VideoViewHolder(View v) {
                super(v);
                thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                title = (TextView) v.findViewById(R.id.title);
                channel = (TextView) v.findViewById(R.id.channel);
                date = (TextView) v.findViewById(R.id.date);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Creates a view holder for a listing item.
         * @param parent The parent where the holder will be added.
         * @param viewType The type of the holder if there are more than one listing view.
         * @return A view holder for the new item.
         */
        public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_videolist_item_hor, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((VideoViewHolder) holder, position);
        }

        /**
         * Binds properties of a video item to its view holder.
         * @param holder The view holder where the properties are applied.
         * @param position The position of the newly added holder on the list.
         */
        public void bindHolder(VideoViewHolder holder, int position) {
            // The holder's current adapter position replaces the passed position before the item
            // is read and numbered.
            position = holder.getBindingAdapterPosition();
            final VideoItem item = getItem(position);
            if (item != null) {
                // Fill in the necessary properties on the view holder.
                ImageLoader loader = ImageLoader.getInstance();
                loader.displayImage(item.getThumbnailUrl(), holder.thumbnail,
                        ImageOptions.THUMBNAIL);
                // Titles are numbered from one; for example, the row at position 2 is shown as
                // item 3. Any change in order therefore needs the affected rows rebound.
                holder.title.setText(item.getNumberedTitle(position + 1));
                holder.channel.setText(item.getChannelTitle());
                holder.date.setText(item.getPublishedAt());
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports the selected position as its view type. createHolder ignores
            // viewType, so all rows use the same layout.
            return selectedPosition;
        }

        /**
         * Get a converted VideoItem class from the list.
         * @param index The index of the video item.
         * @return The converted video item.
         */
        VideoItem getItem(int index) {
            // Out-of-range or negative indexes return null instead of throwing, and callers check
            // for null before using the item.
            if (items != null && index >= 0 && index < items.size()) {
                return items.get(index);
            }
            return null;
        }

        /**
         * Add new items into the list.
         * @param videoItems The converted video item list to be added.
         */
        void addItems(List<VideoItem> videoItems) {
            // Null or empty input changes nothing and sends no notification.
            if (videoItems == null || videoItems.isEmpty()) return;
            if (items != null) {
                final int count = items.size();
                items.addAll(videoItems);
                // Appends at the old end. For example, 5 rows plus 3 new ones notify an insert of
                // 3 at index 5. A list that was empty gets a full refresh.
                if (count > 0) {
                    notifyItemRangeInserted(count, videoItems.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Remove all the items from the list.
         */
        void clearItems() {
            // An already empty list sends no change notification.
            if (items == null || items.isEmpty()) return;
            items.clear();
            notifyDataSetChanged();
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            final boolean isChanged;
            if (items != null) {
                // Shifts the item step by step with adjacent swaps. For example, moving from 1 to
                // 4 swaps 1↔2, 2↔3, 3↔4, so the item ends at 4 and the rows between move up one.
                // Moving upward runs the same steps in reverse.
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                notifyItemMoved(from, to);
                // Move the corresponding list item value.
                store.moveVideo(from, to);
                isChanged = true;
            } else {
                isChanged = false;
            }
            return isChanged;
        }

        @Override
        public void onItemClear() {
            // A full refresh rebinds every row so the numbered titles match the new order, and the
            // store is then saved once.
            notifyDataSetChanged();
            // Save the changes to disk
            store.saveToDisk(getContext());
        }

        @Override
        public void onItemDismiss(int position) {
            if (items == null) return;
            // The row and the store entry are removed at the same index, then the store is saved
            // right away.
            items.remove(position);
            LinearLayoutManagerEX.notifyItemRemoved(recyclerView, adapter, position);
            // Remove the corresponding list item value.
            store.removeVideo(position);
            // Save the changes to disk
            store.saveToDisk(getContext());
            final int count = items.size();
            if (count > 0) {
                // Rows after the removed one are rebound so their numbers shift. For example,
                // removing index 1 from 5 rows leaves 4 and rebinds 3 rows starting at 1. Removing
                // the last row rebinds nothing.
                if (position < count) {
                    LinearLayoutManagerEX.notifyItemRangeChanged(recyclerView,
                            adapter, position, count - position);
                }
            } else if (count == 0) { // The items are empty now.
                // Show the error text view.
                recyclerView.setVisibility(View.GONE);
                errorView.setText(R.string.empty_video);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class DragCallback extends DragSwipeCallback {
        private DragCallback(ItemTouchAdapter adapter) {
            super(adapter);
        }

        /**
         * Long-press drag and swipe are both available only while dragLocked is false.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return !dragLocked;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return !dragLocked;
        }
    }
}
