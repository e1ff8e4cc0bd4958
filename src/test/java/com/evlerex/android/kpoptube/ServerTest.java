/*
 * Checks each kind of server answer through the app's own fragments and loaders: section lists,
 * charts, genre tabs, video info, search on the app's server and on the video site, and the notice
 * feed. Each expectation is built from catalogue(), sorted the way the test requires. It is then
 * compared with the ids the fragment's adapter holds once waitUntil passes.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.catalogue;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.show;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.download.UpdateManager;
import com.evlerex.android.kpoptube.info.video.VideoInfo;
import com.evlerex.android.kpoptube.search.SearchItem;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Each family of the stand-in server's answers, requested and read by the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Before
    public void setUp() {
        serve();
    }

    private static List<String> ids(List<JsonObject> videos) {
        return videos.stream().map(v -> v.get("id").getAsString()).collect(Collectors.toList());
    }

    /**
     * Ids in the order the ChartFragment adapter holds its items.
     */
    private static List<String> ids(ChartFragment fragment) {
        List<String> ids = new ArrayList<>();
        for (VideoItem item : ((ChartFragment.VideoAdapter) TestSupport.list(fragment).getAdapter()).getItems()) ids.add(item.getVideoId());
        return ids;
    }

    @Test
    public void sectionListsArePagedByTheLargestNumberSeen() {
        // vt 3 videos, newest first. The first load must hold the newest 20.
        List<JsonObject> expected = catalogue("videos", v -> v.get("vt").getAsInt() == 3);
        expected.sort(Comparator.comparing((JsonObject v) -> v.get("date").getAsString()).reversed());
        ChartFragment fragment = show(ChartFragment.newInstance(R.string.tv_shows, R.string.latest));
        waitUntil(() -> rows(fragment) > 0);
        assertEquals(ids(expected.subList(0, 20)), ids(fragment));
        // Scrolling far past the end triggers further loads; the adapter must end up with the
        // whole expected list.
        TestSupport.list(fragment).scrollBy(0, 100000);
        waitUntil(() -> rows(fragment) > 20);
        assertEquals(ids(expected), ids(fragment));
    }

    @Test
    public void chartsAreWholeListsAndBrandNewMusicTabsKeepToTheirGenre() {
        // The hotlist must be the entire catalogue ordered by views, highest first.
        List<JsonObject> expected = catalogue("videos", v -> true);
        expected.sort(Comparator.comparing((JsonObject v) -> v.get("views").getAsInt()).reversed());
        ChartFragment hotlist = show(ChartFragment.newInstance(R.string.trending, R.string.trending_hotlist));
        waitUntil(() -> rows(hotlist) > 0);
        assertEquals(ids(expected), ids(hotlist));

        // The dance tab holds only vt 1 videos of genre 3, newest first.
        List<JsonObject> dance = catalogue("videos", v -> v.get("vt").getAsInt() == 1 && v.get("genre").getAsInt() == 3);
        dance.sort(Comparator.comparing((JsonObject v) -> v.get("date").getAsString()).reversed());
        ChartFragment fragment = show(ChartFragment.newInstance(R.string.brand_new_music, R.string.dance));
        waitUntil(() -> rows(fragment) > 0);
        assertEquals(ids(dance), ids(fragment));
    }

    @Test
    public void videoInfoHoldsCountsCaptionsAndRelatedVideos() {
        JsonObject video = catalogue("videos", v -> v.getAsJsonArray("captions").size() == 2).get(0);
        AtomicReference<VideoInfo> loaded = new AtomicReference<>();
        // loaded::set receives the result, which may arrive later, so the test waits for it.
        VideoInfo.fetchVideoInfo(TestSupport.app(), video.get("id").getAsString(), "20261201", loaded::set, true);
        waitUntil(() -> loaded.get() != null);
        VideoInfo info = loaded.get();
        // The view count is grouped by String.format %,d in the default locale; 1234567 becomes
        // 1,234,567 under English grouping.
        assertEquals(String.format("%,d", video.get("views").getAsInt()), info.getViewCount());
        assertEquals(video.get("date").getAsString(), info.getPublishDate());
        assertTrue(info.hasCaptions());
        // Related items are the artist's other videos, one fewer than the artist's catalogue
        // total.
        assertEquals(catalogue("videos", v -> v.get("artist").equals(video.get("artist"))).size() - 1, info.getRelatedItems().size());
        assertNotNull(info.getRelatedItems().get(0).getVideoId());
    }

    @Test
    public void appSearchMatchesEveryWordInTitleOrArtist() {
        List<JsonObject> expected = catalogue("videos", v -> v.get("title").getAsString().contains("Moonlit - Glass Heart"));
        expected.sort(Comparator.comparing((JsonObject v) -> v.get("date").getAsString()).reversed());
        // The lowercase words under AND must match titles holding Moonlit - Glass Heart, newest
        // first.
        VideoListFragment2 fragment = show(VideoListFragment2.newInstance(R.string.search, R.string.search_kpoptube,
                SearchItem.createVideoSearch(TestSupport.app(), "moonlit glass heart", "AND", "", "")));
        waitUntil(() -> rows(fragment) > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < rows(fragment); i++) found.add(((VideoListFragment2.VideoAdapter) TestSupport.list(fragment).getAdapter()).getItem(i).getVideoId());
        assertEquals(ids(expected), found);
    }

    @Test
    public void videoSiteSearchIsPagedFromPageOne() {
        List<JsonObject> expected = catalogue("videos", v -> v.get("title").getAsString().toLowerCase().contains("stage"));
        SearchVideoListFragment fragment = show(SearchVideoListFragment.newInstance(R.string.search, R.string.search_youtube,
                SearchItem.createVideoSearchWithFilter(TestSupport.app(), "stage", "", "", "", false)));
        waitUntil(() -> rows(fragment) > 0);
        // Site search returns 20 rows first.
        assertEquals(20, rows(fragment));
        TestSupport.list(fragment).scrollBy(0, 100000);
        waitUntil(() -> rows(fragment) > 20);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < rows(fragment); i++) found.add(((SearchVideoListFragment.VideoAdapter) TestSupport.list(fragment).getAdapter()).getItem(i).getVideoId());
        // After scrolling, the rows must equal every stage title in catalogue order, with no
        // re-sort.
        assertEquals(ids(expected), found);
    }

    @Test
    public void noticesComeFromTheFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateManager manager = UpdateManager.getInstance();
        // Version 0 and the notice URL from the loaded configuration; checkForUpdate must return
        // true, and a dialog titled KPOP Tube 1.1 must appear.
        manager.configure(0, "KPOP Tube", null, null, AppConfiguration.Url.instance.notice);
        assertTrue(manager.checkForUpdate(activity, false));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("KPOP Tube 1.1", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
