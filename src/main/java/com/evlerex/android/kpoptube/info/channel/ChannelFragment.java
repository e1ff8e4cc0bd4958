/*
 * Shows one ChannelAlbum's videos in a RecyclerView and fetches more pages as the user scrolls.
 * onCreate restores the album. onCreateView builds the list, its adapter and an endless-scroll
 * listener. onActivityCreated posts loadVideos 200 ms later, and that first request reports to
 * onResult and onUrl. onResult replaces or extends the adapter's list and stores the two
 * continuation values that loadMore needs before it can fetch the next page. A tap or long press
 * on a row hands that row's ChannelItem2 to the host activity.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.info.page.ChannelPage;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.DataChangeListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.EndlessScrollListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ItemClickCallback;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.RecyclerItemTouchListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the videos of one ChannelAlbum. The first page comes from ChannelPage.loadChannelsWithCallbacks, and later
 * pages come from ChannelPage.loadChannels as the list is scrolled toward its end.
 */
public final class ChannelFragment extends Fragment implements ChannelPage.ChannelCallback, ChannelPage.UrlCallback, DataChangeListener {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;

    /**
     * Album being shown; it is written to the saved-state bundle under the same key newInstance
     * uses, so a recreated fragment shows the same album.
     */
    private ChannelAlbum channel;
    private VideoAdapter adapter;

    /**
     * Kept so the listener built in onCreateView stays reachable from the fragment; it drives
     * loadMore.
     */
    private EndlessScrollListener scrollListener;
    /**
     * Continuation values from the last non-null result. loadMore only requests while both are
     * non-empty, and a null result sets both to "", which stops paging.
     */
    private String pageKey;
    private String pageToken;

    /**
     * Creates a new instance of {@link com.evlerex.android.kpoptube.info.channel.ChannelFragment}.
     */
    public static ChannelFragment newInstance(ChannelAlbum channel) {
        final ChannelFragment fragment = new ChannelFragment();
        final Bundle args = new Bundle();

        // onCreate reads the album back from the arguments under this same key when there is no
        // saved state.
        args.putParcelable("aab", channel);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a restored fragment uses the album saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.channel = savedInstanceState.getParcelable("aab");
        } else {
            this.channel = getArguments().getParcelable("aab");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_videolist_without_sr, container, false);

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter inserts or
        // clears rows.
        this.recyclerView.setHasFixedSize(true);

        this.progressBar = (ProgressBar) rootView.findViewById(R.id.indicator);
        this.errorText = (TextView) rootView.findViewById(R.id.error_text);

        Context context = getContext();
        final LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
        this.recyclerView.setLayoutManager(layoutManager);

