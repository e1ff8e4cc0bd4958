/*
 * Hosts the shared-playlist screen. It installs a toolbar as the activity's action bar, a
 * ViewPager whose single page is a PlaylistShareListFragment for the same playlist, and two
 * floating buttons that ask the current page to scroll to its top or bottom. onCreate takes the
 * playlist from saved state or the arguments, and the pager adapter reads it when creating its
 * page. The adapter records the page that ViewPager marks as primary, and the button handlers look
 * it up at click time.
 */
package com.evlerex.android.kpoptube.playlist;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.ActionListener;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.DataChangeListener;
import com.evlerex.android.kpoptube.model.PlaylistItem;

public class PlaylistShareViewerFragment extends Fragment {

    private Toolbar toolbar;
    private ViewPager viewPager;

    private SharePagerAdapter pagerAdapter;

    private PlaylistItem playlist;

    public PlaylistShareViewerFragment() {
    }

    public static PlaylistShareViewerFragment newInstance(PlaylistItem playlist) {
        PlaylistShareViewerFragment fragment = new PlaylistShareViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("apl", playlist);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority, so a recreated fragment keeps the same playlist to hand to
        // its page.
        if (savedInstanceState != null) {
            playlist = savedInstanceState.getParcelable("apl");
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                playlist = bundle.getParcelable("apl");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("apl", playlist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View root = inflater.inflate(R.layout.app_bar_playlistshare_viewer, null);

        toolbar = root.findViewById(R.id.toolbar);

        // Uses the child fragment manager so the page fragments belong to this fragment and are
        // restored with it.
        pagerAdapter = new SharePagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = root.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = root.findViewById(R.id.tabs);
        // With the adapter's single page the tab strip is hidden; tabs appear only if getCount
        // exceeds 1.
        if (pagerAdapter.getCount() > 1) {
            tabs.setupWithViewPager(viewPager);
        } else {
            tabs.setVisibility(View.GONE);
        }

        FloatingActionButton topButton = root.findViewById(R.id.fab_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The primary fragment is null until ViewPager first sets a primary item;
                // instanceof is false for null, so an early tap does nothing.
                Fragment fragment = pagerAdapter.getPrimaryFragment();
                if (fragment instanceof DataChangeListener) {
                    ((DataChangeListener) fragment).scrollToTop();
                }
            }
        });

        FloatingActionButton bottomButton = root.findViewById(R.id.fab_bottom);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = pagerAdapter.getPrimaryFragment();
                // Routed through ActionListener, while the top button goes through
                // DataChangeListener; PlaylistShareListFragment implements both.
                if (fragment instanceof ActionListener) {
                    ((ActionListener) fragment).scrollToBottom();
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host is PlaylistShareViewerActivity, since the cast throws for any other
        // activity class.
        PlaylistShareViewerActivity activity = (PlaylistShareViewerActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Enables up navigation and sets the share subtitle.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(R.string.share);
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SharePagerAdapter extends FragmentPagerAdapter {

        /**
         * The page ViewPager last reported as current, kept for the floating buttons.
         */
        private Fragment primaryFragment = null;

        public SharePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position yields a new list fragment for the same playlist.
            // FragmentPagerAdapter calls this only when no fragment for that position already
            // exists in the fragment manager under its tag.
            return PlaylistShareListFragment.newInstance(playlist);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // FragmentPagerAdapter's item objects are the fragments it instantiates, so the cast
            // holds; the super call still runs its own primary-item handling.
            Fragment fragment = (Fragment) object;
            if (fragment != primaryFragment) {
                primaryFragment = fragment;
            }

            super.setPrimaryItem(container, position, object);
        }

        public Fragment getPrimaryFragment() {
            return primaryFragment;
        }

        @Override
        public int getCount() {
            // Fixed at one page, which is why onCreateView hides the tabs.
            return 1;
        }
    }
}
