/*
 * Screen that hosts a SearchFragment below a banner ad. The static starters put an optional search
 * under "aq" and the flag "kisbma" into the intent. onCreate reads the flag from the intent or the
 * restored bundle and builds the fragment once from the "aq" extra. onResume uses the flag a
 * single time to decide whether to offer the search settings dialog. Configuration state goes into
 * the saved bundle and is restored from it, just as on the main screen.
 */
package com.evlerex.android.kpoptube;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.kpoptube.search.SearchItem;
import com.evlerex.android.kpoptube.search.SearchParams;

public class SearchVideoActivity extends AppCompatActivity {
	private boolean openSearchOnResume;
	private AdBannerManager ads;

	/**
	 * With the flag true, the settings popup becomes a candidate on the first resume. If the
	 * activity cannot be started, the failure is only logged.
	 */
	public static void start(Context context, boolean openSearchOnResume) {
		Intent intent = new Intent(context, SearchVideoActivity.class);
		intent.putExtra("kisbma", openSearchOnResume);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a search preset to a channel, by its keyword and its id. The settings popup is not
	 * offered.
	 */
	public static void startWithQuery(Context context, String keyword, String channelId) {
		SearchItem search = SearchItem.createChannelSearch(keyword, channelId);
		Intent intent = new Intent(context, SearchVideoActivity.class);
		intent.putExtra("aq", search);
		intent.putExtra("kisbma", false);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the intent without starting it. The operator is passed by its enum name, and empty
	 * strings fill the last two search fields.
	 */
	public static Intent createIntent(Context context, String query, SearchUtils.SearchOperator operator) {
		SearchItem search = SearchItem.createVideoSearch(context, query, operator.name(), "", "");
		Intent intent = new Intent(context, SearchVideoActivity.class);
		intent.putExtra("aq", search);
		intent.putExtra("kisbma", false);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore state
		if (savedInstanceState != null) {
			AppConfiguration.restoreState(savedInstanceState, KPOPTubeConfiguration.INSTANCE);
			AppPrefs.INSTANCE.copyPrefs(this, false);
			PlaylistType.saveAll(this, false);
			// The restored flag is false if onResume had already used it before the state was
			// saved.
			openSearchOnResume = savedInstanceState.getBoolean("kisbma");
		} else {
			Intent intent = getIntent();
			if (intent != null)
				openSearchOnResume = intent.getBooleanExtra("kisbma", false);
			else
				finish();
		}

		setContentView(R.layout.activity_searchvideo);

		// Ad banner
		ads = new AdBannerManager();
		ads.showBanner(this, this, R.id.ads_container);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		Fragment f = fm.findFragmentById(R.id.main_frame);
		// The extra written as a SearchItem is read back as SearchParams. Without that extra, or
		// without an intent, the fragment receives null.
		if (f == null) {
			Intent intent = getIntent();
			t.add(
					R.id.main_frame,
					SearchFragment.newInstance(R.string.search,
							intent != null ? (SearchParams) intent.getParcelableExtra("aq") : null));
			t.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume Advertisement
		if (ads != null)
			ads.resume();

		if (openSearchOnResume) {
			// The flag is cleared before the popup check, so the dialog is considered at most once
			// per flag, and shouldShowSearchPopup has the final say.
			openSearchOnResume = false;
			if (PopupHelper.shouldShowSearchPopup(this))
				SearchSettingsDialog.newInstance(true).show(getSupportFragmentManager(), "svsdf");

		}
	}

	@Override
	protected void onPause() {
		// Pause Advertisement
		if (ads != null)
			ads.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroy Advertisement
		if (ads != null)
			ads.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppConfiguration.saveState(outState, KPOPTubeConfiguration.INSTANCE);
		outState.putBoolean("kisbma", openSearchOnResume);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button closes this screen instead of going to a parent activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
