/*
 * Shows a channel's videos in a RecyclerView. The first page is loaded through FeedPage shortly
 * after the activity is created, and later pages load when the endless scroll listener fires.
 * Results arrive in onResult, which stores the continuation token and key and fills the
 * VideoAdapter; if the first load returns null, it falls back to the source's own items. A tap
 * plays a video, while a long press or the more button opens a popup whose group id names the
 * action and whose item id is the row position. The save action, from the options menu or the
 * playlist header toolbar, opens a file chooser whose callback exports the adapter's items.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.filechooser.FileChooserDialog;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.SinglePlayerActivity;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.info.page.FeedPage;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.storage.StorageUtils;
import com.evlerex.android.youtubeplayer.player.PlayerLauncher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ChannelListFragment2 extends Fragment
        implements PopupMenu.OnMenuItemClickListener,
        Toolbar.OnMenuItemClickListener,
        FileChooserDialog.FileChosenListener,
        FeedPage.FeedCallback,
        ItemTouchSupport.DataChangeListener {

    /**
     * Channel being shown. It is read from saved state or the arguments under "atv" and written
     * back in onSaveInstanceState, so methods can rely on it after onCreate.
     */
    private ChannelSource source;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;
    private ItemTouchSupport.EndlessScrollListener scrollListener;
    /**
     * Paging state from the last FeedPage result. Both must be non-empty for loadMoreVideos to
     * request another page, and a null result sets both to empty, which ends paging.
     */
    private String continuationToken;
    private String continuationKey;

    /**
     * Created in onCreateView. Its list holds the loaded videos, which the save action exports and
     * menu positions index into.
     */
    private VideoAdapter adapter;

    /**
     * Stores the source under "atv", the key that onCreate reads and onSaveInstanceState writes,
     * so it survives fragment recreation.
     */
    public static ChannelListFragment2 newInstance(ChannelSource source) {
        ChannelListFragment2 f = new ChannelListFragment2();
        Bundle b = new Bundle();
        b.putParcelable("atv", source);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            source = savedInstanceState.getParcelable("atv");
        } else {
            source = getArguments().getParcelable("atv");
        }
        if (source.getSection() != ChannelEntry.ChannelSection.PLAYLISTS) {
            // Playlists get the save action from the header toolbar instead
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_playlistshare_viewer_list_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens a save dialog for a "kpl" file named after channel and title joined with a dash.
        // The menu id goes in as the listener id, so onFileChosen can recognise the request.
        // Returns true even when no context is available.
        if (id == R.id.action_save) {
            Context context = getContext();
            if (context != null) {
                if (StorageUtils.isExternalStorageAvailable(context)) {
                    FragmentManager fragmentManager = getFragmentManager();
                    String fileName = InfoUtils.joinWithDash(source.getChannelName(), source.getTitle());
                    FileChooserDialog fileChooserDialog = FileChooserDialog.newSaveDialog("kpl",
                            "", getString(R.string.as_playlist), fileName);
                    fileChooserDialog.setListener(id, this);
                    fileChooserDialog.show(fragmentManager, "fcf");
                } else {
                    StorageUtils.showExternalStorageError(context);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_videolist_topic, container, false);
        // The playlists section shows a header with its own toolbar, so the source must then be a
        // ChannelItem2 or the cast throws ClassCastException.
        if (source.getSection() == ChannelEntry.ChannelSection.PLAYLISTS) {
            ChannelItem2 info = (ChannelItem2) source;
            LinearLayout headerContainer = v.findViewById(R.id.header_container);
            Toolbar toolbar = v.findViewById(R.id.toolbar);
            toolbar.inflateMenu(R.menu.menu_playlistshare_viewer_list_fragment);
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitleTextColor(0xFFFFFFFF);
            toolbar.setTitle(info.getChannelName());
            ImageView thumbnailView = v.findViewById(R.id.thumbnail);
            ImageLoader.getInstance().displayImage(info.getThumbnailUrl(), thumbnailView, ImageOptions.DEFAULT);
            ((TextView) v.findViewById(R.id.title)).setText(info.getTitle());
            ((TextView) v.findViewById(R.id.channel)).setText(info.getChannelName());
            ((TextView) v.findViewById(R.id.text)).setText(info.getDescription());
            headerContainer.setVisibility(View.VISIBLE);
        }
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        progressBar = v.findViewById(R.id.indicator);
        errorText = v.findViewById(R.id.error_text);

        Context context = getContext();

        // The same layout manager is handed to the endless scroll listener below.
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
        recyclerView.setLayoutManager(layoutManager);

        ItemTouchSupport.RecyclerItemTouchListener itemTouchListener
                = new ItemTouchSupport.RecyclerItemTouchListener(context, recyclerView,
                new ItemTouchSupport.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The more button opens the item popup; a tap anywhere else on the row
                        // plays the video.
                        if (view.getId() == R.id.menu_more) {
                            showItemMenu(position);
                        } else {
                            playVideo(position);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        showItemMenu(position);
                    }
                });
        recyclerView.addOnItemTouchListener(itemTouchListener);

        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);

        // Each trigger calls loadMoreVideos, which does nothing while no continuation token and
        // key are held; page and count are not used.
        scrollListener = new ItemTouchSupport.EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadMoreVideos();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Defers the first load by 200 ms on a Handler tied to the calling thread's looper.
            // loadVideos checks isAdded because the fragment may be detached by then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadVideos();
                }
            }, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("atv", source);
    }

    /**
     * Requests the first page only while the list is empty, showing progress and hiding any
     * earlier error. The source's id is passed as the URL and its value as the channel id, and the
     * reply comes back through onResult.
     */
    private void loadVideos() {
        if (!isAdded()) {
            return;
        }
        if (adapter == null || !adapter.hasItems()) {
            progressBar.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);

            String url = source.getId();
            ChannelSource.ChannelLinkType linkType = source.getLinkType();
            String channelId = source.getValue();
            String channelName = source.getChannelName();
            FeedPage.loadFeed(getContext(), url, linkType, channelId, channelName, this);
        }
    }

    /**
     * Builds the next-page URL from the stored continuation token and key and requests it through
     * FeedPage.loadFeedPage. Without both values it returns without showing progress.
     */
    private void loadMoreVideos() {
        if (!isAdded()) {
            return;
        }
        if (!TextUtils.isEmpty(continuationToken) && !TextUtils.isEmpty(continuationKey)) {
            progressBar.setVisibility(View.VISIBLE);

            String url = InfoUtils.buildBrowseAjaxUrl(continuationToken, continuationKey);
            ChannelSource.ChannelLinkType linkType = source.getLinkType();
            String channelId = source.getValue();
            String channelName = source.getChannelName();
            FeedPage.loadFeedPage(getContext(), url, linkType, channelId, channelName, this);
        }
    }

    /**
     * Handles first loads and load-more replies, which are told apart by isLoadMore. It returns
     * early once the fragment is no longer added, so views are not touched after detach.
     */
    @Override
    public void onResult(FeedPage result, boolean isLoadMore) {
        if (!isAdded()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (result != null) {
            // The key comes from the result's previous token. Both values are replaced on every
            // non-null result, so an empty page still updates paging state.
            continuationToken = result.getNextToken();
            continuationKey = result.getPrevToken();
            List<VideoItem> items = result.getItems();
            // A first load replaces the whole list; an empty first page hides the list and shows
            // the empty-video message instead.
            if (!isLoadMore) {
                if (items.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    if (adapter != null) {
                        adapter.clearItems();
                        adapter.addItems(items);
                    }
                } else {
                    recyclerView.setVisibility(View.GONE);
                    errorText.setText(R.string.empty_video);
                    errorText.setVisibility(View.VISIBLE);
                }
            } else {
                // A load-more only appends, so an empty page leaves the rows unchanged.
                if (items.size() > 0 && adapter != null) {
                    adapter.addItems(items);
                }
            }
        } else {
            // A null result clears paging, so scrolling stops requesting pages. A first load then
            // shows the items the source already holds, so a source with 5 items gives 5 rows,
            // while a failed load-more keeps the current rows.
            continuationToken = "";
            continuationKey = "";
            if (!isLoadMore) {
                List<VideoItem> items = source.getItems();
                if (items.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    if (adapter != null) {
                        adapter.clearItems();
                        adapter.addItems(items);
                    }
                } else {
                    recyclerView.setVisibility(View.GONE);
                    errorText.setText(R.string.empty_video);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void scrollToTop() {
        if (hasItems()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private boolean hasItems() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    @Override
    public void onFileChosen(int id, File file) {
        // Only the request tagged with R.id.action_save is answered. The adapter's current list is
        // exported, and a dialog reports success or failure.
        if (id == R.id.action_save) {
            if (PlaylistType.exportToFile(adapter.getItems(), file)) {
                showSaveSuccess(file.getName());
            } else {
                showSaveFailure();
            }
        }
    }

    private void showSaveSuccess(String fileName) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_success_title);
        // The message is formatted with the channel-title name first and the chosen file name
        // second.
        builder.setMessage(getString(R.string.save_success_message,
                InfoUtils.joinWithDash(source.getChannelName(), source.getTitle()), fileName));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void showSaveFailure() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_failure_title);
        builder.setMessage(getString(R.string.save_failure_message,
                InfoUtils.joinWithDash(source.getChannelName(), source.getTitle())));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Builds a popup anchored to the row's view at that position. Each entry's group id is a
     * string resource naming the action, which onMenuItemClick switches on.
     */
    private void showItemMenu(int position) {
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Positions outside the adapter give null, so a stale position opens no menu.
        VideoItem video = adapter.getItem(position);
        if (video == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        PopupMenu popup = new PopupMenu(context, layoutManager.findViewByPosition(position));
        Menu menu = popup.getMenu();
        // The item id carries the adapter position
        menu.add(R.string.play_video, position, 0, getString(R.string.play_video, video.getTitle()));
        // The favorite and playlist labels follow current membership, so the same entry either
        // adds or removes the video.
        if (PlaylistType.FAVORITE.containsVideo(video)) {
            menu.add(R.string.add_to_favorites, position, 0, R.string.remove_from_favorites);
        } else {
            menu.add(R.string.add_to_favorites, position, 0, R.string.add_to_favorites);
        }
        if (PlaylistType.PLAYLIST.containsVideo(video)) {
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
        int id = item.getItemId();
        // The header toolbar's save item arrives here as well as the popup entries, and it is
        // handled the same way as in onOptionsItemSelected.
        if (id == R.id.action_save) {
            Context context = getContext();
            if (context != null) {
                if (StorageUtils.isExternalStorageAvailable(context)) {
                    FragmentManager fragmentManager = getFragmentManager();
                    String fileName = InfoUtils.joinWithDash(source.getChannelName(), source.getTitle());
                    FileChooserDialog fileChooserDialog = FileChooserDialog.newSaveDialog("kpl",
                            "", getString(R.string.as_playlist), fileName);
                    fileChooserDialog.setListener(id, this);
                    fileChooserDialog.show(fragmentManager, "fcf");
                } else {
                    StorageUtils.showExternalStorageError(context);
                }
            }
            return true;
        }
        // Popup entries are told apart by group id, and the item id is the row position set in
        // showItemMenu.
        switch (item.getGroupId()) {
            case R.string.play_video: {
                int position = id;
                playVideo(position);
                return true;
            }
            case R.string.add_to_favorites: {
                int position = id;
                VideoItem video = adapter.getItem(position);
                if (video != null) {
                    Context context = getContext();
                    // The result of toggleVideo decides whether the favorites list is saved to
                    // disk or the add-to-favorites dialog is shown instead.
                    if (PlaylistType.FAVORITE.toggleVideo(video)) {
                        PlaylistType.FAVORITE.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToFavoritesDialog(context);
                    }
                }
                return true;
            }
            case R.string.add_to_playlist: {
                int position = id;
                VideoItem video = adapter.getItem(position);
                if (video != null) {
                    Context context = getContext();
                    // Same pattern as favorites: a true toggle result saves the playlist, and
                    // otherwise the add-to-playlist dialog appears.
                    if (PlaylistType.PLAYLIST.toggleVideo(video)) {
                        PlaylistType.PLAYLIST.saveToDisk(context);
                    } else {
                        PlaylistType.showAddToPlaylistDialog(context);
                    }
                }
                return true;
            }
            case R.string.share: {
                int position = id;
                VideoItem video = adapter.getItem(position);
                if (video != null) {
                    // Share sends the chosen video's title and link.
                    PlayerLauncher.shareVideo(getActivity(), video);
                }
                return true;
            }
        }
        // Any other group id is not handled here.
        return false;
    }

    /**
     * An out-of-range position gives a null video and starts nothing; otherwise the player opens
     * with the topic string resource and 0.
     */
    private void playVideo(int position) {
        VideoItem video = adapter.getItem(position);
        if (video != null) {
            SinglePlayerActivity.start(getContext(), video, R.string.topic, 0);
        }
    }

    /**
     * Keeps the loaded videos in its own list. getItems hands that list out directly, so the
     * export reads the same rows the adapter shows.
     */
    public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

        private List<VideoItem> items = new ArrayList<>();

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public TextView channel;
            public TextView date;

            public VideoViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.thumbnail);
                title = view.findViewById(R.id.title);
                channel = view.findViewById(R.id.channel);
                date = view.findViewById(R.id.date);
            }
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_videolist_item_hor, parent, false);
            return new VideoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // The position is re-read from the holder before use. Titles are numbered from 1, so
            // row 0 shows number 1.
            position = holder.getBindingAdapterPosition();
            VideoItem video = getItem(position);
            if (video != null) {
                ImageLoader.getInstance().displayImage(video.getThumbnailUrl(), holder.thumbnail, ImageOptions.DEFAULT);
                holder.title.setText(video.getNumberedTitle(position + 1));
                holder.channel.setText(video.getChannelTitle());
                holder.date.setText(video.getPublishedAt());
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        VideoItem getItem(int position) {
            // Returns null instead of throwing for any position outside the list, including -1,
            // which RecyclerView uses for no position.
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        /**
         * Appends only a non-empty batch. Adding 10 videos to 20 signals an insert of 10 at
         * position 20, while a batch into an empty list refreshes the whole list.
         */
        void addItems(List<VideoItem> items) {
            if (items != null && !items.isEmpty() && this.items != null) {
                int start = this.items.size();
                this.items.addAll(items);
                if (start > 0) {
                    this.notifyItemRangeInserted(start, items.size());
                } else {
                    this.notifyDataSetChanged();
                }
            }
        }

        void clearItems() {
            // Skips the change signal when the list is already empty.
            if (items != null && !items.isEmpty()) {
                this.items.clear();
                this.notifyDataSetChanged();
            }
        }

        boolean hasItems() {
            return items != null && !items.isEmpty();
        }

        List<VideoItem> getItems() {
            return items;
        }
    }
}
