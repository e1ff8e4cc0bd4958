/*
 * Checks that the video lists and the favorite channels keep their contents, order and edits
 * across a save to disk, a wipe of memory and a reload. Each test changes shared stores reached
 * through constants, writes them out, and clears the in-memory copy. It then reloads and compares.
 * Clearing before loading is what shows that the data came from the file.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerex.android.kpoptube.model.ChannelItem;
import com.evlerex.android.kpoptube.model.FavoriteItem;
import com.evlerex.android.kpoptube.model.PlaylistEntry;
import com.evlerex.android.kpoptube.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The favorites and playlist lists and the favorite channels persist through their files. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Runs before every test and must report success. The tests then expect each store to start
     * without the videos they add, since every first toggle is asserted to return true.
     */
    @Before
    public void setUp() {
        assertTrue(PlaylistType.saveAll(app(), true));
    }

    /**
     * Builds a video whose fields all come from n, so reloaded fields can be checked against n.
     * For example, n = 1 gives video id "vid1", title "Title 1", channel id "UCchannel1" and
     * channel title "Channel 1".
     */
    private static VideoItem video(int n) {
        return new VideoItem(Integer.toString(n), "Artist " + n, "vid" + n, "Title " + n, "2026-12-0" + n, "1", "2",
                "Artist " + n, "UCchannel" + n, "Channel " + n, "http://127.0.0.1/avatar" + n + ".png");
    }

    /**
     * Lists the stored entries' video ids in the store's current order, which is the form every
     * order check below compares.
     */
    private static List<String> ids(PlaylistType store) {
        List<String> ids = new ArrayList<>();
        for (PlaylistEntry entry : store.getVideos()) ids.add(entry.getVideoId());
        return ids;
    }

    @Test
    public void videoListsAddMoveAndRemoveThroughTheirFiles() {
        // Both stores go through the same steps in turn, within one test.
        for (PlaylistType store : new PlaylistType[]{PlaylistType.FAVORITE, PlaylistType.PLAYLIST}) {
            for (int i = 1; i <= 3; i++) assertTrue(store.toggleVideo(video(i)));
            // With vid1, vid2 and vid3 added in that order, moving index 0 to index 2 gives vid2,
            // vid3, vid1.
            store.moveVideo(0, 2);
            assertTrue(store.saveToDisk(app()));
            // Emptying memory before loading means the order asserted next can only have come from
            // the saved file.
            store.clearVideos();
            assertTrue(store.load(app()));
            assertEquals(List.of("vid2", "vid3", "vid1"), ids(store));
            // Index 2 now holds vid1, so its title and channel fields show that the whole video
            // survived the file, not just its id.
            VideoItem reloaded = store.getVideos().get(2).getVideo();
            assertEquals("Title 1", reloaded.getTitle());
            assertEquals("Channel 1", reloaded.getChannelTitle());
            assertEquals("UCchannel1", reloaded.getChannelId());

            // Toggling a video that is already in the list removes it and still returns true.
            // After the save and reload only vid2 and vid1 remain, in that order.
            assertTrue(store.toggleVideo(video(3)));
            store.saveToDisk(app());
            store.load(app());
            assertEquals(List.of("vid2", "vid1"), ids(store));
            assertFalse(store.containsVideo(video(3)));

            // Replaces the whole list with vid5 and vid6 and saves in one call. Toggling vid6 then
            // removes it, leaving vid5 alone.
            assertTrue(store.replaceVideosAndSave(app(), List.of(video(5), video(6))));
            assertTrue(store.containsVideo(video(6)));
            assertTrue(store.toggleVideo(video(6)));
            assertEquals(List.of("vid5"), ids(store));
        }
    }

    @Test
    public void aListHoldsAtMostThreeHundredVideos() {
        // Fills FAVORITE with 300 distinct videos, vid1000 to vid1299, and each add is accepted.
        for (int i = 0; i < 300; i++) assertTrue(PlaylistType.FAVORITE.toggleVideo(video(1000 + i)));
        // A 301st, new video is refused with false.
        assertFalse(PlaylistType.FAVORITE.toggleVideo(video(1)));
        // Removal is still allowed at the limit: toggling vid1000 takes it out and the count drops
        // to 299.
        assertTrue(PlaylistType.FAVORITE.toggleVideo(video(1000)));
        assertEquals(299, PlaylistType.FAVORITE.count());
    }

    @Test
    public void favoriteChannelsAddMoveAndRemoveThroughTheirFile() {
        FavoriteChannels favorites = FavoriteChannels.FAVORITE;
        for (int i = 1; i <= 3; i++) assertTrue(favorites.toggleFavorite(new FavoriteItem("UC" + i, "Channel " + i, "http://127.0.0.1/c" + i + ".png")));
        // Moving index 2 to index 0 turns Channel 1, 2, 3 into Channel 3, 1, 2.
        favorites.moveChannel(2, 0);
        assertTrue(favorites.persistFavorites(app()));
        // As with the videos, clearing memory first makes the reloaded order come from the file.
        favorites.clearChannels();
        assertTrue(favorites.loadFavorites(app()));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) titles.add(favorites.getChannels().get(i).build().getTitle());
        assertEquals(List.of("Channel 3", "Channel 1", "Channel 2"), titles);
        assertEquals(1, favorites.indexOfId("UC1"));
        // The three setters edit the entry at index 1 in place. indexOfId then finds the new id at
        // the same position, and the old id no longer matches.
        favorites.setChannelTitle(1, "Channel One");
        favorites.setChannelImage(1, "http://127.0.0.1/one.png");
        favorites.setChannelId(1, "UC01");
        ChannelItem renamed = favorites.getChannels().get(1).build();
        assertEquals("Channel One", renamed.getTitle());
        assertEquals("http://127.0.0.1/one.png", renamed.getThumbnailUrl());
        assertEquals(1, favorites.indexOfId("UC01"));
        assertFalse(favorites.containsId("UC1"));

        // Index 0 holds Channel 3 (UC3). Toggling a channel that is already a favorite removes it,
        // so the save and reload leave two.
        ChannelItem first = favorites.getChannels().get(0).build();
        assertTrue(favorites.isFavorite(first));
        assertTrue(favorites.toggleFavorite(first));
        favorites.persistFavorites(app());
        favorites.loadFavorites(app());
        assertFalse(favorites.containsId("UC3"));
        assertEquals(2, favorites.getChannels().size());
    }
}
