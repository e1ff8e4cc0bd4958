/*
 * Displays a shared playlist. The header fields come from the PlaylistItem passed in, and the
 * videos are fetched as JSON from the playlist-videos endpoint with Volley, converted from
 * PlaylistEntry objects to VideoItems and shown by the inner VideoListAdapter. The first load is
 * posted 200 ms after the activity is created, and swipe-to-refresh repeats it, replacing the list
 * each time. The save menu action opens a file chooser whose choice returns through onFileChosen,
 * which exports the adapter's current videos. The hosting viewer calls scrollToTop and
 * scrollToBottom, which move the outer NestedScrollView only when every item has a laid-out child
 * view.
 */
package com.evlerex.android.kpoptube.playlist;

import android.annotation.SuppressLint;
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

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlerex.android.filechooser.FileChooserDialog;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.PlaylistPrefs;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.lib.RequestManager;
import com.evlerex.android.kpoptube.lib.request.DecodedStringRequest;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ActionListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.DataChangeListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ItemClickCallback;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.RecyclerItemTouchListener;
import com.evlerex.android.kpoptube.model.PlaylistEntry;
import com.evlerex.android.kpoptube.model.PlaylistItem;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.storage.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own refresh listener, file-chosen listener and scroll action target, so the
 * swipe layout, the chooser and the viewer all call back into this instance.
 */
