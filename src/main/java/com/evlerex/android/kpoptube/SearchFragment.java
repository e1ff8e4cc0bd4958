/*
 * Hosts a two-tab search screen: a ViewPager whose first page is built with the caller's search
 * params and whose second page gets none. The subtitle resource and params travel in the arguments
 * bundle under the keys "atp" and "aq". They are restored from saved state when present and
 * written back in onSaveInstanceState. Two floating buttons act on the page: one toggles the
 * other's visibility, and that other scrolls whichever page the adapter last reported as current
 * back to the top. The host activity must be a SearchVideoActivity, because the toolbar is
 * installed as its action bar.
 */
package com.evlerex.android.kpoptube;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport.DataChangeListener;
import com.evlerex.android.kpoptube.search.SearchParams;

public class SearchFragment extends Fragment {

	private Toolbar toolbar;
	private FloatingActionButton eyeButton;
	private FloatingActionButton topButton;
	private SearchPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Reset to true in onCreate, so the eye toggle does not survive recreation even though the
	 * subtitle and params do.
	 */
	private boolean videosVisible;
	private int subtitleResId;
	private SearchParams params;

	public static SearchFragment newInstance(int subtitleResId, SearchParams params) {
		SearchFragment fragment = new SearchFragment();

		Bundle args = new Bundle();
		args.putInt("atp", subtitleResId);
		args.putParcelable("aq", params);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the original arguments; both use the same keys, so
		// either source yields the same fields.
		if (savedInstanceState != null) {
			this.subtitleResId = savedInstanceState.getInt("atp");
			this.params = savedInstanceState.getParcelable("aq");
		} else {
			Bundle args = getArguments();
			this.subtitleResId = args.getInt("atp");
			this.params = args.getParcelable("aq");
		}

		this.videosVisible = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_bar_main, null);

		this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

		this.pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());
		this.viewPager = (ViewPager) rootView.findViewById(R.id.container);
		this.viewPager.setAdapter(this.pagerAdapter);

		TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
		// getCount always returns 2, so the tabs are always attached; the hidden branch is reached
		// only if the page count drops to one.
		if (this.pagerAdapter.getCount() > 1) {
			tabLayout.setupWithViewPager(this.viewPager);
		} else {
			tabLayout.setVisibility(View.GONE);
		}

		this.eyeButton = (FloatingActionButton) rootView.findViewById(R.id.fab_eye);
		this.eyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides or shows the scroll-to-top button and swaps the eye icon to match, then
				// flips the flag for the next tap.
				if (videosVisible) {
					topButton.hide();
					AppUtils.setFabIcon(eyeButton, R.drawable.ic_eye_off_white_48dp, true);
					videosVisible = false;
				} else {
					topButton.show();
					AppUtils.setFabIcon(eyeButton, R.drawable.ic_eye_white_48dp, true);
					videosVisible = true;
				}
			}
		});

		this.topButton = (FloatingActionButton) rootView.findViewById(R.id.fab_top);
		this.topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The primary fragment is null until the pager first calls setPrimaryItem, and the
				// instanceof check also rejects null, so an early tap does nothing.
				Fragment fragment = pagerAdapter.getPrimaryFragment();
				if (fragment instanceof DataChangeListener) {
					((DataChangeListener) fragment).scrollToTop();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws if the fragment is attached to any other activity type.
		SearchVideoActivity activity = (SearchVideoActivity) getActivity();
		if (activity != null) {
			activity.setSupportActionBar(this.toolbar);

			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setSubtitle(this.subtitleResId);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("atp", this.subtitleResId);
		outState.putParcelable("aq", this.params);
	}

	public class SearchPagerAdapter extends FragmentPagerAdapter {

		private Fragment primaryFragment = null;

		public SearchPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return VideoListFragment2.newInstance(subtitleResId, R.string.search_kpoptube, params);
			} else {
				return SearchVideoListFragment.newInstance(subtitleResId, R.string.search_youtube, null);
			}
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			if (pos == 0) {
				return getString(R.string.search_kpoptube);
			} else {
				return getString(R.string.search_youtube);
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Fragment currentFragment = (Fragment) object;
			if (currentFragment != this.primaryFragment) {
				this.primaryFragment = currentFragment;
			}

			super.setPrimaryItem(container, position, object);
		}

		public Fragment getPrimaryFragment() {
			return this.primaryFragment;
		}
	}
}
