/*
 * Covers the saved-video pages and the favorite channels page. The playlist page is reordered,
 * deleted from, saved and opened through the file chooser; favorite channels are opened, searched,
 * shared and removed; and the favorites tab's scroll buttons are checked. setUp points PLAYLIST at
 * playlist.kpl and calls saveAll before every test. video(n) builds numbered rows, option() makes
 * bare menu items, and choose() drives the chooser dialog. After each action the tests reload the
 * shared PlaylistType or FavoriteChannels state before asserting, so they check what was stored
 * rather than what the page shows.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.menuItem;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.show;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evlerex.android.filechooser.FileChooserDialog;
import com.evlerex.android.kpoptube.model.FavoriteItem;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.search.SearchParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The favorites and playlists pages and the favorite channels page. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    @Before
    public void setUp() {
        TestSupport.serve();
        PlaylistType.PLAYLIST.setFile("playlist.kpl", false);
        PlaylistType.saveAll(app(), true);
    }

    /**
     * Row n gets video id "vid"+n and title "Title n", so titles() shows the row order directly.
     */
    private static VideoItem video(int n) {
        return new VideoItem(Integer.toString(n), "Artist", "vid" + n, "Title " + n, "2026-12-01", "1", "2", "Artist",
                "UCartist", "Artist Official", "");
    }

    /**
     * Builds a throwaway MenuItem carrying only the wanted id and an empty title, to pass to
     * onOptionsItemSelected.
     */
    private static MenuItem option(Fragment fragment, int id) {
        return new PopupMenu(fragment.getContext(), fragment.getView()).getMenu().add(0, id, 0, "");
    }

    private static List<String> titles(VideoListFragment page) {
        List<String> titles = new ArrayList<>();
        // Collects titles in adapter order, for as many rows as rows(page) reports.
        for (int i = 0; i < rows(page); i++) titles.add(((VideoListFragment.VideoAdapter) TestSupport.list(page).getAdapter()).getItem(i).getTitle());
        return titles;
    }

    /** Runs an action of the file chooser the page opened, after choosing a row or typing a name. */
    private static void choose(VideoListFragment page, int action, String fileName, String name) {
        // Idling first lets the page's chooser dialog fragment be added under the tag "fcf" before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        FileChooserDialog chooser = (FileChooserDialog) page.getFragmentManager().findFragmentByTag("fcf");
        // A typed name goes into filename_input; a chosen row is matched by its item_name label.
        if (name != null) ((EditText) chooser.getDialog().findViewById(R.id.filename_input)).setText(name);
        if (fileName != null) {
            androidx.recyclerview.widget.RecyclerView files = chooser.getDialog().findViewById(R.id.recycler_view);
            for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
                // Measuring and laying out the list at 1080x1920 binds view holders, so
                // findViewHolderForAdapterPosition has a row to return.
                files.measure(0, 0);
                files.layout(0, 0, 1080, 1920);
                android.widget.TextView label = files.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_name);
                // The loop does not stop at the first match, so every row whose label equals
                // fileName is tapped.
                if (label.getText().toString().equals(fileName)) TestSupport.tap(files, i, 0);
            }
        }
        Toolbar toolbar = chooser.getDialog().findViewById(R.id.toolbar);
        // The toolbar action with the given id then runs on whatever name or row was set above.
        chooser.onMenuItemClick(toolbar.getMenu().findItem(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playlistPageReordersDeletesOpensAndSavesFiles() throws Exception {
        for (int i = 1; i <= 3; i++) PlaylistType.PLAYLIST.toggleVideo(video(i));
        PlaylistType.PLAYLIST.saveToDisk(app());
        VideoListFragment page = show(VideoListFragment.newInstance(R.string.playlists));
        waitUntil(() -> rows(page) == 3);

        // Tapping row 1 must open PlaylistPlayerActivity with "aidx" set to that index, 1.
        TestSupport.tap(TestSupport.list(page), 1, 0);
        Intent play = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(PlaylistPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("aidx", -1));

        VideoListFragment.VideoAdapter rows = (VideoListFragment.VideoAdapter) TestSupport.list(page).getAdapter();
        // Starting from Title 1, 2, 3, Title 1 moves from position 0 to 2 and the row then at 0 is
        // dismissed. That leaves two rows with Title 1 last, at index 1, which the reload below
        // checks.
        rows.onItemMove(0, 2);
        rows.onItemClear();
        rows.onItemDismiss(0);
        PlaylistType.PLAYLIST.load(app());
        assertEquals("Title 1", PlaylistType.PLAYLIST.getVideos().get(1).getVideo().getTitle());
        assertEquals(2, PlaylistType.PLAYLIST.count());

        // Saving as "mix" must create mix.kpl in the app's external files directory and make it
        // PLAYLIST's current file.
        page.onOptionsItemSelected(option(page, R.id.action_save));
        choose(page, R.id.action_save, null, "mix");
        File mix = new File(app().getExternalFilesDir(null), "mix.kpl");
        assertTrue(mix.exists());
        assertEquals("mix.kpl", PlaylistType.PLAYLIST.getFileName());

        // other.kpl is written directly with four videos, then opened through the chooser; the
        // page must show Title 7 to Title 10 in file order.
        assertTrue(PlaylistType.exportToFile(List.of(video(7), video(8), video(9), video(10)), new File(app().getExternalFilesDir(null), "other.kpl")));
        page.onOptionsItemSelected(option(page, R.id.action_open));
        choose(page, R.id.action_open, "other.kpl", null);
        waitUntil(() -> rows(page) == 4);
        assertEquals(List.of("Title 7", "Title 8", "Title 9", "Title 10"), titles(page));

        // Saving under the name of the file that is already open is refused with file_is_open_msg.
        page.onOptionsItemSelected(option(page, R.id.action_save));
        choose(page, R.id.action_save, null, "other");
        assertEquals(app().getString(R.string.file_is_open_msg, app().getString(R.string.playlists)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        page.onOptionsItemSelected(option(page, R.id.action_delete_all));
        // Delete all acts only after the confirmation's positive button; the page then shows
        // empty_video and PLAYLIST is empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.widget.TextView empty = page.getView().findViewById(R.id.error_text);
        waitUntil(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(app().getString(R.string.empty_video), empty.getText().toString());
        assertEquals(0, rows(page));
        assertTrue(PlaylistType.PLAYLIST.isEmpty());

        // Opening the default playlist goes back to playlist.kpl, which still holds the two rows
        // left after the earlier dismiss.
        page.onOptionsItemSelected(option(page, R.id.action_open_default_playlist));
        waitUntil(() -> rows(page) == 2);
        assertEquals("playlist.kpl", PlaylistType.PLAYLIST.getFileName());
    }

    @Test
    public void favoriteChannelsOpenSearchShareAndRemove() {
        // Toggled in this order, the page lists Moonlit at row 0 and Blue Comet at row 1, as the
        // tap on row 1 confirms.
        FavoriteChannels.FAVORITE.toggleFavorite(new FavoriteItem("UCmoonlitofficial", "Moonlit Official", ""));
        FavoriteChannels.FAVORITE.toggleFavorite(new FavoriteItem("UCbluecometofficial", "Blue Comet Official", ""));
        FavoriteChannels.FAVORITE.persistFavorites(app());
        FavoriteChannelsFragment page = show(FavoriteChannelsFragment.newInstance(R.string.favorites));
        waitUntil(() -> rows(page) == 2);

        TestSupport.tap(TestSupport.list(page), 1, 0);
        Intent channel = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals("UCbluecometofficial", channel.getStringExtra("aci"));
        // The popup actions for position 0 act on the Moonlit channel: search by channel and
        // share.
        page.onMenuItemClick(menuItem(page, R.string.search_channel, 0));
        SearchParams search = shadowOf(page.getActivity()).getNextStartedActivity().getParcelableExtra("aq");
        assertEquals("UCmoonlitofficial", search.getChannelSort());
        page.onMenuItemClick(menuItem(page, R.string.share, 0));
        Intent share = shadowOf(page.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("UCmoonlitofficial"));

        FavoriteChannelsFragment.ChannelAdapter rows = (FavoriteChannelsFragment.ChannelAdapter) TestSupport.list(page).getAdapter();
        // Moving row 0 to 1 swaps the two channels, so Moonlit is now at row 1; add_to_favorites
        // there toggles it off, leaving only Blue Comet after reload.
        rows.onItemMove(0, 1);
        rows.onItemClear();
        page.onMenuItemClick(menuItem(page, R.string.add_to_favorites, 1));
        FavoriteChannels.FAVORITE.loadFavorites(app());
        assertEquals(1, FavoriteChannels.FAVORITE.getChannels().size());
        assertTrue(FavoriteChannels.FAVORITE.containsId("UCbluecometofficial"));
        assertFalse(FavoriteChannels.FAVORITE.containsId("UCmoonlitofficial"));
    }

    @Test
    public void thePageButtonsReachTheList() {
        // Forty favorites give a list longer than the screen, so the buttons have somewhere to
        // scroll.
        for (int i = 1; i <= 40; i++) PlaylistType.FAVORITE.toggleVideo(video(i));
        PlaylistType.FAVORITE.saveToDisk(app());
        MainTabsFragment tabs = show(MainTabsFragment.newInstance(R.string.favorites, false));
        VideoListFragment page = (VideoListFragment) ((MainTabsFragment.TabPagerAdapter)
                ((androidx.viewpager.widget.ViewPager) tabs.getView().findViewById(R.id.container)).getAdapter()).getCurrentFragment();
        waitUntil(() -> rows(page) == 40);
        androidx.recyclerview.widget.LinearLayoutManager layout =
                (androidx.recyclerview.widget.LinearLayoutManager) TestSupport.list(page).getLayoutManager();
        // fab_bottom must bring the last index, 39, into view, and fab_top then bring back index
        // 0.
        tabs.getView().findViewById(R.id.fab_bottom).performClick();
        waitUntil(() -> layout.findLastVisibleItemPosition() == 39);
        tabs.getView().findViewById(R.id.fab_top).performClick();
        waitUntil(() -> layout.findFirstVisibleItemPosition() == 0);
    }
}
