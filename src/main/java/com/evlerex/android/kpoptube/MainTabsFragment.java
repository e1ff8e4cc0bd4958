/*
 * Hosts a two-tab pager for either the favorites screen or the playlists screen, chosen by the
 * page type passed to newInstance. Four floating buttons act on whichever child fragment is
 * currently primary. The nested adapter builds the child fragments and records the primary one in
 * setPrimaryItem. The lock, top and bottom buttons reach that child through getCurrentFragment and
 * use it only through listener interfaces it may implement. The fields fabsVisible and locked are
 * shared by the button handlers and the page-change listener, so button states stay consistent as
 * tabs change.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.OnStateChangedListener;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;
import com.evlerex.android.kpoptube.playlist.PlaylistShareFragment;

/**
 * Create this through newInstance, because onCreate reads getArguments without a null check on a
 * fresh start.
 */
public class MainTabsFragment extends Fragment {

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private Toolbar toolbar;
    private FloatingActionButton eyeButton;
    private FloatingActionButton lockButton;
    private FloatingActionButton topButton;
    private FloatingActionButton bottomButton;

    /**
     * Holds a string resource id that is compared with R.string.favorites and R.string.playlists
     * to pick tabs, titles and children; any other value follows the playlists branches in the
     * adapter.
     */
    private int pageType;
    /**
     * True only for a fresh instance created with the flag set. onResume clears it after one
     * check, and it is never saved, so a recreated fragment keeps false.
     */
    private boolean shouldPrompt;
    /**
     * Both flags are set to true in onCreate on every creation, including a restore, because
     * neither is written in onSaveInstanceState.
     */
    private boolean fabsVisible;
    private boolean locked;