public class PlaylistShareListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, FileChooserDialog.FileChosenListener,
        ActionListener, DataChangeListener {

    /**
     * Source of every header field and of the request URL. It is dereferenced without null checks
     * in onCreateView and loadPlaylistVideos, so it must be supplied through newInstance.
     */
    private PlaylistItem playlist;

    private TextView titleView;
    private TextView ownerView;
    private TextView songsView;
    private TextView dateView;
    private TextView descriptionView;
    private LinearLayout descriptionContainer;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private ProgressBar progressBar;
    private TextView errorText;

    /**
     * Outer scroller that holds the header and the non-scrolling RecyclerView; both scroll methods
     * move this view rather than the list.
     */
    NestedScrollView scrollView;

    public PlaylistShareListFragment() {
    }

    public static PlaylistShareListFragment newInstance(PlaylistItem playlist) {
        PlaylistShareListFragment fragment = new PlaylistShareListFragment();
        Bundle args = new Bundle();
        args.putParcelable("apl", playlist);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            playlist = savedInstanceState.getParcelable("apl");
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                playlist = bundle.getParcelable("apl");
            }
        }

        // Needed so that onCreateOptionsMenu is invoked and the save action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("apl", playlist);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_playlistshare_viewer_list_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.action_save: {
                // Stops a menu tap that arrives after detachment, when getContext would be null.
                if (!isAdded()) {
                    return true;
                }

                Context context = getContext();
                if (context == null) {
                    return true;
                }

                if (StorageUtils.isExternalStorageAvailable(context)) {
                    // The chooser starts in the directory PlaylistPrefs maps to the playlists
                    // title and proposes the playlist's own file name.
                    File dataDir = PlaylistPrefs.typeForTitle(R.string.playlists).getFile(context);
                    FragmentManager fm = getFragmentManager();
                    FileChooserDialog dialog = FileChooserDialog.newSaveDialog("kpl", dataDir.getAbsolutePath(),
                            getString(R.string.as_playlist), playlist.getFileName());
                    // The menu id doubles as the action code the chooser hands back, which
                    // onFileChosen matches against action_save.
                    dialog.setListener(id, this);
                    dialog.show(fm, "fcf");
                } else {
                    StorageUtils.showExternalStorageError(context);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View root = inflater.inflate(R.layout.fragment_playlistshare_viewerlist, null);

        titleView = root.findViewById(R.id.title);
        titleView.setText(playlist.getTitle());

        ownerView = root.findViewById(R.id.owner);
        ownerView.setText(playlist.getOwner());

        songsView = root.findViewById(R.id.songs);
        int songs = playlist.getSongCount();
        // The plural string is used only above one: 3 gives song_other, while 1 and 0 both use
        // song_one.
        String songsText = songs > 1 ? getString(R.string.song_other, songs) :
                getString(R.string.song_one, songs);
        songsView.setText(songsText);

        dateView = root.findViewById(R.id.date);
        dateView.setText(playlist.getDate());

        descriptionContainer = root.findViewById(R.id.description_container);
        descriptionView = root.findViewById(R.id.description);
        String description = playlist.getDescription();
        // An empty or null description hides the whole container instead of leaving a blank label.
        if (TextUtils.isEmpty(description)) {
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
        }

        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }

        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        progressBar = root.findViewById(R.id.indicator);
        errorText = root.findViewById(R.id.error_text);

        final Context context = getContext();

        // use a linear layout manager
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, recyclerView,
                new ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Do nothing here...
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Do nothing here...
                    }
                }));

        adapter = new VideoListAdapter();
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, the enclosing NestedScrollView scrolls the list together with
        // the header.
        recyclerView.setNestedScrollingEnabled(false);

        scrollView = root.findViewById(R.id.nestedScrollView);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start lazy load
        try {
            // Posts the first load 200 ms later on the main thread's looper. loadPlaylistVideos
            // checks isAdded itself because the fragment may detach in between.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPlaylistVideos();
                }
            }, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        loadPlaylistVideos();
    }

    /**
     * Shared by the delayed initial load and swipe-to-refresh. Each call issues a new request and,
     * on success, replaces the list rather than appending to it.
     */
    private void loadPlaylistVideos() {
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        // The URL is the endpoint constant followed by the string PlaylistApi builds from the
        // playlist.
        String url = KPOPTubeConfiguration.KT.Endpoints.PLAYLIST_VIDEOS
                + PlaylistApi.buildPlaylistUrl(playlist);

        DecodedStringRequest request = new DecodedStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // The response can arrive after the fragment has detached; in that case no
                        // view is touched.
                        if (!isAdded()) {
                            return;
                        }

                        List<VideoItem> videos = null;

                        // If Gson throws, videos stays null and the generic error text is shown
                        // below. A parsed empty array instead gives an empty list and the
                        // empty_video text.
                        try {
                            Type type = new TypeToken<List<PlaylistEntry>>(){}.getType();
                            List<PlaylistEntry> list = new Gson().fromJson(result, type);

                            videos = new ArrayList<>();
                            for (PlaylistEntry entry : list) {
                                videos.add(entry.getVideo());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        if (videos != null) {
                            if (videos.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                if (adapter != null) {
                                    // Clearing first makes addVideos start from position 0, so it
                                    // issues a full notifyDataSetChanged instead of a range
                                    // insert.
                                    adapter.clearVideos();
                                    adapter.addVideos(videos);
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

                        // The refresh spinner is stopped on both the success and error paths;
                        // after the delayed initial load, isRefreshing is false and the spinner is
                        // left alone.
                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Any Volley failure hides the list and shows the error name AppUtils derives
                    // from the error.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        errorText.setText(AppUtils.getErrorName(error));
                        errorText.setVisibility(View.VISIBLE);

                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        error.printStackTrace();
                    }
                });

        // Timeouts and retries follow the default policy AppUtils creates.
        request.setRetryPolicy(AppUtils.createDefaultRetryPolicy());

        // Add the request to the RequestQueue.
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onFileChosen(int action, File file) {
        // Only the save action is handled. It exports the adapter's live list, so the file
        // receives whatever the last successful load displayed.
        if (action == R.id.action_save) {
            if (PlaylistType.exportToFile(adapter.getVideos(), file)) {
                showSaveSuccessDialog(file.getName());
            } else {
                showSaveFailureDialog();
            }
        }
    }

    private void showSaveSuccessDialog(String fileName) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_success_title);
        // Newlines in the playlist label become spaces so the label reads inline in the message,
        // which also carries the saved file name.
        builder.setMessage(getString(R.string.save_success_message,
                getString(R.string.playlist).replace("\n", " "),
                fileName));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void showSaveFailureDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_failure_title);
        builder.setMessage(getString(R.string.save_failure_message,
                getString(R.string.playlist).replace("\n", " ")));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }


    /**
     * Scrolls the NestedScrollView to the top of the item at the given
     * position of the recyclerView.
     *
     * @param position
     */
    private void scrollToItem(int position) {
        if ((scrollView != null) && (recyclerView != null)) {
            // The target offset is the RecyclerView's top within its parent plus the child's top
            // inside the list; with the list at y 400 and the child at y 1200, the scroll goes to
            // 1600. getChildAt indexes laid-out children, which match adapter positions only when
            // all items are children, as isAllItemsVisible checks before scrollToBottom calls
            // this.
            float ypos = recyclerView.getY() + recyclerView.getChildAt(position).getY();
            scrollView.scrollTo(0, (int) ypos);
        }
    }

    @Override
    public void scrollToTop() {
        // Does nothing on an empty list or when some items have no child view.
        if (isAllItemsVisible()) {
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    @Override
    public void scrollToBottom() {
        if (isAllItemsVisible()) {
            // Targets the last adapter position, so 12 items scroll to child index 11.
            scrollToItem(adapter.getItemCount() - 1);
        }
    }

    /**
     * True only when the adapter has at least one item and the RecyclerView holds exactly as many
     * child views. 12 items with 12 children passes; 12 items with 8 children, or 0 with 0, does
     * not.
     */
    private boolean isAllItemsVisible() {
        boolean result = false;

        if ((adapter == null) || (recyclerView == null)) {
            return result;
        }

        int itemCount = adapter.getItemCount();
        int childCount = recyclerView.getChildCount();

        if ((itemCount > 0) && (itemCount == childCount)) {
            result = true;
        }

        return result;
    }

    /**
     * RecycleView Adapter for playlist shared video list
     *
     */
    public class VideoListAdapter extends RecyclerView.Adapter {

        /**
         * Created here and only changed in place by addVideos and clearVideos; getVideos exposes
         * this same list.
         */
        private List<VideoItem> videos = new ArrayList<VideoItem>();

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView titleView;
            public TextView channelView;
            public TextView dateView;

            public VideoViewHolder(View view) {
                super(view);

                thumbnail = view.findViewById(R.id.thumbnail);
                titleView = view.findViewById(R.id.title);
                channelView = view.findViewById(R.id.channel);
                dateView = view.findViewById(R.id.date);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVideoViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createVideoViewHolder is the only holder factory and viewType
            // is ignored.
            bindVideoViewHolder((VideoViewHolder) holder, position);
        }

        public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_videolist_item_hor_without_menu, parent, false);

            return new VideoViewHolder(view);
        }

        public void bindVideoViewHolder(VideoViewHolder viewHolder, int position) {
            // Uses the holder's current binding position rather than the position passed in. If
            // that position is NO_POSITION, getVideo returns null and the row is left unbound.
            int adapterPosition = viewHolder.getBindingAdapterPosition();
            VideoItem item = getVideo(adapterPosition);
            if (item != null) {
                ImageLoader.getInstance().displayImage(item.getThumbnailUrl(),
                        viewHolder.thumbnail, ImageOptions.THUMBNAIL);
                // Numbering is 1-based: adapter position 0 shows number 1.
                viewHolder.titleView.setText(item.getNumberedTitle(adapterPosition + 1));
                viewHolder.channelView.setText(item.getChannelTitle());
                viewHolder.dateView.setText(item.getPublishedAt());
            }
        }

        @Override
        public int getItemCount() {
            return (videos != null) ? videos.size() : 0;
        }

        VideoItem getVideo(int position) {
            // Out-of-range positions, including -1, yield null instead of throwing.
            return ((videos != null) && (position >= 0 && position < videos.size())) ?
                    videos.get(position) : null;
        }

        void addVideos(List<VideoItem> list) {
            // Null or empty input is ignored, so no notification is sent.
            if ((list == null) || (list.isEmpty())) {
                return;
            }

            if (videos != null) {
                int startPosition = videos.size();
                videos.addAll(list);

                // Appending to a non-empty list announces only the new range: 5 existing plus 3
                // new gives notifyItemRangeInserted(5, 3). Starting from empty refreshes
                // everything.
                if (startPosition > 0) {
                    notifyItemRangeInserted(startPosition, list.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        void clearVideos() {
            // Skips the notification when there is nothing to remove.
            if ((videos == null) || (videos.isEmpty())) {
                return;
            }

            videos.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns the backing list itself, so callers see later changes and their own changes
         * reach the adapter's data.
         */
        List<VideoItem> getVideos() {
            return videos;
        }
    }
}
