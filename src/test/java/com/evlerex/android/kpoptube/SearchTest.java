/*
 * Exercises SearchVideoActivity's two pager tabs: page 0 searches with a VideoListFragment2 and
 * page 1 with a SearchVideoListFragment. It also covers the settings dialog, the recent-query
 * store and channel searches started from MainActivity. setUp clears recent queries after serve(),
 * so counts start at zero. open builds the screen, page moves the pager and returns its primary
 * fragment, and submit reaches the fragment's SearchView through its own options menu. Expected
 * results are built from the catalogue, mostly sorted newest first by date.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.catalogue;
import static com.evlerex.android.kpoptube.TestSupport.menuItem;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Video search on the app's server and on the video site, its settings and its history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set by open; page and submit both read it, so each test calls open first.
     */
    private SearchVideoActivity screen;

    @Before
    public void setUp() {
        serve();
        SearchVideoSuggestionsProvider.clearRecentQueries(app());
    }

    private void open(android.content.Intent intent) {
        screen = Robolectric.buildActivity(SearchVideoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment page(int position) {
        ViewPager pager = screen.findViewById(R.id.container);
        // Idling after setCurrentItem lets the pager create and attach the fragment before
        // getPrimaryFragment is asked for it.
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        return ((SearchFragment.SearchPagerAdapter) pager.getAdapter()).getPrimaryFragment();
    }

    /** Types the query into the page's search box and submits it. */
    private void submit(Fragment page, String query) {
        // The fragment's onCreateOptionsMenu fills a throwaway PopupMenu menu, which gives the
        // test its SearchView without a toolbar. setQuery with true submits at once.
        Menu menu = new PopupMenu(screen, page.getView()).getMenu();
        page.onCreateOptionsMenu(menu, screen.getMenuInflater());
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> videoIds(VideoListFragment2 page) {
        List<String> ids = new ArrayList<>();
        // Reads the id of each of the first rows(page) adapter items, in row order.
        for (int i = 0; i < rows(page); i++) ids.add(((VideoListFragment2.VideoAdapter) TestSupport.list(page).getAdapter()).getItem(i).getVideoId());
        return ids;
    }

    private static List<String> newestFirst(List<JsonObject> videos) {
        // Sorts the caller's list in place by date string, descending. A string compare orders
        // dates correctly only when they share one fixed-width format.
        videos.sort(Comparator.comparing((JsonObject v) -> v.get("date").getAsString()).reversed());
        return videos.stream().map(v -> v.get("id").getAsString()).collect(Collectors.toList());
    }

    private static int recentQueries() {
        Uri uri = Uri.parse("content://" + SearchVideoSuggestionsProvider.AUTHORITY + "/search_suggest_query");
        // Counts what the suggestions provider returns for its search_suggest_query path;
        // try-with-resources closes the cursor.
        try (Cursor cursor = app().getContentResolver().query(uri, null, " ?", new String[]{""}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void bothTabsSearchFromTheDrawerAndRecordTheQuery() {
        // AND blank mode is saved before the screen opens, and the intent passes kisbma false.
        SearchUtils.SearchOperator.saveSearchBlankMode(app(), SearchUtils.SearchOperator.AND);
        open(new android.content.Intent(app(), SearchVideoActivity.class).putExtra("kisbma", false));
        VideoListFragment2 kpop = (VideoListFragment2) page(0);
        // Lowercase words with spaces around them must still find exactly the videos whose title
        // holds Velvet Kite - Starfall, newest first.
        submit(kpop, "  velvet kite starfall ");
        waitUntil(() -> rows(kpop) > 0);
        assertEquals(newestFirst(catalogue("videos", v -> v.get("title").getAsString().contains("Velvet Kite - Starfall"))), videoIds(kpop));
        // One submitted search leaves one recent query, and clearing leaves none.
        assertEquals(1, recentQueries());
        SearchVideoSuggestionsProvider.clearRecentQueries(app());
        assertEquals(0, recentQueries());

        SearchVideoListFragment site = (SearchVideoListFragment) page(1);
        submit(site, "karaoke");
        waitUntil(() -> rows(site) > 0);
        // On the site tab only the row count is compared with the Karaoke titles.
        assertEquals(catalogue("videos", v -> v.get("title").getAsString().contains("Karaoke")).size(), rows(site));

        // The play_video item on row 0 must start SinglePlayerActivity.
        kpop.onMenuItemClick(menuItem(kpop, R.string.play_video, 0));
        assertEquals(SinglePlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** What scrolling to the end of the list does. */
    private static void nextPage(VideoListFragment2 page) {
        ((com.evlerex.android.kpoptube.lib.ItemTouchSupport.EndlessScrollListener) TestSupport.field(page, "scrollListener"))
                .onLoadMore(2, rows(page), TestSupport.list(page));
    }

    @Test
    public void aNewSearchDropsThePageStillComingForTheLastOne() {
        open(new android.content.Intent(app(), SearchVideoActivity.class));
        VideoListFragment2 kpop = (VideoListFragment2) page(0);
        // Query u fills one page of 20 rows, then a next-page load is started and query o is
        // submitted before that load can finish.
        submit(kpop, "u");
        waitUntil(() -> rows(kpop) == 20);
        nextPage(kpop);
        submit(kpop, "o");
        List<String> found = newestFirst(catalogue("videos", v -> (v.get("title").getAsString() + " " + v.get("artist").getAsString()).toLowerCase().contains("o")));
        // Passes only when the list is exactly the first 20 newest matches for o in title plus
        // artist, so no row from u's second page may remain.
        waitUntil(() -> videoIds(kpop).equals(found.subList(0, 20)));
        // The next page for o must then add rows 20 to 39 in the same order.
        nextPage(kpop);
        waitUntil(() -> rows(kpop) >= 40);
        assertEquals(found.subList(0, 40), videoIds(kpop));
    }

    @Test
    public void specialCharactersAreRefusedAndNothingFoundSaysSo() {
        open(new android.content.Intent(app(), SearchVideoActivity.class));
        VideoListFragment2 kpop = (VideoListFragment2) page(0);
        // The pipe character must raise the special_character_not_allowed dialog.
        submit(kpop, "a|b");
        assertEquals(app().getString(R.string.special_character_not_allowed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A query matching nothing must put the empty_video text into error_text.
        submit(kpop, "nothing like this");
        TextView empty = kpop.getView().findViewById(R.id.error_text);
        waitUntil(() -> app().getString(R.string.empty_video).contentEquals(empty.getText()));
    }

    @Test
    public void settingsChangeTheOperatorAndTheKinds() {
        open(new android.content.Intent(app(), SearchVideoActivity.class));
        // The dialog's positive button saves OR in place of AND, with chk_all and then chk_karaoke
        // clicked.
        SearchSettingsDialog settings = SearchSettingsDialog.newInstance(false);
        settings.show(screen.getSupportFragmentManager(), "svsdf");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) settings.getDialog();
        dialog.findViewById(R.id.radio_or).performClick();
        dialog.findViewById(R.id.chk_all).performClick();
        dialog.findViewById(R.id.chk_karaoke).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        VideoListFragment2 kpop = (VideoListFragment2) page(0);
        submit(kpop, "starfall tidal");
        waitUntil(() -> rows(kpop) > 0);
        // Under those settings, only vt 9 videos whose title holds Starfall or Tidal may appear,
        // newest first.
        assertEquals(newestFirst(catalogue("videos", v -> v.get("vt").getAsInt() == 9
                && (v.get("title").getAsString().contains("Starfall") || v.get("title").getAsString().contains("Tidal")))), videoIds(kpop));
    }

    @Test
    public void channelSearchFromOtherScreensListsTheChannel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startWithQuery is called on MainActivity, and the intent it starts is opened as the
        // search screen.
        SearchVideoActivity.startWithQuery(main, "Moonlit", "UCmoonlitofficial");
        open(shadowOf(main).getNextStartedActivity());
        VideoListFragment2 kpop = (VideoListFragment2) page(0);
        waitUntil(() -> rows(kpop) > 0);
        // The first tab must list that channel's videos newest first without any submit.
        assertEquals(newestFirst(catalogue("videos", v -> v.get("channel").getAsString().equals("UCmoonlitofficial"))), videoIds(kpop));
    }
}
