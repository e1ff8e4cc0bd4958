/*
 * Exercises MainActivity and the fragments it hosts. It covers every drawer section listed in
 * SECTIONS, the banner and interstitial, a chart row's tap and popup actions, the playlist size
 * limit, the home-section setting, and the share and rate intents. setUp builds a fresh
 * MainActivity before each test; drawerItem and shown read its NavigationView menu and the
 * fragment in main_frame. Tests call onNavigationItemSelected and then idle the main looper so the
 * fragment transaction is applied before inspecting it, and use waitUntil for rows that load
 * asynchronously.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.menuItem;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.show;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.search.SearchParams;
import com.evlerex.android.kpoptube.window.YouTubeWindow;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The main screen's drawer, the section lists and their rows, settings, sharing and rating. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each pair is a drawer item id and the string id passed to KpopTubeHelper.getSubTitleIds; for
     * example nav_karaoke pairs with R.string.karaoke, and that section's ViewPager must hold
     * exactly as many tabs as the returned array has entries.
     */
    private static final int[][] SECTIONS = {
            {R.id.nav_trending, R.string.trending}, {R.id.nav_todays_hotlists, R.string.todays_hotlists},
            {R.id.nav_brand_new_music, R.string.brand_new_music}, {R.id.nav_top_charts, R.string.top_charts},
            {R.id.nav_music, R.string.music}, {R.id.nav_video, R.string.video}, {R.id.nav_tv_shows, R.string.tv_shows},
            {R.id.nav_fancam, R.string.fancam}, {R.id.nav_dance_cover, R.string.dance_cover}, {R.id.nav_karaoke, R.string.karaoke}};

    private MainActivity main;

    @Before
    public void setUp() {
        serve();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looks items up in the live drawer menu so onNavigationItemSelected receives the same
     * MenuItem a user tap would.
     */
    private MenuItem drawerItem(int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @Test
    public void eachDrawerSectionOpensItsTabsAndTheFirstTabFills() {
        for (int[] section : SECTIONS) {
            // Selecting goes straight to the activity's listener, skipping the drawer's own click
            // handling.
            main.onNavigationItemSelected(drawerItem(section[0]));
            // Idling applies the fragment replacement so shown() returns the new TabFragment, not
            // the previous one.
            ShadowLooper.idleMainLooper();
            TabFragment tabs = (TabFragment) shown();
            ViewPager pager = tabs.getView().findViewById(R.id.container);
            assertEquals(KpopTubeHelper.getSubTitleIds(section[1]).length, pager.getAdapter().getCount());
            Fragment first = ((TabFragment.SectionsPagerAdapter) pager.getAdapter()).getCurrentFragment();
            // Only the current (first) tab is waited on; other tabs are not checked for rows.
            waitUntil(() -> rows(first) > 0);
        }
        // Favorites is kept out of SECTIONS because it opens a MainTabsFragment rather than a
        // TabFragment.
        main.onNavigationItemSelected(drawerItem(R.id.nav_favorites));
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof MainTabsFragment);
    }

    @Test
    public void eachScreenShowsItsListAboveTheBannerAndASectionChangeAsksTheInterstitial() {
        // Three screens with a banner: the main screen, search, and a channel screen given "aci"
        // and "act" extras.
        Activity[] screens = {main,
                Robolectric.buildActivity(SearchVideoActivity.class, new Intent(app(), SearchVideoActivity.class)).setup().get(),
                Robolectric.buildActivity(ChannelTopicActivity.class, new Intent(app(), ChannelTopicActivity.class)
                        .putExtra("aci", "UCmoonlitofficial").putExtra("act", "Moonlit")).setup().get()};
        for (Activity screen : screens) {
            ShadowLooper.idleMainLooper();
            ViewGroup banner = screen.findViewById(R.id.ads_container);
            // The banner container must hold an AdView as its first child and be visible, while
            // main_frame keeps a positive height beside it.
            assertTrue(banner.getChildAt(0) instanceof AdView);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertTrue(screen.findViewById(R.id.main_frame).getHeight() > 0);
        }
        main.onNavigationItemSelected(drawerItem(R.id.nav_music));
        ShadowLooper.idleMainLooper();
        // Reads private fields by name through TestSupport.field, first screenTracker on the
        // activity and then interstitialAd on it; the test expects it not loaded after the section
        // change.
        InterstitialAd interstitial = TestSupport.field(TestSupport.field(main, "screenTracker"), "interstitialAd");
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void aRowPlaysAndItsPopupActs() {
        ChartFragment chart = show(ChartFragment.newInstance(R.string.trending, R.string.trending_hotlist));
        waitUntil(() -> rows(chart) > 0);
        Activity host = chart.getActivity();
        VideoItem first = ((ChartFragment.VideoAdapter) TestSupport.list(chart).getAdapter()).getItem(0);

        // Tapping row 0 must start SinglePlayerActivity with that row's VideoItem under the "avd"
        // extra.
        TestSupport.tap(TestSupport.list(chart), 0, 0);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals(SinglePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(first.getVideoId(), ((VideoItem) play.getParcelableExtra("avd")).getVideoId());

        // add_to_favorites toggles: the first click adds row 0's video and the second removes it.
        // The list is reloaded before each check so the assertions see the stored state.
        chart.onMenuItemClick(menuItem(chart, R.string.add_to_favorites, 0));
        PlaylistType.FAVORITE.load(app());
        assertTrue(PlaylistType.FAVORITE.containsVideo(first));
        chart.onMenuItemClick(menuItem(chart, R.string.add_to_favorites, 0));
        PlaylistType.FAVORITE.load(app());
        assertFalse(PlaylistType.FAVORITE.containsVideo(first));

        chart.onMenuItemClick(menuItem(chart, R.string.view_channel, 0));
        assertEquals(first.getChannelId(), shadowOf(host).getNextStartedActivity().getStringExtra("aci"));
        chart.onMenuItemClick(menuItem(chart, R.string.search_channel, 0));
        SearchParams search = shadowOf(host).getNextStartedActivity().getParcelableExtra("aq");
        assertEquals(first.getChannelId(), search.getChannelSort());
        chart.onMenuItemClick(menuItem(chart, R.string.share, 0));
        // Share goes through a chooser, so the real send intent sits under EXTRA_INTENT and its
        // text must contain the video id.
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first.getVideoId()));

        // The overlay permission is granted first; with it, the floating-window action is expected
        // to start the YouTubeWindow service and fill FLOATING with one entry per row shown.
        ShadowSettings.setCanDrawOverlays(true);
        chart.onMenuItemClick(menuItem(chart, R.string.play_floating_window_player, 0));
        Intent window = shadowOf(app()).getNextStartedService();
        assertEquals(YouTubeWindow.class.getName(), window.getComponent().getClassName());
        assertEquals(rows(chart), PlaylistType.FLOATING.count());
    }

    @Test
    public void aFullListSaysSo() {
        ChartFragment chart = show(ChartFragment.newInstance(R.string.trending, R.string.trending_hotlist));
        waitUntil(() -> rows(chart) > 0);
        // Toggling 300 distinct ids ("full0" to "full299") adds each one; reusing an id would
        // remove it again. The test treats 300 as the cap: one more add must show
        // playlists_maximum_videos and leave the count at 300.
        for (int i = 0; i < 300; i++) {
            PlaylistType.PLAYLIST.toggleVideo(new VideoItem("", "", "full" + i, "", "", "", "", "", "", "", ""));
        }
        chart.onMenuItemClick(menuItem(chart, R.string.add_to_playlist, 0));
        assertEquals(app().getString(R.string.playlists_maximum_videos),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(300, PlaylistType.PLAYLIST.count());
    }

    @Test
    public void settingsChangeTheHomeSection() {
        main.onNavigationItemSelected(drawerItem(R.id.nav_settings));
        // Settings is launched for a result, so its intent is taken from the started-for-result
        // record.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // The new screen's list dialog is clicked at the position equal to HomeSection.Karaoke's
        // ordinal, which assumes the list order matches the enum order.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, KpopTubeHelper.HomeSection.Karaoke.ordinal(), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
        // Robolectric does not pass results between separately built activities, so the result
        // code and intent are handed back to main by hand.
        shadowOf(main).receiveResult(settings, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        // The home item's title is home_fragment_name formatted with the chosen section's name,
        // and the choice is also saved for loadSelected.
        assertEquals(app().getString(R.string.home_fragment_name, app().getString(R.string.karaoke)), drawerItem(R.id.nav_home).getTitle().toString());
        assertEquals(KpopTubeHelper.HomeSection.Karaoke, KpopTubeHelper.HomeSection.loadSelected(app()));
    }

    @Test
    public void shareAndRateSendTheirIntents() {
        main.onNavigationItemSelected(drawerItem(R.id.nav_share));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text must contain the apk download link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:18089/download/kpoptube.apk"));
        main.onNavigationItemSelected(drawerItem(R.id.nav_rate));
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertNotNull(rate);
        // Rating opens a market details URI built from the package name.
        assertEquals("market://details?id=" + app().getPackageName(), rate.getDataString());
    }
}