    public static MainTabsFragment newInstance(int pageType, boolean shouldPrompt) {
        MainTabsFragment fragment = new MainTabsFragment();

        Bundle bundle = new Bundle();
        // These keys must match the ones read in onCreate and written in onSaveInstanceState.
        bundle.putInt("atp", pageType);
        bundle.putBoolean("kisbma", shouldPrompt);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a restore, only the page type is read back, and shouldPrompt keeps its default false.
        if (savedInstanceState != null) {
            pageType = savedInstanceState.getInt("atp");
        } else {
            Bundle bundle = getArguments();
            pageType = bundle.getInt("atp");
            shouldPrompt = bundle.getBoolean("kisbma");
        }

        fabsVisible = true;
        locked = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_bar_main, null);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // Only the playlists screen changes the floating buttons when the tab changes; on the
        // favorites screen they stay the same on both tabs.
        if (pageType == R.string.playlists) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // On the first tab the eye button always comes back, but lock and top return
                    // only if fabsVisible is still true. For example, hide them with the eye
                    // button, swipe to tab 1 and back, and lock and top stay hidden.
                    if (position == 0) {
                        if (fabsVisible) {
                            eyeButton.show();
                            lockButton.show();
                            topButton.show();
                            AppUtils.setFabIcon(bottomButton, R.drawable.ic_list_bottom_white_48dp, true);
                        } else {
                            eyeButton.show();
                            AppUtils.setFabIcon(bottomButton, R.drawable.ic_list_bottom_white_48dp, false);
                        }
                    } else if (position == 1) {
                        eyeButton.hide();
                        lockButton.hide();
                        topButton.hide();
                        AppUtils.setFabIcon(bottomButton, R.drawable.ic_list_top_white_48dp, true);
                    }
                }
            });
        }

        final TabLayout tabsLayout = (TabLayout) view.findViewById(R.id.tabs);
        // getCount returns 2 for both page types, so the tabs are linked to the pager; the GONE
        // branch would apply only to a count of one or less.
        if (pagerAdapter.getCount() > 1) {
            tabsLayout.setupWithViewPager(viewPager);
        } else {
            tabsLayout.setVisibility(View.GONE);
        }

        eyeButton = (FloatingActionButton) view.findViewById(R.id.fab_eye);
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides lock, top and bottom together and stores the result in
                // fabsVisible, which the page-change listener reads on returning to the first tab.
                if (fabsVisible) {
                    lockButton.hide();
                    topButton.hide();
                    bottomButton.hide();
                    AppUtils.setFabIcon(eyeButton, R.drawable.ic_eye_off_white_48dp, true);
                    fabsVisible = false;
                } else {
                    lockButton.show();
                    topButton.show();
                    bottomButton.show();
                    AppUtils.setFabIcon(eyeButton, R.drawable.ic_eye_white_48dp, true);
                    fabsVisible = true;
                }
            }
        });

        Resources resources = getResources();

        lockButton = (FloatingActionButton) view.findViewById(R.id.fab_lock);
        CoordinatorLayout.LayoutParams lockParams = (CoordinatorLayout.LayoutParams) lockButton.getLayoutParams();
        // Lock and top take their bottom margins from separate dimension resources, while bottom
        // keeps the margin from its layout.
        lockParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.fab_margin_bottom_bottom_bottom);
        lockButton.setLayoutParams(lockParams);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips locked and its icon, then passes the new value to the current child if it
                // implements OnStateChangedListener. Because locked starts true, the first click
                // sends false.
                if (locked) {
                    AppUtils.setFabIcon(lockButton, R.drawable.ic_lock_open_white_48dp, true);
                    locked = false;
                } else {
                    AppUtils.setFabIcon(lockButton, R.drawable.ic_lock_white_48dp, true);
                    locked = true;
                }

                // getCurrentFragment is null until the adapter first calls setPrimaryItem, and
                // instanceof is false for null, so an early click changes only the icon and the
                // flag.
                Fragment fragment = pagerAdapter.getCurrentFragment();
                if (fragment instanceof OnStateChangedListener) {
                    ((OnStateChangedListener) fragment).onStateChanged(locked);
                }
            }
        });
        lockButton.show();

        topButton = (FloatingActionButton) view.findViewById(R.id.fab_top);
        CoordinatorLayout.LayoutParams topParams = (CoordinatorLayout.LayoutParams) topButton.getLayoutParams();
        topParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.fab_margin_bottom_bottom);
        topButton.setLayoutParams(topParams);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling is handed to the primary child; a child that does not implement
                // DataChangeListener ignores the click.
                Fragment fragment = pagerAdapter.getCurrentFragment();
                if (fragment instanceof ItemTouchSupport.DataChangeListener) {
                    ((ItemTouchSupport.DataChangeListener) fragment).scrollToTop();
                }
            }
        });

        bottomButton = (FloatingActionButton) view.findViewById(R.id.fab_bottom);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the top button, this one checks for ItemTouchSupport.ActionListener, so a
                // child must implement that interface for scrollToBottom to run.
                Fragment fragment = pagerAdapter.getCurrentFragment();
                if (fragment instanceof ItemTouchSupport.ActionListener) {
                    ((ItemTouchSupport.ActionListener) fragment).scrollToBottom();
                }
            }
        });
        bottomButton.show();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so toolbar is already set. The cast requires the host to
        // be a MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            activity.setupDrawerToggle(toolbar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the check, so the popup logic runs at most once per instance
        // rather than on every resume.
        if (shouldPrompt) {
            shouldPrompt = false;
            Context context = getContext();
            if (PopupHelper.shouldShowMyVideoPopup(context)) {
                PopupHelper.showMyVideoPopup(context, true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("atp", pageType);
    }

    /**
     * It is an inner class so it can read pageType and call getString on the enclosing fragment.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        private Fragment currentFragment = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab 0 is always the video list for the page type. Tab 1 is favorite channels on the
            // favorites screen and the share page otherwise.
            if (pageType == R.string.favorites) {
                if (position == 0) {
                    return VideoListFragment.newInstance(pageType);
                } else {
                    return FavoriteChannelsFragment.newInstance(pageType);
                }
            } else {
                if (position == 0) {
                    return VideoListFragment.newInstance(pageType);
                } else {
                    return PlaylistShareFragment.newInstance(pageType);
                }
            }
        }

        @Override
        public int getCount() {
            if (pageType == R.string.favorites) {
                return 2;
            } else {
                return 2;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position split as getItem, so tab labels match the fragments
            // they head.
            if (pageType == R.string.favorites) {
                if (position == 0) {
                    return getString(R.string.favorites_videos);
                } else {
                    return getString(R.string.favorites_channels);
                }
            } else {
                if (position == 0) {
                    return getString(R.string.playlists);
                } else {
                    return getString(R.string.share);
                }
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps saving enabled only on the primary child. When the primary changes, the old
            // child is switched off before the new one is switched on, and repeat calls for the
            // same fragment change nothing.
            Fragment fragment = ((Fragment) object);
            if (fragment != currentFragment) {
                if (currentFragment instanceof OnValueChangedListener) {
                    ((OnValueChangedListener) currentFragment).setSaveEnabled(false);
                }

                currentFragment = ((Fragment) object);
                if (currentFragment instanceof OnValueChangedListener) {
                    ((OnValueChangedListener) currentFragment).setSaveEnabled(true);
                }
            }

            super.setPrimaryItem(container, position, object);
        }

        /**
         * Returns null before the first setPrimaryItem call, so callers must check its type before
         * using it.
         */
        public Fragment getCurrentFragment() {
            return currentFragment;
        }

    }
}
