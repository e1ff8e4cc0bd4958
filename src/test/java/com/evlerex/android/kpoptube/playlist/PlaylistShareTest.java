package com.evlerex.android.kpoptube.playlist;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.catalogue;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.show;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.KpopTubeHelper;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.TestSupport;
import com.evlerex.android.kpoptube.model.PlaylistItem;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaylistShareTest {

    @Before
    public void setUp() {
        serve();
    }

    private static List<PlaylistItem> playlists(PlaylistFragment fragment) {
        List<PlaylistItem> found = new ArrayList<>();
        PlaylistFragment.PlaylistAdapter adapter = (PlaylistFragment.PlaylistAdapter) TestSupport.list(fragment).getAdapter();
        for (int i = 0; i < rows(fragment); i++) found.add(adapter.getPlaylist(i));
        return found;
    }

    private static VideoItem video(JsonObject v) throws Exception {
        JSONObject record = new JSONObject();
        record.put("vi", v.get("id").getAsString());
        record.put("vtt", v.get("title").getAsString());
        return KpopTubeHelper.parseVideoItem(record);
    }

    @Test
    public void uploadedListsAreListedEditedAndRead() throws Exception {
        PlaylistFragment fragment = show(PlaylistFragment.newInstance(R.id.action_bottombar_playlistshare_all, 0));
        waitUntil(() -> rows(fragment) > 0);
        assertEquals(catalogue("playlists", p -> true).size(), rows(fragment));

        List<VideoItem> videos = new ArrayList<>();
        for (JsonObject v : catalogue("videos", v -> v.get("artist").getAsString().equals("Moonlit"))) videos.add(video(v));
        File file = new File(app().getFilesDir(), "mine.kpl");
        assertTrue(PlaylistType.exportToFile(videos, file));
        AtomicReference<Boolean> uploaded = new AtomicReference<>();
        PlaylistApi.uploadPlaylistFile(app(), file.getPath(), "Moonlit mix", KPOPTubeConfiguration.KT.Endpoints.playlistUploadUrl, "fan@123",
                "All of Moonlit", "mine.kpl", videos.get(0).getThumbnailUrl(), (code, ok, message) -> uploaded.set(ok), 1234);
        waitUntil(() -> uploaded.get() != null);
        assertTrue(uploaded.get());

        fragment.applyFilter(R.id.action_bottombar_playlistshare_my, "", "fan@123", "");
        waitUntil(() -> rows(fragment) == 1);
        PlaylistItem mine = playlists(fragment).get(0);
        assertEquals("Moonlit mix", mine.getTitle());
        assertEquals("fan", mine.getOwner());
        assertEquals(videos.size(), mine.getSongCount());

        AtomicReference<String> edited = new AtomicReference<>();
        PlaylistApi.submitPlaylistRequest(app(), 0, mine.getName(), "Moonlit forever", "", "", "",
                (position, title, description, code, ok, message) -> edited.set(ok ? title : message), 1235);
        waitUntil(() -> edited.get() != null);
        assertEquals("Moonlit forever", edited.get());

        PlaylistShareListFragment viewer = show(PlaylistShareListFragment.newInstance(mine));
        waitUntil(() -> rows(viewer) > 0);
        List<VideoItem> read = ((PlaylistShareListFragment.VideoListAdapter) TestSupport.list(viewer).getAdapter()).getVideos();
        assertEquals(videos.size(), read.size());
        assertEquals(videos.get(1).getVideoId(), read.get(1).getVideoId());
        assertEquals(videos.get(1).getTitle(), read.get(1).getTitle());
    }
}
