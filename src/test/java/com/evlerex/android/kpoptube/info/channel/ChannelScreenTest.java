/*
 * Drives the channel screen as a user would: MainActivity starts ChannelTopicActivity, and the
 * intent it recorded is built into a running activity. The topic fragment in that activity's
 * main_frame loads the channel into its private topicData field. Tabs follow topicData's items in
 * order, so a test picks a section's tab through the ViewPager and works on the page that comes
 * back. The screen field carries the activity from open to the tests. They read the fragments that
 * later replace the topic in its main_frame and the activities it starts.
 */
package com.evlerex.android.kpoptube.info.channel;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.catalogue;
import static com.evlerex.android.kpoptube.TestSupport.menuItem;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evlerex.android.kpoptube.FavoriteChannels;
import com.evlerex.android.kpoptube.MainActivity;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.SinglePlayerActivity;
import com.evlerex.android.kpoptube.TestSupport;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The channel screen: its tabs, header, albums, video lists and related artists. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreenTest {
    private ChannelTopicActivity screen;

    @Before
    public void setUp() {
        serve();
        PlaylistType.saveAll(app(), true);
    }

    /**
     * Under Robolectric, starting an activity only records the intent. Building
     * ChannelTopicActivity from that intent gives the screen the extras that start put there.
     */
    private ChannelTopicFragment open(String channelId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChannelTopicActivity.start(main, channelId, "");
        screen = Robolectric.buildActivity(ChannelTopicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ChannelTopicFragment topic = (ChannelTopicFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // topicData has no view, so it is read by reflection, and non-null means the channel has
        // loaded.
        waitUntil(() -> TestSupport.field(topic, "topicData") != null);
        return topic;
    }

    private static ViewPager pager(Fragment topic) {
        return topic.getView().findViewById(R.id.container);
    }

    /** Shows the tab of the given section and returns its page. */
    private static Fragment tab(ChannelTopicFragment topic, ChannelEntry.ChannelSection section) {
        // Takes the first item with the section; its index is also the pager position, because
        // tabs follow the items' order. Idling lets the pager create the page before the adapter's
        // current fragment is returned. A missing section fails the test.
        ChannelInfo info = TestSupport.<ChannelInfo>field(topic, "topicData");
        for (int i = 0; i < info.getItems().size(); i++) {
            if (info.getItems().get(i).getSection() == section) {
                pager(topic).setCurrentItem(i);
                ShadowLooper.idleMainLooper();
                return ((ChannelTopicFragment.TopicPagerAdapter) pager(topic).getAdapter()).getCurrentFragment();
            }
        }
        throw new AssertionError("no " + section);
    }

    /**
     * A menu item with the given id, group 0 and no title, for calling onOptionsItemSelected
     * directly.
     */
    private static MenuItem option(Fragment fragment, int id) {
        return new PopupMenu(fragment.getContext(), fragment.getView()).getMenu().add(0, id, 0, "");
    }

    @Test
    public void anOpenedFavoriteTakesTheChannelsTitleAndImage() {
        // Stores the channel as a favorite under the title "Moonlit" with an empty image, before
        // the screen opens.
        FavoriteChannels.FAVORITE.toggleFavorite(new com.evlerex.android.kpoptube.model.FavoriteItem("UCmoonlitofficial", "Moonlit", ""));
        open("UCmoonlitofficial");
        // Reloading from the file shows that opening the channel rewrote the stored entry with the
        // loaded title and avatar image.
        FavoriteChannels.FAVORITE.loadFavorites(app());
        int index = FavoriteChannels.FAVORITE.indexOfId("UCmoonlitofficial");
        assertEquals("Moonlit Official", FavoriteChannels.FAVORITE.getChannelTitle(index));
        assertTrue(FavoriteChannels.FAVORITE.getChannelImage(index).endsWith("/avatar/UCmoonlitofficial.png"));
    }

    @Test
    public void theChannelLoadsItsSectionsAndContinuationAsTabs() {
        ChannelTopicFragment topic = open("UCmoonlitofficial");
        List<ChannelEntry.ChannelSection> sections = new ArrayList<>();
        for (ChannelEntry entry : TestSupport.<ChannelInfo>field(topic, "topicData").getItems()) sections.add(entry.getSection());
        // The six sections come in this order, with the two _EX sections after related artists,
        // and the pager has one page per item.
        assertEquals(List.of(ChannelEntry.ChannelSection.HEADER, ChannelEntry.ChannelSection.TOP_VIDEOS,
                ChannelEntry.ChannelSection.ALBLUMS, ChannelEntry.ChannelSection.RELATED_ARTISTS,
                ChannelEntry.ChannelSection.TOP_VIDEOS_EX, ChannelEntry.ChannelSection.RELATED_ARTISTS_EX), sections);
        assertEquals(6, pager(topic).getAdapter().getCount());

        ChannelHeaderFragment header = (ChannelHeaderFragment) tab(topic, ChannelEntry.ChannelSection.HEADER);
        assertEquals("The official channel of Moonlit.", ((TextView) header.getView().findViewById(R.id.header_description)).getText().toString());
        // The favorites action toggles: the first call adds the channel and the second removes it.
        // Each reload from the file shows the change was saved.
        header.onOptionsItemSelected(option(header, R.id.action_favorites));
        FavoriteChannels.FAVORITE.loadFavorites(app());
        assertTrue(FavoriteChannels.FAVORITE.containsId("UCmoonlitofficial"));
        header.onOptionsItemSelected(option(header, R.id.action_favorites));
        FavoriteChannels.FAVORITE.loadFavorites(app());
        assertFalse(FavoriteChannels.FAVORITE.containsId("UCmoonlitofficial"));

        // Fills favorites with 300 other channels, UC0 to UC299. The action then shows an alert
        // with the favorites_maximum_videos message and does not add the channel.
        for (int i = 0; i < 300; i++) {
            FavoriteChannels.FAVORITE.toggleFavorite(new com.evlerex.android.kpoptube.model.FavoriteItem("UC" + i, "Channel " + i, ""));
        }
        header.onOptionsItemSelected(option(header, R.id.action_favorites));
        assertEquals(app().getString(R.string.favorites_maximum_videos),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(FavoriteChannels.FAVORITE.containsId("UCmoonlitofficial"));
    }

    @Test
    public void anAlbumOpensItsVideoList() {
        ChannelTopicFragment topic = open("UCmoonlitofficial");
        ChannelFragment albums = (ChannelFragment) tab(topic, ChannelEntry.ChannelSection.ALBLUMS);
        // Waits for both albums before tapping the first row. The tap replaces the topic in the
        // screen's main_frame with that album's video list.
        waitUntil(() -> rows(albums) == 2);
        TestSupport.tap(TestSupport.list(albums), 0, 0);
        ShadowLooper.idleMainLooper();
        ChannelListFragment2 list = (ChannelListFragment2) screen.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        waitUntil(() -> rows(list) > 0);
        assertEquals("Moonlit Hits", ((TextView) list.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aVideoListPagesPlaysAndActs() {
        // This channel's videos in catalogue order, which is the order the pages below are
        // expected to follow.
        List<JsonObject> own = catalogue("videos", v -> v.get("channel").getAsString().equals("UCstarlightent"));
        ChannelTopicFragment topic = open("UCstarlightent");
        ChannelListFragment2 videos = (ChannelListFragment2) tab(topic, ChannelEntry.ChannelSection.TOP_VIDEOS);
        // The first page holds 10 videos. Scrolling far past the end makes the list fetch the next
        // page, bringing the count to 20.
        waitUntil(() -> rows(videos) == 10);
        TestSupport.list(videos).scrollBy(0, 100000);
        waitUntil(() -> rows(videos) == 20);
        VideoItem eleventh = ((ChannelListFragment2.VideoAdapter) TestSupport.list(videos).getAdapter()).getItem(10);
        // Row 10 opens the second page and must be catalogue video 10, so the second page picks up
        // where the first ended.
        assertEquals(own.get(10).get("id").getAsString(), eleventh.getVideoId());

        // Save opens a file chooser tagged "fcf". Pressing its toolbar save writes a .kpl file
        // named after the channel title plus "-Uploads" into the app's external files directory.
        videos.onOptionsItemSelected(option(videos, R.id.action_save));
        ShadowLooper.idleMainLooper();
        com.evlerex.android.filechooser.FileChooserDialog chooser =
                (com.evlerex.android.filechooser.FileChooserDialog) videos.getFragmentManager().findFragmentByTag("fcf");
        chooser.onMenuItemClick(((androidx.appcompat.widget.Toolbar) chooser.getDialog().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save));
        ShadowLooper.idleMainLooper();
        java.io.File saved = new java.io.File(app().getExternalFilesDir(null), "Starlight Entertainment-Uploads.kpl");
        // Reading that file into FLOATING gives back all 20 loaded videos.
        assertTrue(PlaylistType.FLOATING.readFromFile(saved));
        assertEquals(20, PlaylistType.FLOATING.count());

        // Tapping the first row starts the single-video player.
        TestSupport.tap(TestSupport.list(videos), 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(SinglePlayerActivity.class.getName(), play.getComponent().getClassName());
        // The entry's group is the action string and its id is the row, so this adds row 10, the
        // eleventh video, to favorites.
        videos.onMenuItemClick(menuItem(videos, R.string.add_to_favorites, 10));
        assertTrue(PlaylistType.FAVORITE.containsVideo(eleventh));
    }

    @Test
    public void aRelatedArtistAsksThenOpensThatChannel() {
        ChannelTopicFragment topic = open("UCmoonlitofficial");
        ChannelListFragment artists = (ChannelListFragment) tab(topic, ChannelEntry.ChannelSection.RELATED_ARTISTS);
        waitUntil(() -> rows(artists) > 0);
        ChannelItem first = ((ChannelListFragment.ChannelAdapter) TestSupport.list(artists).getAdapter()).getItem(0);
        // Tapping a related artist shows a confirmation first. Its positive button replaces the
        // topic in main_frame with a new topic fragment.
        TestSupport.tap(TestSupport.list(artists), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ChannelTopicFragment next = (ChannelTopicFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        waitUntil(() -> TestSupport.<ChannelInfo>field(next, "topicData") != null);
        // The new fragment's channel value is expected to equal the tapped item's subtitle.
        assertEquals(first.getSubtitle(), TestSupport.<ChannelInfo>field(next, "topicData").getChannel().getValue());
    }
}
