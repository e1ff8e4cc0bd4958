/*
 * Main screen with a navigation drawer whose items swap the fragment in the main frame, together
 * with banner and interstitial ads and the update download callbacks. onCreate restores
 * configuration or reads the launch flag, shows the banner, adds the chosen home section fragment
 * once and checks the current drawer item. onResume shows the floating YouTube window, and once
 * per launch from the welcome screen it shows update notifications and the what's-new dialog.
 * updateShown and currentItemId go into the saved state so a recreated activity keeps them. The
 * result callbacks report download and install outcomes in dialogs and record the new config or
 * data version.
 */
package com.evlerex.android.kpoptube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.navigation.NavigationView;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.base.DoubleBackExitActivity;
import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.download.DownloadDialogs.DownloadResult;
import com.evlerex.android.download.DownloadDialogs.InstallCallback;
import com.evlerex.android.download.DownloadDialogs.ResultCallback;
import com.evlerex.android.download.DownloadDialogs.UpdateCallback;
import com.evlerex.android.download.Sequence;
import com.evlerex.android.download.UpdateManager;
import com.evlerex.android.download.VersionPrefs;
import com.evlerex.android.kpoptube.window.YouTubeWindow;

import java.io.File;

public class MainActivity extends DoubleBackExitActivity implements NavigationView.OnNavigationItemSelectedListener,
		ResultCallback, InstallCallback, UpdateCallback {
	/**
	 * Id of the drawer item whose section is shown, starting at nav_home. It lets a repeat tap on
	 * the same item be ignored and is saved across recreation.
	 */
	private int currentItemId;
	/**
	 * Holds the activity itself and is set first in onCreate, so dialog listeners built later in
	 * the result handlers can use it.
	 */
	private Context context;
	private NavigationView navigationView;
	ActionBarDrawerToggle drawerToggle;
	private AdBannerManager adsManager;
	/**
	 * Shows an interstitial each time the drawer switches to a different section.
	 */
	private InterstitialAdManager screenTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);

		// Restore state
		if (savedInstanceState != null) {
			// On recreation the configuration is read from the bundle written in
			// onSaveInstanceState, not from the intent. The launch flag also comes from that
			// bundle, so prompts that onResume already used up, which left the flag false, are not
			// shown again.
			AppConfiguration.restoreState(savedInstanceState, KPOPTubeConfiguration.INSTANCE);
			AppPrefs.INSTANCE.copyPrefs(context, false);
			PlaylistType.saveAll(context, false);
			updateShown = savedInstanceState.getBoolean("isStartedByWelcomeActivity");
		} else {
			// On a fresh start the flag comes from the intent that launched the activity. With no
			// intent it keeps its default.
			Intent intent = this.getIntent();
			if (intent != null)
				updateShown = intent.getBooleanExtra("isStartedByWelcomeActivity", false);
		}

		setContentView(R.layout.activity_main);

		// Initialize mobile ads SDK with AdMob ID
		RequestConfiguration requestConfiguration = AdBannerManager.buildRequestConfiguration();
		// The request configuration is set before the SDK is initialised and before the banner
		// below asks for its first ad.
		MobileAds.setRequestConfiguration(requestConfiguration);
		MobileAds.initialize(context, AppConfiguration.Ads.instance.appId);

		// Admob
		adsManager = new AdBannerManager();
		// The banner goes into the ads_container view, so this must come after setContentView.
		adsManager.showBanner(context, this, R.id.ads_container);
		screenTracker = new InterstitialAdManager();
		screenTracker.initialize(context);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		Fragment f = fm.findFragmentById(R.id.main_frame);

		// Select default home section
		KpopTubeHelper.HomeSection section = KpopTubeHelper.HomeSection.loadSelected(context);
		// After recreation the FragmentManager has already restored the fragment in main_frame.
		// Adding only when it is missing keeps a second home fragment from being stacked on the
		// restored one.
		if (f == null) {
			t.add(R.id.main_frame, KpopTubeHelper.HomeSection.createFragment(section));
			t.commit();
		}

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		this.navigationView = navigationView;

		// The restored id keeps the drawer highlight matched to the restored fragment. A fresh
		// start uses nav_home, which matches the home fragment just added.
		currentItemId = savedInstanceState != null ? savedInstanceState.getInt("currentItemId", R.id.nav_home) : R.id.nav_home;
		navigationView.setCheckedItem(currentItemId);
		setHomeTitle(section.getTitleRes());
		navigationView.setNavigationItemSelectedListener(this);
	}

	/**
	 * Renames the home drawer item by formatting home_fragment_name with the section title, so the
	 * label shows which section is the home. onActivityResult also calls it when a new title comes
	 * back.
	 */
	private void setHomeTitle(int titleRes) {
		NavigationView navigationView = this.navigationView;
		MenuItem homeItem = navigationView.getMenu().findItem(R.id.nav_home);
		homeItem.setTitle(getString(R.string.home_fragment_name, getString(titleRes)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppConfiguration.saveState(outState, KPOPTubeConfiguration.INSTANCE);
		// Both values are saved so a recreated activity does not repeat the update prompts and
		// keeps the same drawer selection.
		outState.putBoolean("isStartedByWelcomeActivity", updateShown);
		outState.putInt("currentItemId", currentItemId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		YouTubeWindow.show(context);

		// Resume banner if needed
		if (adsManager != null)
			adsManager.resume();

		// Check if started by WelcomeActivity for updating downloads
		if (updateShown) {
			// The flag is cleared before the prompts are shown. That cleared value is what
			// onSaveInstanceState stores, so rotation or a later resume does not show them again.
			updateShown = false;

			// Show update notifications
			showUpdateNotification(this, this, this, AppConfiguration.Config.instance.notInZone);

			// Show what's new dialog if enabled
			if (VersionPrefs.isWhatsNewPopupEnabled(context, true))
				PopupHelper.showWhatsNewDialog(context, true);
		}
	}

	@Override
	protected void onPause() {
		// Pause banner if needed
		if (adsManager != null)
			adsManager.pause();

		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		if (adsManager != null)
			adsManager.destroy();
		super.onDestroy();
	}

	/**
	 * Binds the drawer to the given toolbar. Any earlier toggle listener is removed first, so
	 * repeated calls with different toolbars leave only one registered. syncState then sets the
	 * toolbar icon to match the drawer's current open state.
	 */
	public void setupDrawerToggle(Toolbar toolbar) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerToggle != null)
			drawer.removeDrawerListener(drawerToggle);
		drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open drawer. If the floating YouTube window is showing, back goes
		// to the launcher instead of leaving the activity, so both stay alive. Only otherwise does
		// the base class handle back.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (YouTubeWindow.isShowing(context)) {
			goToHomeScreen();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Starts the launcher's home screen, which sends this task to the background without finishing
	 * it. FLAG_ACTIVITY_NEW_TASK is set on the intent.
	 */
	private void goToHomeScreen() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// Handle navigation view item clicks here.
		int id = item.getItemId();
		// Search, rate, share and settings open something else and leave currentItemId unchanged.
		// For example, tapping settings while on Music keeps currentItemId at nav_music.
		boolean action = id == R.id.nav_search || id == R.id.nav_rate || id == R.id.nav_share
				|| id == R.id.nav_settings;

		// Tapping the section already shown builds no fragment and shows no interstitial; it only
		// closes the drawer below. For example, with currentItemId at nav_music, tapping music
		// again does nothing else.
		if (!action && currentItemId != id) {
			currentItemId = id;

			// The interstitial is requested once per section change, before the new fragment is
			// committed.
			if (screenTracker != null)
				screenTracker.showAd();

			FragmentTransaction t;
			switch (id) {
			case R.id.nav_home:
				t = getSupportFragmentManager().beginTransaction();
				// Home uses loadFragment, which reads the selected section at the time of the
				// switch, while onCreate builds the fragment from the section it loaded itself.
				t.replace(R.id.main_frame, KpopTubeHelper.HomeSection.loadFragment(context));
				// commitAllowingStateLoss lets the switch run even after the state has been saved.
				// If that happens, the change can be lost when the activity is recreated, although
				// currentItemId was already updated.
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_music:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.music));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_fancam:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.fancam));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_dance_cover:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.dance_cover));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_brand_new_music:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.brand_new_music));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_playlist:
				t = getSupportFragmentManager().beginTransaction();
				// Playlists and favorites use MainTabsFragment with true. Every other section here
				// uses TabFragment, keyed by its title string resource.
				t.replace(R.id.main_frame, MainTabsFragment.newInstance(R.string.playlists, true));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_favorites:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, MainTabsFragment.newInstance(R.string.favorites, true));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_tv_shows:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.tv_shows));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_karaoke:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.karaoke));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_video:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.video));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_top_charts:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.top_charts));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_trending:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.trending));
				t.commitAllowingStateLoss();
				break;
			case R.id.nav_todays_hotlists:
				t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.main_frame, TabFragment.newInstance(R.string.todays_hotlists));
				t.commitAllowingStateLoss();
				break;
			}
		} else if (action) {
			switch (id) {
			case R.id.nav_search:
				SearchVideoActivity.start(context, true);
				break;
			case R.id.nav_settings:
				SettingsActivity.start(context, this);
				break;
			case R.id.nav_share:
				// The share text puts the configured app download URL into the recommendation
				// message. If no app can take ACTION_SEND, the exception is only logged.
				String shareText = getString(R.string.setting_recommend_msg,
						AppConfiguration.Url.instance.appDownload);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				try {
					startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case R.id.nav_rate:
				AppUtils.openPlayStore(this);
				break;
			}
		}

		// The drawer is closed after every item, including repeat taps and actions.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 8001 with RESULT_OK is handled. The result carries a title string
		// resource under "ah", and 0 means none came back, so the home label changes only for a
		// real resource id.
		if (requestCode == 8001 && resultCode == Activity.RESULT_OK && data != null) {
			int res = data.getIntExtra("ah", 0);
			if (res != 0)
				setHomeTitle(res);
		}
	}

	@Override
	public void onDownloadResult(DownloadResult result) {
		// Any result other than SUCCEEDED shows the same generic download error.
		if (result == DownloadResult.SUCCEEDED)
			AlertDialogs.showAlertDialog(context, getString(R.string.download_complete),
					getString(R.string.updated_app_downloaded_in_sdcard_download), true, getString(R.string.ok),
					null, null, null, null, null);
		else
			AlertDialogs.showAlertDialog(context, null, getString(R.string.download_error), true,
					getString(R.string.ok), null, null, null, null, null);

	}

	@Override
	public boolean install(Context context, File downloadedFile) {
		return AppConfiguration.loadConfiguration(context, KPOPTubeConfiguration.INSTANCE, false);
	}

	@Override
	public void onDownloadStart() {

	}

	@Override
	public void onInstallStart() {

	}

	@Override
	public boolean update(Context context, File downloadedFile) {

		return true;
	}

	@Override
	public void onUpdateStart() {

	}

	@Override
	public void onInstallResult(DownloadResult result) {

		// On success the config versionCode and versionName become the stored current config
		// version after the dialog is shown.
		if (result == DownloadResult.SUCCEEDED) {
			AlertDialogs.showAlertDialog(context, null, context.getString(R.string.update_complete), true,
					context.getString(R.string.ok), null, null, null, null, null);

			// Save current config version
			VersionPrefs.saveCurrentConfigVersion(context, AppConfiguration.Config.instance.versionCode,
					AppConfiguration.Config.instance.versionName);
		} else {
			// For an internal error, pressing OK clears the stored version and then calls
			// onTerminate on the application. A download error only shows a try-again message. Any
			// other failure result shows nothing.
			if (result == DownloadResult.FAILED_INTERNAL_ERROR) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfiguration.clearVersion(context);

						// Exit application
						getApplication().onTerminate();
					}
				};

				AlertDialogs.showAlertDialog(context, context.getString(R.string.update_error),
						context.getString(R.string.restart_app), false, context.getString(R.string.ok), onClick, null,
						null, null, null);
			} else if (result == DownloadResult.FAILED_DOWNLOAD_ERROR) {
				AlertDialogs.showAlertDialog(context, context.getString(R.string.update_error),
						context.getString(R.string.try_again), false, context.getString(R.string.ok), null, null, null,
						null, null);
			}
		}
	}

	/**
	 * Same handling as onInstallResult, except that success stores the data version of the pending
	 * data update.
	 */
	@Override
	public void onResult(DownloadResult result) {
		// Handle downloaded results
		if (result == DownloadResult.SUCCEEDED) {
			AlertDialogs.showAlertDialog(context, null, context.getString(R.string.update_complete), true,
					context.getString(R.string.ok), null, null, null, null, null);

			// Save current data version
			Sequence update = UpdateManager.getInstance().getPendingDataUpdate();
			// With no pending data update, no data version is saved, although the success dialog
			// has already been shown.
			if (update != null)
				VersionPrefs.saveCurrentDataVersion(context, update.getUpdateVersion(), update.getUpdateVersionName());
		} else {
			if (result == DownloadResult.FAILED_INTERNAL_ERROR) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfiguration.clearVersion(context);

						// Exit application
						getApplication().onTerminate();
					}
				};

				AlertDialogs.showAlertDialog(context, context.getString(R.string.update_error),
						context.getString(R.string.restart_app), false, context.getString(R.string.ok), onClick, null,
						null, null, null);
			} else if (result == DownloadResult.FAILED_DOWNLOAD_ERROR) {
				AlertDialogs.showAlertDialog(context, context.getString(R.string.update_error),
						context.getString(R.string.try_again), false, context.getString(R.string.ok), null, null, null,
						null, null);
			}
		}
	}
}
