/*
 * Shows the items of one ArtistSection, passed in as a Parcelable argument, as a vertical list.
 * When the user picks an item and confirms it in a yes/no dialog, the item goes to the host
 * activity. onCreate restores the section from saved state or from the arguments, and onCreateView
 * builds the views and the inner ChannelAdapter. Items are loaded 200 ms after onActivityCreated.
 * Taps and long presses both go through onItemClick, which asks for confirmation and then calls
 * openChannel. The adapter owns the row list, and the fragment only clears and refills it.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class ChannelListFragment extends Fragment implements ItemTouchSupport.DataChangeListener {
    /**
     * Bundle key used by newInstance, onCreate and onSaveInstanceState, so the section is read
     * from the same slot whether it came from the arguments or from saved state.
     */
    private static final String ARGUMENT_CHANNEL = "ara";

    /**
     * Section whose items fill the list. It is set only in onCreate and written back out in
     * onSaveInstanceState.
     */
    private ArtistSection channel;

    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private ProgressBar progressBar;
    private TextView errorText;

    public static ChannelListFragment newInstance(ArtistSection channelSource) {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_CHANNEL, channelSource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first. Because channel is assigned nowhere else, both sources
        // hold the section first passed to newInstance.
        if (savedInstanceState != null) {
            channel = savedInstanceState.getParcelable(ARGUMENT_CHANNEL);
        } else {
            channel = getArguments().getParcelable(ARGUMENT_CHANNEL);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videolist_without_sr, container, false);

        // -- recyclerview 설정
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Tells RecyclerView that adapter changes don't alter its own size, so inserting items
        // doesn't force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        progressBar = rootView.findViewById(R.id.indicator);
        errorText = rootView.findViewById(R.id.error_text);

        // -- layoutmanager
        Context context = getContext();
        LinearLayoutManagerEX layoutManager = new LinearLayoutManagerEX(context);
        recyclerView.setLayoutManager(layoutManager);
        // Tap and long press both call the same onItemClick, so either gesture opens the
        // confirmation dialog.
        recyclerView.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(context, recyclerView, new ItemTouchSupport.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                ChannelListFragment.this.onItemClick(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ChannelListFragment.this.onItemClick(position);
            }
        }));

        // -- adapter
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Handler is created here on the calling thread's looper, and the load runs 200 ms
        // later, after the view hierarchy is in place. loadChannels checks isAdded again because
        // the fragment may be detached by then.
        try {
            //-- 잠시 지연 후 아이템을 읽는다.
            new Handler().postDelayed(() -> loadChannels(), 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGUMENT_CHANNEL, channel);
    }

    /**
     * 아이템 읽기
     */
    private void loadChannels() {
        // The delayed call can arrive after the fragment has been removed, and returning here
        // keeps it from touching a detached fragment.
        if (!isAdded()) return;

        // Clearing first means addItems sees an empty list and takes its notifyDataSetChanged
        // branch, so a repeated load replaces the rows rather than appending to them.
        if (adapter != null) {
            adapter.clearItems();
            adapter.addItems(channel.getItems());
        }
    }

    /**
     * 첫 위치로 스크롤한다.
     */
    @Override
    public void scrollToTop() {
        // An empty list is not scrolled. Otherwise the first row is aligned to the top edge with
        // no offset.
        if (hasItems()) {
            ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    private boolean hasItems() {
        return (adapter != null && adapter.getItemCount() > 0);
    }

    /**
     * A position outside the list makes getItem return null, and then no dialog is shown. If the
     * user answers yes, openChannel receives this same entry.
     */
    private void onItemClick(final int position) {
        final ChannelItem entry = adapter.getItem(position);
        if (entry != null) {
            Context context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.view_topic_q, entry.getTitle()));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openChannel(entry);
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void openChannel(ChannelItem item) {
        FragmentActivity activity = getActivity();
        // The pick is forwarded only when the host activity implements ContentItemListener.
        // Otherwise the confirmed tap has no effect.
        if (activity instanceof ContentItemListener)
            ((ContentItemListener) activity).onItemSelected(item);
    }

    /**
     * Keeps its own list of ChannelItem rows, which starts empty. The fragment fills it through
     * clearItems and addItems.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {
        private List<ChannelItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ChannelViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public ChannelViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.fragment_channellist_item_hor_without_menu, parent, false);
            return new ChannelViewHolder(view);
        }

        public void bindItem(ChannelViewHolder holder, int position) {
            // Uses the holder's current adapter position rather than the position argument. An
            // unbound holder reports a negative position, getItem returns null for it, and the
            // views are left unchanged. The title number is 1-based, so row 0 passes 1.
            int pos = holder.getBindingAdapterPosition();
            ChannelItem item = getItem(pos);
            if (item != null) {
                ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), holder.thumbnail, ImageOptions.THUMBNAIL);
                holder.title.setText(item.getNumberedTitle(pos + 1));
                holder.channel.setText(item.getSubscribers());
                holder.date.setText(item.getVideoCount());
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        ChannelItem getItem(int position) {
            // Bounds-checked, so a stale or negative position returns null instead of throwing.
            return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        void addItems(List<ChannelItem> newItems) {
            if (newItems == null || newItems.isEmpty()) return;
            if (items != null) {
                int oldSize = items.size();
                items.addAll(newItems);

                // Appending to a non-empty list notifies only the new range. For example, 3
                // existing rows plus 2 new ones gives notifyItemRangeInserted(3, 2). When the list
                // was empty, the whole set is refreshed instead.
                if (oldSize > 0) {
                    notifyItemRangeInserted(oldSize, newItems.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        void clearItems() {
            // An already empty list returns without notifying, so no refresh is sent for a no-op
            // clear.
            if (items == null || items.isEmpty()) return;
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Holds the four views of one row layout. As bindItem sets them, the channel view shows
         * the subscriber count and the date view shows the video count.
         */
        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public TextView channel;
            public TextView date;

            public ChannelViewHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                title = (TextView) itemView.findViewById(R.id.title);
                channel = (TextView) itemView.findViewById(R.id.channel);
                date = (TextView) itemView.findViewById(R.id.date);
            }
        }
    }
}
