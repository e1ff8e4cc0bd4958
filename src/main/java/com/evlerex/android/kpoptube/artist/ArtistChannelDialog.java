/*
 * Shows a dialog listing an artist's YouTube channels and lets the user open a channel's topic
 * screen or its YouTube page. The artist arrives as a parcelable under "aart" in the arguments and
 * is saved back under the same key, so a recreated dialog reads it from saved state first.
 * onCreateDialog builds the list with an empty adapter. About 200 ms after the activity is
 * created, an AsyncTask reads the artist's channels and fills the adapter, switching between list,
 * progress indicator and error text. Tapping or long-pressing a row opens a popup menu whose group
 * id carries the row position back to onMenuItemClick.
 */
package com.evlerex.android.kpoptube.artist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.LinearLayoutManagerEX;
import com.evlerex.android.kpoptube.model.Artist;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ArtistChannelDialog extends DialogFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Set in onCreateDialog from saved state or arguments; the dialog title and the background
     * load both dereference it, so it must be present in one of those bundles.
     */
    private Artist artist;
    private ProgressBar progressBar;
    private TextView errorText;
    private RecyclerView channelList;
    private ChannelAdapter adapter;
    /**
     * The running load; showChannels and onCancelled set it back to null when the task ends.
     */
    private LoadChannelsTask loadTask;

    /**
     * Stores the artist under "aart", the key restoreArtist and onSaveInstanceState also use, so a
     * fragment rebuilt through the no-argument constructor still finds it.
     */
    public static ArtistChannelDialog newInstance(Artist artist) {
        ArtistChannelDialog f = new ArtistChannelDialog();

        Bundle args = new Bundle();
        args.putParcelable("aart", artist);
        f.setArguments(args);

        return f;
    }

    public ArtistChannelDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so after recreation the artist written by
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            restoreArtist(savedInstanceState);
        } else {

            Bundle args = getArguments();
            if (args != null) {
                restoreArtist(args);
            }
        }

        View view = null;

        Context context = getContext();
        Activity activity = getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the AlertDialog takes ownership of the view through
        // setView.
        view = inflater.inflate(R.layout.fragment_videolist_without_sr, null);
        channelList = (RecyclerView) view.findViewById(R.id.recycler_view);
        channelList.setHasFixedSize(true);

        progressBar = (ProgressBar) view.findViewById(R.id.indicator);
        errorText = (TextView) view.findViewById(R.id.error_text);

        LinearLayoutManagerEX listLayoutManager = new LinearLayoutManagerEX(context);
        channelList.setLayoutManager(listLayoutManager);
        // Click and long click both lead to the same per-row menu.
        channelList.addOnItemTouchListener(new ItemTouchSupport.RecyclerItemTouchListener(context, channelList, new ItemTouchSupport.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                showItemMenu(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showItemMenu(position);
            }
        }));

        // The adapter starts empty; rows appear only once LoadChannelsTask delivers a non-empty
        // result.
        adapter = new ChannelAdapter();
        channelList.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getString(R.string.artist_dialog_title, artist.getFullName()));
        builder.setView(view);
        // The OK button has no listener; AlertDialog dismisses itself when it is pressed.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    private void restoreArtist(Bundle savedInstanceState) {
        this.artist = savedInstanceState.getParcelable("aart");
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Uses the same key as newInstance so the saved-state branch in onCreateDialog can restore
        // it.
        outstate.putParcelable("aart", artist);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // A Handler built here posts to the main thread's looper, so startLoading, and with it
            // AsyncTask.execute, runs on the UI thread; the 200 ms delay lets the dialog show
            // before loading starts.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    startLoading();
                }
            }, 200);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startLoading()
    {
        loadTask = new LoadChannelsTask();
        loadTask.execute();
    }

    private void showItemMenu(int position)
    {
        // Stops a menu from being built for a fragment that is already detached, where getString
        // and getContext would fail.
        if(!isAdded()) return;

        Context context = getContext();
        if(context == null) return;

        // getChannel returns null for any position outside the current list, so a stale position
        // opens no menu.
        Artist.Channel channel = adapter.getChannel(position);

        if(channel == null) return;

        LinearLayoutManager lm = (LinearLayoutManager) channelList.getLayoutManager();
        // The popup is anchored to the tapped row's own view.
        View view = lm.findViewByPosition(position);
        PopupMenu popup = new PopupMenu(context, view);
        Menu m = popup.getMenu();
        // The group id carries the adapter position for onMenuItemClick
        m.add(position, R.string.topic, 0, getString(R.string.view_topic_q, channel.getName()));
        // String resource ids double as item ids, which onMenuItemClick switches on to tell the
        // two actions apart.
        m.add(position, R.string.youtube, 0, R.string.youtube);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.topic:
            {
                // Recovers the row position that showItemMenu stored as the group id.
                int idx = item.getGroupId();
                Artist.Channel channel = adapter.getChannel(idx);
                if(channel != null) {
                    ChannelTopicActivity.start(getContext(), channel.getId(), channel.getName());
                }
                break;
            }
            case R.string.youtube:
            {
                int idx = item.getGroupId();
                Artist.Channel channel = adapter.getChannel(idx);
                if(channel != null) {
                    String id = channel.getId();

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + id));

                    // If no app can handle the view intent, or it is refused, the exception is
                    // logged and the dialog stays open.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (SecurityException e) {

                        e.printStackTrace();
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * doInBackground hands off to loadChannels on a worker thread, and onPostExecute hands the
     * result to showChannels on the main thread; onPreExecute shows the progress indicator and
     * hides any earlier error text first.
     */
    private class LoadChannelsTask extends AsyncTask<Void, Void, List<Artist.Channel>>
    {
        @Override
        protected List<Artist.Channel> doInBackground(Void... voids) {
            return loadChannels(voids);
        }

        @Override
        protected void onPostExecute(List<Artist.Channel> result) {
            showChannels(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            errorText.setVisibility(ProgressBar.GONE);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {

            progressBar.setVisibility(ProgressBar.GONE);
            loadTask = null;
            super.onCancelled();
        }

        /**
         * Returns the artist's own channel list; when the fragment is no longer added it returns
         * null.
         */
        protected List<Artist.Channel> loadChannels(Void... voids) {
            if (!isAdded()) {
                return null;
            }

            return artist.getChannels();

        }

        /**
         * Has three outcomes: a non-empty list replaces the rows, an empty list shows the
         * empty_channel message, and null shows the generic error; nothing is touched once the
         * fragment is detached.
         */
        protected void showChannels(List<Artist.Channel> result) {

            if (!isAdded()) {
                return;
            }

            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result != null) {
                if (result.size() > 0) {
                    channelList.setVisibility(View.VISIBLE);

                    if (adapter != null) {
                        // Clearing first makes a repeated load replace rows rather than append,
                        // and because the list is then empty, addChannels takes its full-refresh
                        // branch.
                        adapter.clearChannels();
                        adapter.addChannels(result);
                    }
                } else {
                    channelList.setVisibility(View.GONE);
                    errorText.setText(R.string.empty_channel);
                    errorText.setVisibility(View.VISIBLE);
                }
            } else {

                channelList.setVisibility(View.GONE);
                errorText.setText(R.string.error);
                errorText.setVisibility(View.VISIBLE);
            }

            loadTask = null;
        }
    }

    /**
     * Keeps the rows in an in-memory list; every lookup, including those from the menu handlers,
     * goes through the bounds-checked getChannel.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {

        private List<Artist.Channel> channels = new ArrayList<Artist.Channel>();

        public ChannelAdapter() {
            // do nothing
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ChannelViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public ChannelViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_artist_youtube_item, parent, false);

            return new ChannelViewHolder(v);
        }

        public void bindHolder(ChannelViewHolder holder, int position) {
            // Looks the channel up by the holder's current adapter position; if that is out of
            // range, for example -1, getChannel returns null and the row's views are not set.
            int curPos = holder.getBindingAdapterPosition();
            Artist.Channel channel = getChannel(curPos);
            if(channel != null) {

                // Universal Image Loader fetches the avatar asynchronously into the ImageView
                // using the shared default options.
                ImageLoader.getInstance().displayImage(channel.getUrl(), holder.avatar, ImageOptions.DEFAULT);
                holder.titleView.setText(channel.getName());
                holder.typeView.setText(channel.getTitleResId());
            }
        }

        @Override
        public int getItemCount() {
            return channels != null ? channels.size() : 0;
        }

        Artist.Channel getChannel(int position) {

            // With three channels, positions 0 to 2 return entries, while -1 or 3 return null.
            return channels != null && position >= 0 && position < channels.size() ? channels.get(position) : null;
        }

        /**
         * Appends the data, and null or empty input is a no-op. An empty list gets a full refresh;
         * otherwise only the new range is announced, e.g. 2 existing plus 3 new gives
         * notifyItemRangeInserted(2, 3).
         */
        void addChannels(List<Artist.Channel> data)
        {
            if(data == null || data.isEmpty())
                return;

            if (channels != null) {

                int startIndex = channels.size();
                channels.addAll(data);

                if (startIndex > 0) {

                    notifyItemRangeInserted(startIndex, data.size());
                } else {

                    notifyDataSetChanged();
                }
            }
        }

        void clearChannels()
        {
            // Skips the notification when there is nothing to remove.
            if(channels == null || channels.isEmpty())
                return;

            channels.clear();

            notifyDataSetChanged();
        }

        public class ChannelViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public TextView typeView;
            private ImageView avatar;

            public ChannelViewHolder(View v) {

                super(v);
                avatar = (ImageView) v.findViewById(R.id.channel_avatar);
                titleView = (TextView) v.findViewById(R.id.channel_title_tv);
                typeView = (TextView) v.findViewById(R.id.channel_type_tv);
            }

        }

    }

}
