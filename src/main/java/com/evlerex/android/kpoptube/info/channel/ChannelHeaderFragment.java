/*
 * Shows a channel's description and banner image and lets the user add or remove the channel as a
 * favorite from the options menu. The ChannelHeader arrives in the arguments Bundle and is saved
 * back under the same "ahd" key so it survives recreation. onCreate derives a FavoriteItem from
 * the header's id, name and avatar. The menu methods then use that item to show the current
 * favorite state and to toggle and persist it.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evlerex.android.kpoptube.FavoriteChannels;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.lib.ImageOptions;
import com.evlerex.android.kpoptube.model.FavoriteItem;
import com.nostra13.universalimageloader.core.ImageLoader;

public final class ChannelHeaderFragment extends Fragment {
    /**
     * Must be non-null by the end of onCreate, because favoriteModel and onCreateView dereference
     * it.
     */
    private ChannelHeader header;
    /**
     * Built once in onCreate, so it reflects the header's id, name and avatar at creation time.
     */
    private FavoriteItem favoriteModel;

    /**
     * The only path that supplies the header; a fragment created without it has no "ahd" argument.
     */
    public static ChannelHeaderFragment newInstance(ChannelHeader header) {
        ChannelHeaderFragment fragment = new ChannelHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable("ahd", header);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the original arguments when the fragment is recreated.
        if (savedInstanceState != null) {
            header = savedInstanceState.getParcelable("ahd");
        } else {
            header = getArguments().getParcelable("ahd");
        }
        favoriteModel = new FavoriteItem(header.getValue(), header.getChannelName(), header.getAvatarUrl());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channeltopic_header_fragment, menu);
        FavoriteChannels favorites = FavoriteChannels.FAVORITE;
        // Item 0 of the inflated menu gets a red heart when the channel is already a favorite;
        // otherwise the icon from the menu resource is kept.
        if (favorites.isFavorite(favoriteModel)) {
            menu.getItem(0).setIcon(R.drawable.ic_heart_red_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.action_favorites) {
            Context context = getContext();
            // A false result from toggleFavorite is treated as hitting the channel limit, so the
            // dialog is shown and nothing is persisted; on success the icon follows the state
            // after the toggle.
            if (FavoriteChannels.FAVORITE.toggleFavorite(favoriteModel)) {
                FavoriteChannels.FAVORITE.persistFavorites(context);
                if (FavoriteChannels.FAVORITE.isFavorite(favoriteModel)) {
                    item.setIcon(R.drawable.ic_heart_red_24dp);
                } else {
                    item.setIcon(R.drawable.ic_heart_white_24dp);
                }
            } else {
                FavoriteChannels.showMaxChannelsDialog(context);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_channel_header, container, false);
        TextView description = view.findViewById(R.id.header_description);
        description.setText(header.getDescription());
        ImageView banner = view.findViewById(R.id.header_banner);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Universal Image Loader fetches the banner with the BANNER display options.
        imageLoader.displayImage(header.getBannerUrl(), banner, ImageOptions.BANNER);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the header under the same key that onCreate reads first.
        outState.putParcelable("ahd", header);
    }
}
