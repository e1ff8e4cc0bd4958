/*
 * Shows one app section as a toolbar, a tab strip and a ViewPager of chart or artist pages, with
 * floating buttons that act on the visible page. The section is a string resource id passed and
 * saved under "atp". It picks the page ids, the tab mode and whether a bottom button exists, and
 * for trending it sets per-page button rules. SectionsPagerAdapter tracks the primary page so the
 * top and bottom buttons can scroll it, and flips save-enabled on pages that listen for value
 * changes. The eye button hides and shows the other buttons through the shared eyeOpen flag, which
 * the trending page listener also reads. onActivityCreated hands the toolbar to MainActivity once
 * the view exists.
 */
package com.evlerex.android.kpoptube;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evlerex.android.kpoptube.artist.ArtistFragment;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;

/**
 * The fragment to wrap a tabs and list fragments.
 */
public class TabFragment extends Fragment {

    /**
     * String resource id of the section; it also serves as the action bar subtitle.
     */
    private int sectionType;
    private SectionsPagerAdapter sectionsPagerAdapter;

    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * String resource ids, one per tab in tab order; they double as the tab titles.
     */
    private int[] pageIds;
    private boolean isTablet;
    /**
     * True while the top and bottom buttons are meant to be visible. It is reset to true in
     * onCreate and is not saved.
     */
    private boolean eyeOpen;

    private FloatingActionButton eyeFab;
    private FloatingActionButton topFab;
    /**
     * Assigned only in sections with a bottom button and null otherwise, hence the null checks in
     * the eye listener.
     */
    private FloatingActionButton bottomFab;

