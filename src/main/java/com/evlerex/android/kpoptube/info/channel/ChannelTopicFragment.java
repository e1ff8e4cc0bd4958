/*
 * Loads a channel by id and shows each of its entries as a tab in a ViewPager, with floating
 * buttons to hide controls and scroll to the top. onCreate restores the id and title, and
 * onCreateView binds the views. onActivityCreated installs the toolbar, restores pager state and
 * posts loadContent after a short delay. loadContent starts ChannelInfo.loadChannel with this
 * fragment as the callback, and onLoaded chains loadMore while continuation tokens remain before
 * it builds the pager and syncs the stored favorite's image and title. The inner adapter maps each
 * entry's section to a fragment type and shows or hides the buttons to match the current page.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.ErrorFragment;
import com.evlerex.android.kpoptube.FavoriteChannels;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;

import java.util.List;

public class ChannelTopicFragment extends Fragment implements ChannelInfo.LoadCallback {
    private String channelId;
    private String channelTitle;

    /**
     * Null until a load finishes; once set, loadContent reuses it instead of fetching again.
     */
    private ChannelInfo topicData;

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private TextView errorText;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Whether the scroll-to-top button is shown on pages that support it; only the eye button
     * changes it.
     */
    private boolean controlsVisible;
    private FloatingActionButton eyeButton;
    private FloatingActionButton topButton;

    /**
     * Null until onLoaded receives data; replaced on every successful load.
     */
    private TopicPagerAdapter pagerAdapter;

    public static ChannelTopicFragment newInstance(String channelId, String channelTitle) {
        ChannelTopicFragment fragment = new ChannelTopicFragment();
        Bundle args = new Bundle();
        args.putString("aci", channelId);
        args.putString("act", channelTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments; with neither, id and title stay null.
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getString("aci");
            channelTitle = savedInstanceState.getString("act");
        } else if (getArguments() != null) {
            channelId = getArguments().getString("aci");
            channelTitle = getArguments().getString("act");
        }
        // Controls start visible on every creation, because this flag is not saved.
        controlsVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_bar_channeltopic, null);
        toolbar = view.findViewById(R.id.toolbar);
        viewPager = view.findViewById(R.id.container);
        tabLayout = view.findViewById(R.id.tabs);
        progressBar = view.findViewById(R.id.indicator);
        errorText = view.findViewById(R.id.error_text);
        eyeButton = view.findViewById(R.id.fab_eye);
        // The eye button only toggles the top button and swaps its own icon; it stays visible
        // itself.
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsVisible) {
                    topButton.hide();
                    AppUtils.setFabIcon(eyeButton,
                            R.drawable.ic_eye_off_white_48dp, true);
                    controlsVisible = false;
                } else {
                    topButton.show();
                    AppUtils.setFabIcon(eyeButton,
                            R.drawable.ic_eye_white_48dp, true);
                    controlsVisible = true;
                }
            }
        });
        topButton = view.findViewById(R.id.fab_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page is tracked in setPrimaryItem; only pages implementing
                // DataChangeListener can scroll to top.
                Fragment fragment = pagerAdapter .getCurrentFragment();
                if (fragment instanceof ItemTouchSupport.DataChangeListener) {
                    ItemTouchSupport.DataChangeListener dcl =
                            (ItemTouchSupport.DataChangeListener)fragment;
                    dcl.scrollToTop();
                }
            }
        });
        return view;
    }

    /**
     * The eye button is always shown, and the top button follows the user's last choice.
     */
    private void showControls() {
        eyeButton.show();
        if (controlsVisible) {
            topButton.show();
        } else {
            topButton.hide();
        }
    }

    private void hideControls() {
        eyeButton.hide();
        topButton.hide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is ChannelTopicActivity; any other host throws a ClassCastException
        // here.
        ChannelTopicActivity activity = (ChannelTopicActivity)getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                // Shows the known title immediately, or a loading placeholder until onLoaded
                // supplies the real one.
                if (!TextUtils.isEmpty(channelTitle)) {
                    actionbar.setSubtitle(channelTitle);
                } else {
                    actionbar.setSubtitle(R.string.loading_dot);
                }
            }
        }
        if (savedInstanceState != null && viewPager != null) {
            // Pager state saved under "kvp" by onSaveInstanceState.
            Parcelable state = savedInstanceState.getParcelable("kvp");
            viewPager.onRestoreInstanceState(state);
        }
        try {
            // Handler() binds to the current thread's Looper, so loadContent runs on the main
            // thread 200 ms later; the fragment may have detached by then, which is why
            // loadContent checks isAdded.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadContent();
                }
            }, 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSubtitle(String title) {
        ChannelTopicActivity activity = (ChannelTopicActivity)getActivity();
        if (activity != null) {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setSubtitle(title);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("aci", channelId);
        outState.putString("act", channelTitle);
        if (viewPager != null) {
            outState.putParcelable("kvp", viewPager.onSaveInstanceState());
        }
    }

    private void loadContent() {
        if (!isAdded()) return;
        // Cached data is passed back through onLoaded with ajax set to false, so no network call
        // happens.
        if (topicData != null) {
            onLoaded(topicData, false);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            ChannelInfo.loadChannel(getContext(), channelId, this);
        }
    }

    @Override
    public void onLoaded(ChannelInfo infoFile, boolean ajax) {
        // Results can arrive after the fragment is detached, and the views must not be touched
        // then.
        if (!isAdded()) return;
        if (infoFile != null) {
            String token = infoFile.getPageToken();
            String prev = infoFile.getPrevPageToken();
            // More content pending: fetch the continuation before showing anything
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(prev)) {
                String url = InfoUtils.buildBrowseAjaxUrl(token, prev);
                ChannelInfo.loadMore(getContext(), url, infoFile, this);
                return;
            }
        }
        // Reached with null after a failed load, which leads to the error text below.
        topicData = infoFile;
        progressBar.setVisibility(View.GONE);
        if (topicData != null) {
            String title = topicData.getChannel().getTitle();
            // The subtitle changes only when the loaded channel name differs from the title passed
            // in.
            if (TextUtils.isEmpty(channelTitle) || !channelTitle.equals(title)) {
                updateSubtitle(title);
            }
            pagerAdapter = new TopicPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // With one entry or fewer, the tab strip is hidden rather than showing a lone tab.
            if (pagerAdapter.getCount() > 1) {
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            boolean updated = false;
            FavoriteChannels favorites = FavoriteChannels.FAVORITE;
            // When this channel is a stored favorite, its saved image and title are refreshed from
            // the loaded avatar URL and channel name. Empty or unchanged values are skipped, and
            // the favorites are persisted only once, even if both changed.
            int index = favorites.indexOfId(channelId);
            if (index > -1) {
                String image = favorites.getChannelImage(index);
                String bannerUrl = topicData.getChannel().getAvatarUrl();
                if (!TextUtils.isEmpty(bannerUrl) && !bannerUrl.equals(image)) {
                    favorites.setChannelImage(index, bannerUrl);
                    updated = true;
                }
                String oldTitle = favorites.getChannelTitle(index);
                String newTitle = topicData.getChannel().getChannelName();
                if (!TextUtils.isEmpty(newTitle) && !newTitle.equals(oldTitle)) {
                    favorites.setChannelTitle(index, newTitle);
                    updated = true;
                }
                if (updated) {
                    favorites.persistFavorites(getContext());
                }
            }
        } else {
            errorText.setText(R.string.error);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    public class TopicPagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment = null;

        public TopicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // An unknown section or an out-of-range position falls back to an ErrorFragment
            // labelled with the position number.
            Fragment fragment = null;
            if (topicData != null) {
                List<ChannelEntry> items = topicData.getItems();
                if (position < items.size()) {
                    ChannelEntry entry = items.get(position);
                    ChannelEntry.ChannelSection section = entry.getSection();
                    switch (section) {
                        case HEADER:
                            // The casts rely on each section value matching its class: HEADER
                            // entries are ChannelHeader, and RELATED_ARTISTS entries are
                            // ArtistSection.
                            fragment = ChannelHeaderFragment.newInstance((ChannelHeader)entry);
                            break;
                        case ALBLUMS:
                        case ALBLUMS_EX:
                            fragment = ChannelFragment.newInstance((ChannelAlbum)entry);
                            break;
                        case TOP_VIDEOS:
                        case TOP_VIDEOS_EX:
                            fragment = ChannelListFragment2.newInstance((ChannelSource)entry);
                            break;
                        case RELATED_ARTISTS:
                        case RELATED_ARTISTS_EX:
                            fragment = ChannelListFragment.newInstance((ArtistSection)entry);
                            break;
                    }
                }
            }
            if (fragment == null) {
                fragment = ErrorFragment.newInstance(Integer.toString(position));
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero until data loads, so the pager shows no pages before then.
            return topicData != null ? topicData.getItems().size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The error string is the fallback label for positions without an entry.
            String title = getString(R.string.error);
            if (topicData != null) {
                List<ChannelEntry> items = topicData.getItems();
                if (position < items.size()) {
                    ChannelEntry entry = items.get(position);
                    title = entry.getTitle();
                }
            }
            return title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment)object;
            // The pager calls this repeatedly, so the controls are switched only when the primary
            // page actually changes.
            if (fragment != currentFragment) {
                currentFragment = fragment;
                if (currentFragment instanceof ItemTouchSupport.DataChangeListener) {
                    showControls();
                } else {
                    hideControls();
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