        // Tap and long press both open the item, so both paths go through onVideoClicked.
        this.recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, this.recyclerView, new ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                onVideoClicked(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                onVideoClicked(position);
            }
        }));

        this.adapter = new VideoAdapter();
        this.recyclerView.setAdapter(this.adapter);

        // The page number and item count passed to onLoadMore are ignored; the next page is chosen
        // only by the stored pageKey and pageToken.
        this.scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int pageNumbers, int totalItemsCounts, RecyclerView recyclerView) {
                loadMore();
            }
        };

        this.recyclerView.addOnScrollListener(scrollListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The first load runs 200 ms later on the thread the Handler is bound to. The catch
            // only covers posting the Runnable; exceptions thrown later inside loadVideos are not
            // caught here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadVideos();
                }
            }, 200);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("aab", channel);
    }

    private void loadVideos() {
        // The delayed Runnable can fire after the fragment is detached, and getContext and the
        // views would then be unusable.
        if (!isAdded()) return;

        // Check submitted data exists
        if ((this.adapter != null) && this.adapter.hasItemsLoaded()) {
            return;
        }

        // Prepare screen
        this.progressBar.setVisibility(View.VISIBLE);
        this.errorText.setVisibility(View.GONE);

        // Request data
        final String channelId = this.channel.getId();
        final String channelTitle = this.channel.getTitle();
        final String requestUrl = this.channel.getValue();
        final String channelName = this.channel.getChannelName();

        // This fragment is passed as both the result callback and the URL callback. loadMore is
        // false, so onResult treats the reply as the first page and replaces the list.
        ChannelPage.loadChannelsWithCallbacks(getContext(), channelId, channelTitle, requestUrl, channelName, false, this, this);
    }

    private void loadMore() {
        if (!isAdded()) return;

        // Valid data?
        if (TextUtils.isEmpty(this.pageKey) || TextUtils.isEmpty(this.pageToken)) {
            return;
        }

        // Prepare screen
        this.progressBar.setVisibility(View.VISIBLE);

        // Load next set
        String requestUrl = InfoUtils.buildBrowseAjaxUrl(this.pageKey, this.pageToken);
        final String channelName = this.channel.getValue();
        final String browseName = this.channel.getChannelName();

        // Only the result callback is passed, so replies to this request arrive in onResult alone.
        ChannelPage.loadChannels(getContext(), requestUrl, channelName, browseName, this);
    }

    @Override
    public void onResult(final ChannelPage channel, final boolean loadMore) {
        // Network replies can arrive after the fragment is detached; touching the views then would
        // be unsafe.
        if (!isAdded()) {
            return;
        }

        // Hide indicator
        this.progressBar.setVisibility(View.GONE);

        // On a non-null result the continuation values are taken from it before the list is
        // updated, so the next scroll-to-end uses the new page position.
        if (channel != null) {
            // Set next info
            this.pageKey = channel.getNextToken();
            this.pageToken = channel.getPrevToken();

            // Get data set
            final List<ChannelItem2> videos = channel.getChannels();

            // For a first page the old rows are cleared before the new ones are added. An empty
            // page hides the list and shows the empty-album message instead.
            if (!loadMore) {
                if (videos.size() > 0) {
                    // Make list to visible
                    this.recyclerView.setVisibility(View.VISIBLE);

                    // Add items
                    if (this.adapter != null) {
                        this.adapter.clearItems();
                        this.adapter.addItems(videos);
                    }
                } else {
                    // Hide, show error
                    this.recyclerView.setVisibility(View.GONE);
                    this.errorText.setText(R.string.empty_album);
                    this.errorText.setVisibility(View.VISIBLE);
                }
            } else {
                // Add video items
                if ((videos.size() > 0) && (this.adapter != null)) {
                    this.adapter.addItems(videos);
                }
            }
        } else {
            // Clear next info
            this.pageKey = "";
            this.pageToken = "";

            if (!loadMore) {
                // Use basic videos
                final List<ChannelItem2> basicVideos = this.channel.getVideos();

                if (basicVideos.size() > 0) {
                    // Make list to visible
                    this.recyclerView.setVisibility(View.VISIBLE);

                    // Add items
                    if (this.adapter != null) {
                        this.adapter.clearItems();
                        this.adapter.addItems(basicVideos);
                    }
                } else {
                    // Hide, show error
                    this.recyclerView.setVisibility(View.GONE);
                    this.errorText.setText(R.string.empty_album);
                    this.errorText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onUrl(final String requestUrl) {
        // The callback can arrive after the fragment is detached.
        if (!isAdded()) {
            return;
        }

        final String channelName = this.channel.getValue();
        final String browseName = this.channel.getChannelName();

        // The URL handed back by the first request is fetched with loadMore true and no URL
        // callback, so its reply is appended by onResult.
        ChannelPage.loadChannelsWithCallbacks(getContext(), requestUrl, "", channelName, browseName, true, this, null);
    }

    @Override
    public void scrollToTop() {
        // Scrolling is skipped on an empty list, where there is no row 0 to jump to.
        if (hasItems()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private boolean hasItems() {
        return ((this.adapter != null) && (this.adapter.getItemCount() > 0));
    }

    private void onVideoClicked(final int position) {
        // Get selected item
        final ChannelItem2 video = this.adapter.getItem(position);

        if (video != null) {
            // Get host
            final FragmentActivity activity = getActivity();

            // The item is forwarded only when the host implements ContentItemListener; otherwise
            // the click is dropped.
            if (activity instanceof ContentItemListener) {
                // Notify host
                ((ContentItemListener) activity).onItemSelected(video);
            }
        }
    }

    /**
     * Adapter for the video list.
     */
    public class VideoAdapter extends RecyclerView.Adapter {
        /**
         * Rows shown by the list. They are changed only through addItems and clearItems, which
         * also send the matching change notifications.
         */
        private List<ChannelItem2> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((VideoViewHolder) holder, position);
        }

        @Override
        public int getItemViewType(final int pos) {
            final ChannelItem2 video = getItem(pos);
            // Each item's layout resource id doubles as its view type, so createItemHolder can
            // inflate it directly. A missing item falls back to the square horizontal layout.
            return video != null ? video.getLayoutId() : R.layout.fragment_albumlist_square_item_hor_without_menu;
        }

        @Override
        public int getItemCount() {
            return (this.items != null) ? this.items.size() : 0;
        }

        /**
         * Create a video view holder
         *
         * @param parent   parent view
         * @param viewType view type
         * @return view holder
         */
        public VideoViewHolder createItemHolder(final ViewGroup parent, final int viewType) {
            // viewType is a layout resource id, as produced by getItemViewType.
            final View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new VideoViewHolder(v);
        }

        /**
         * Item binder
         *
         * @param holder   view holder
         * @param position selected item's position
         */
        public void bindItem(final VideoViewHolder holder, final int position) {
            // The row number is shown 1-based: the item at position 0 gets getNumberedTitle(1),
            // and position 4 gets getNumberedTitle(5).
            final int pos = holder.getBindingAdapterPosition();
            final ChannelItem2 item = getItem(pos);

            if (item != null) {
                ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), holder.thumbnail, ImageOptions.THUMBNAIL);
                holder.title.setText(item.getNumberedTitle(pos + 1));

                holder.channelName.setText(item.getChannelName());
                holder.date.setText(item.getDate());
            }
        }

        ChannelItem2 getItem(final int position) {
            ChannelItem2 ret = null;
            // Bounds check: with 3 items, positions 0 to 2 return an item, and -1 or 3 return
            // null.
            if ((this.items != null) && (position >= 0) && (position < this.items.size())) {
                ret = this.items.get(position);
            }
            return ret;
        }

        void addItems(final List<ChannelItem2> videos) {
            // A null or empty page is ignored, so no empty change notification is sent.
            if ((videos == null) || videos.isEmpty()) {
                return;
            }

            // Add
            if (this.items != null) {
                final int oldSize = this.items.size();
                this.items.addAll(videos);

                // Full refresh when the list was empty
                if (oldSize > 0) {
                    notifyItemRangeInserted(oldSize, videos.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        void clearItems() {
            // An already-empty list is left alone, which avoids a redundant full refresh when a
            // first page replaces nothing.
            if ((this.items != null) && (!this.items.isEmpty())) {
                // Remove all items
                this.items.clear();
                notifyDataSetChanged();
            }
        }

        boolean hasItemsLoaded() {
            return ((this.items != null) && (!this.items.isEmpty()));
        }

        /**
         * Implementation of video view holder.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public TextView channelName;
            public TextView date;

            public VideoViewHolder(View itemView) {
                super(itemView);
                // Child views are looked up once per holder, so binding only sets their contents.
                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                this.title = (TextView) itemView.findViewById(R.id.title);
                this.channelName = (TextView) itemView.findViewById(R.id.channel);
                this.date = (TextView) itemView.findViewById(R.id.date);
            }
        }
    }
}