    public static TabFragment newInstance(int atp) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putInt("atp", atp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred over the arguments; both use the "atp" key.
        if (savedInstanceState != null) {
            sectionType = savedInstanceState.getInt("atp");
        } else {
            sectionType = getArguments().getInt("atp");
        }
        // Must run after sectionType is settled, because the page ids depend on it.
        pageIds = KpopTubeHelper.getSubTitleIds(sectionType);
        eyeOpen = true;
        isTablet = AppUtils.isTablet(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        @SuppressLint("InflateParams")
        View contentView = inflater.inflate(R.layout.app_bar_main, null);

        toolbar = contentView.findViewById(R.id.toolbar);

        // The child fragment manager makes the pages belong to this fragment rather than the
        // activity.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        viewPager = contentView.findViewById(R.id.container);
        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(sectionsPagerAdapter);
        // Trending only. Page 0 restores the eye, top and bottom buttons according to eyeOpen;
        // page 1 hides the eye and top buttons. The listener reads the button fields only on a
        // page change, after this method has assigned them.
        if (sectionType == R.string.trending) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        if (eyeOpen) {
                            eyeFab.show();
                            topFab.show();
                            AppUtils.setFabIcon(bottomFab,
                                    R.drawable.ic_list_bottom_white_48dp, true);
                        } else {
                            // keep the eye icon closed.
                            eyeFab.show();
                            // With the eye closed, the bottom button gets its icon but stays
                            // hidden.
                            AppUtils.setFabIcon(bottomFab,
                                    R.drawable.ic_list_bottom_white_48dp, false);
                        }
                    } else if (position == 1) {
                        eyeFab.hide();
                        topFab.hide();
                        // On page 1 the bottom button is shown with the top-arrow icon.
                        AppUtils.setFabIcon(bottomFab,
                                R.drawable.ic_list_top_white_48dp, true);
                    }
                }
            });
        }

        TabLayout tabLayout = contentView.findViewById(R.id.tabs);
        // The tab strip is shown only when there is more than one page.
        if (sectionsPagerAdapter.getCount() > 1) {
            tabLayout.setupWithViewPager(viewPager);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
        // These sections use scrollable tabs instead of fixed ones.
        if (sectionType == R.string.tv_shows
                || sectionType == R.string.todays_hotlists
                || sectionType == R.string.brand_new_music ) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Set up eye button
        eyeFab = contentView.findViewById(R.id.fab_eye);
        eyeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The eye button itself always stays visible; only its icon and the other buttons
                // change.
                if (eyeOpen) { // open -> close
                    topFab.hide();
                    if (bottomFab != null) bottomFab.hide();
                    AppUtils.setFabIcon(eyeFab,
                            R.drawable.ic_eye_off_white_48dp, true);
                    eyeOpen = false;
                } else { // closed -> open
                    topFab.show();
                    if (bottomFab != null) bottomFab.show();
                    AppUtils.setFabIcon(eyeFab,
                            R.drawable.ic_eye_white_48dp, true);
                    eyeOpen = true;
                }
            }
        });

        // Set up top button
        topFab = contentView.findViewById(R.id.fab_top);
        topFab.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Null before the pager first sets a primary page; instanceof is then false, so
                // the click does nothing.
                Fragment fragment = sectionsPagerAdapter.getCurrentFragment();
                if (fragment instanceof ItemTouchSupport.DataChangeListener) {
                    ((ItemTouchSupport.DataChangeListener)fragment).scrollToTop();
                }
            }
        });

        // If the section has a bottom button
        if (sectionType == R.string.trending
                || sectionType == R.string.top_charts
                || sectionType == R.string.todays_hotlists
                || sectionType == R.string.brand_new_music) {
            // Adjust margin at bottom
            CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams)
                    topFab.getLayoutParams();
            // In sections with a bottom button, topFab's bottom margin is replaced by the
            // fab_margin_bottom_bottom dimension.
            fabLayoutParams.bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.fab_margin_bottom_bottom);
            topFab.setLayoutParams(fabLayoutParams);

            // Set up bottom button
            bottomFab = contentView.findViewById(R.id.fab_bottom);
            bottomFab.show();
            bottomFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = sectionsPagerAdapter.getCurrentFragment();
                    // Requires ActionListener, a different interface from the DataChangeListener
                    // the top button checks.
                    if (fragment instanceof ItemTouchSupport.ActionListener) {
                        ((ItemTouchSupport.ActionListener)fragment).scrollToBottom();
                    }
                }
            });
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            activity.setupDrawerToggle(toolbar);

            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                // The int overload takes a string resource id.
                ab.setSubtitle(sectionType);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the section under the same key that onCreate reads first.
        outState.putInt("atp", sectionType);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page most recently made primary; null until the pager's first setPrimaryItem call.
         */
        private Fragment currentFragment = null;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // In trending, the popular-artists page is an ArtistFragment; every other page is a
            // ChartFragment for its page id.
            if (sectionType == R.string.trending) {
                int id = pageIds[position];
                if (id == R.string.popular_artists) {
                    return ArtistFragment.newInstance(sectionType);
                }
                return ChartFragment.newInstance(sectionType, id);
            } else if (sectionType == R.string.top_charts) {
                int id = pageIds[position];
                if (id == R.string.weekly_top_100_songs) {
                    return ChartFragment.newInstance(sectionType, id);
                } else {
                    return ChartFragment.newInstance(sectionType, id);
                }
            }

            // Other sections map each page id to a ChartFragment.
            return ChartFragment.newInstance(sectionType, pageIds[position]);
        }

        @Override
        public int getCount() {
            // One page per id, so every position is a valid index into pageIds.
            return pageIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int id = pageIds[position];
            return getString(id);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly, so only an actual change of page toggles saving.
            // The old page is disabled before the new one is enabled, leaving only the primary
            // page enabled among those tracked here.
            Fragment fragment = (Fragment) object;
            if (fragment != currentFragment) {
                if (currentFragment instanceof OnValueChangedListener) {
                    ((OnValueChangedListener)currentFragment).setSaveEnabled(false);
                }
                currentFragment = fragment;
                if (currentFragment instanceof OnValueChangedListener) {
                    ((OnValueChangedListener)currentFragment).setSaveEnabled(true);
                }
            }
            // The superclass call keeps FragmentPagerAdapter's menu-visibility and
            // user-visible-hint handling for the primary page.
            super.setPrimaryItem(container, position, object);

        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
