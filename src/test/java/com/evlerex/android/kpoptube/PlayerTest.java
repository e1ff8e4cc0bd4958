/*
 * Drives the single-video player, the playlist player and the floating window player under
 * Robolectric, feeding each one catalogue videos and playing the embedded page's part through its
 * WebView. The helpers work as a chain. video turns a catalogue JSON entry into a VideoItem. web
 * finds the WebView inside the YouTubePlayerView. playing reads which video id the last loaded
 * page asks for. embeddedPlayer replays one intercepted info request followed by Bridge callbacks.
 * The tests then press the players' buttons and check started intents, stored playlists, evaluated
 * JavaScript and view visibility.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.catalogue;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.kpoptube.model.VideoItem;
import com.evlerex.android.kpoptube.window.YouTubeWindow;
import com.evlerex.android.youtubeplayer.player.YouTubePlayerView;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import overlay.window.core.ActivityStarter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The single-video player, the playlist player and the floating player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Runs before every test: serve() first, then PlaylistType.saveAll with true, so each test
     * starts its players after both calls.
     */
    @Before
    public void setUp() {
        serve();
        PlaylistType.saveAll(app(), true);
    }

    /**
     * Builds the record form that parseVideoItem reads from a catalogue entry. Artist fills both
     * vn and cn, id goes to vi, title to vtt, channel to ci, vt is copied as is, and no is always
     * "1".
     */
    static VideoItem video(JsonObject v) {
        try {
            JSONObject record = new JSONObject();
            record.put("no", "1");
            record.put("vn", v.get("artist").getAsString());
            record.put("vi", v.get("id").getAsString());
            record.put("vtt", v.get("title").getAsString());
            record.put("vt", v.get("vt").getAsString());
            record.put("cn", v.get("artist").getAsString());
            record.put("ci", v.get("channel").getAsString());
            return KpopTubeHelper.parseVideoItem(record);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes child 0 of the view found by R.id.youtube_player_view as the WebView; the cast fails
     * if that view's first child is anything else.
     */
    private static WebView web(android.app.Activity player) {
        return (WebView) ((YouTubePlayerView) player.findViewById(R.id.youtube_player_view)).getChildAt(0);
    }

    /** The video the page was asked to play. */
    private static String playing(WebView web) {
        // Uses the last loadDataWithBaseURL call only, and first requires its base URL to be the
        // site URL plus a trailing slash.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(KPOPTubeConfiguration.KT.Endpoints.siteUrl + "/", page.baseUrl);
        // The (?s) flag lets the dots cross line breaks, and the greedy leading .* makes the last
        // videoId: '...' in the page win. For data holding videoId: 'abc' the result is abc; with
        // no match replaceAll returns the whole page unchanged, so a comparison fails loudly.
        return page.data.replaceAll("(?s).*videoId: '([^']*)'.*", "$1");
    }

    /** What the embedded player does: ask for the video's info, then report its state. */
    private static void embeddedPlayer(WebView web, String videoId, int state) {
        // The request URL the page would send for this id; it is handed straight to the client's
        // shouldInterceptRequest, and whatever that returns is ignored here.
        final Uri url = Uri.parse(KPOPTubeConfiguration.KT.Endpoints.siteUrl + "/get_video_info?video_id=" + videoId + "&cver=20261201");
        // Only getUrl carries data; the other members describe a plain GET subframe request
        // without headers, redirect or gesture.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The bridge registered as Bridge hears the video id before the state, then idling runs
        // whatever those callbacks posted to the main thread.
        YouTubePlayerView.Bridge bridge = (YouTubePlayerView.Bridge) shadowOf(web).getJavascriptInterface("Bridge");
        bridge.onVideoId(videoId);
        bridge.onStateChange(state);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void singlePlayerPlaysShowsInfoAndActsOnTheVideo() {
        // First catalogue video with exactly two captions, so the info shown later has something
        // for each caption-related view.
        JsonObject v = catalogue("videos", x -> x.getAsJsonArray("captions").size() == 2).get(0);
        VideoItem item = video(v);
        // avd carries the item, atp the music string resource and astp 0.
        Intent intent = new Intent(app(), SinglePlayerActivity.class).putExtra("avd", item).putExtra("atp", R.string.music).putExtra("astp", 0);
        SinglePlayerActivity player = Robolectric.buildActivity(SinglePlayerActivity.class, intent).setup().get();
        WebView web = web(player);
        // The page loaded during setup must already ask for this video.
        assertEquals(item.getVideoId(), playing(web));
        ((YouTubePlayerView.Bridge) shadowOf(web).getJavascriptInterface("Bridge")).onStateChange(3);
        ShadowLooper.idleMainLooper();
        // The state 3 report just sent, without any info request, must leave the progress view
        // visible; the full embeddedPlayer call with state 1 below must hide it.
        assertEquals(View.VISIBLE, player.findViewById(R.id.progress).getVisibility());

        embeddedPlayer(web, item.getVideoId(), 1);
        assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());
        TextView views = player.findViewById(R.id.video_view_count_tv);
        // Expected short view count: at least one million is divided by 1e6 and marked M, anything
        // less by 1e3 and marked K, with one decimal. 1,234,567 gives 1.2M, and 45,600 gives
        // 45.6K.
        String shortViews = new java.text.DecimalFormat("0.0").format(v.get("views").getAsInt() / (v.get("views").getAsInt() >= 1000000 ? 1e6 : 1e3))
                + (v.get("views").getAsInt() >= 1000000 ? "M" : "K");
        // Polled rather than read at once, since the count may be set after embeddedPlayer
        // returns.
        waitUntil(() -> views.getText().toString().equals(app().getString(R.string.videoinfo_view_count, shortViews)));
        assertEquals(v.get("likes").getAsString(), ((TextView) player.findViewById(R.id.video_like_count_tv)).getText().toString());

        RecyclerView list = player.findViewById(R.id.recycler_view);
        // More than one row is needed so that tapping position 1 has a row to hit.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        TestSupport.tap(list, 1, 0);
        // Tapping row 1 must load a different video into the same page.
        assertFalse(item.getVideoId().equals(playing(web)));

        // Two clicks must add and then remove the video. FAVORITE is reloaded after each click, so
        // the counts check what was stored, not just memory.
        player.findViewById(R.id.favorite_bt).performClick();
        PlaylistType.FAVORITE.load(app());
        assertEquals(1, PlaylistType.FAVORITE.count());
        player.findViewById(R.id.favorite_bt).performClick();
        PlaylistType.FAVORITE.load(app());
        assertEquals(0, PlaylistType.FAVORITE.count());

        // One click puts single repeat at ONCE. A state 0 report for the current id, after 300 ms
        // of looper time, must make the page run player.playVideo() again.
        player.findViewById(R.id.repeat_bt).performClick();
        assertEquals(RepeatMode.ONCE, RepeatMode.getRepeatSingle(app()));
        embeddedPlayer(web, playing(web), 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("player.playVideo()", shadowOf(web).getLastEvaluatedJavascript());

        // Full screen stretches the player view to MATCH_PARENT height.
        player.findViewById(R.id.fullscreen_bt).performClick();
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, player.findViewById(R.id.youtube_player_view).getLayoutParams().height);
        // Each getNextStartedActivity call takes one intent off the queue, so clicks and checks
        // must stay interleaved in this order.
        player.findViewById(R.id.channel_guide_bt).performClick();
        assertEquals(ChannelTopicActivity(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        player.findViewById(R.id.youtube_bt).performClick();
        // The youtube button's intent must carry the id now playing, which after the row tap is no
        // longer the first item's.
        assertTrue(shadowOf(player).getNextStartedActivity().getDataString().contains(playing(web)));
    }

    /**
     * The fully qualified name from the info.channel package, compared against the started
     * component's class name.
     */
    private static String ChannelTopicActivity() {
        return com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity.class.getName();
    }

    @Test
    public void captionsSwitchTheTrack() {
        JsonObject v = catalogue("videos", x -> x.getAsJsonArray("captions").size() == 2).get(0);
        Intent intent = new Intent(app(), SinglePlayerActivity.class).putExtra("avd", video(v)).putExtra("atp", R.string.trending);
        SinglePlayerActivity player = Robolectric.buildActivity(SinglePlayerActivity.class, intent).setup().get();
        embeddedPlayer(web(player), v.get("id").getAsString(), 1);
        // The caption button is polled until enabled before being clicked, since it is not usable
        // straight after setup.
        waitUntil(() -> player.findViewById(R.id.closed_caption_bt).isEnabled());
        player.findViewById(R.id.closed_caption_bt).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the dialog's second row. The positive button confirms it, and the last
        // evaluated script must be setCaption('en').
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("setCaption('en')", shadowOf(web(player)).getLastEvaluatedJavascript());
    }

    @Test
    public void playlistPlayerWrapsRepeatsAndKeepsTheListRight() {
        // Three Blue Comet videos are added to FAVORITE in catalogue order and saved, so index 2
        // is the last entry.
        List<JsonObject> videos = catalogue("videos", x -> x.get("artist").getAsString().equals("Blue Comet")).subList(0, 3);
        for (JsonObject v : videos) PlaylistType.FAVORITE.toggleVideo(video(v));
        PlaylistType.FAVORITE.saveToDisk(app());
        // aidx 2, together with that same video under avd, starts the player on the last entry.
        Intent intent = new Intent(app(), PlaylistPlayerActivity.class).putExtra("atp", R.string.favorites)
                .putExtra("aidx", 2).putExtra("avd", video(videos.get(2)));
        PlaylistPlayerActivity player = Robolectric.buildActivity(PlaylistPlayerActivity.class, intent).setup().get();
        WebView web = web(player);
        // 300 ms of looper time lets the first page load before its id is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(videos.get(2).get("id").getAsString(), playing(web));

        embeddedPlayer(web, playing(web), 1);
        // Once info for the playing video has arrived, the stored FAVORITE entry at index 2 must
        // hold its title, the channel title Blue Comet Official and an avatar URL ending in the
        // channel's avatar path.
        waitUntil(() -> ((TextView) player.findViewById(R.id.video_like_count_tv)).getText().toString().equals(videos.get(2).get("likes").getAsString()));
        PlaylistType.FAVORITE.load(app());
        VideoItem stored = PlaylistType.FAVORITE.getVideos().get(2).getVideo();
        assertEquals(videos.get(2).get("title").getAsString(), stored.getTitle());
        assertEquals("Blue Comet Official", stored.getChannelTitle());
        assertTrue(stored.getChannelAvatarUrl().endsWith("/avatar/UCbluecometofficial.png"));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = player.findViewById(R.id.swipe_refresh);
        // onRefresh is called directly with the spinner already on. The wait passes only after the
        // refresh turns it off.
        pull.setRefreshing(true);
        player.onRefresh();
        waitUntil(() -> !pull.isRefreshing());

        // From index 2 of three, skip next wraps to index 0; skip previous from 0 wraps back to 2.
        player.findViewById(R.id.skip_next_bt).performClick();
        assertEquals(videos.get(0).get("id").getAsString(), playing(web));
        player.findViewById(R.id.skip_previous_bt).performClick();
        assertEquals(videos.get(2).get("id").getAsString(), playing(web));

        // Two clicks must leave playlist repeat at ALL. A state 0 report on the last video then
        // starts video 0, so the list plays again from its start.
        player.findViewById(R.id.repeat_bt).performClick();
        player.findViewById(R.id.repeat_bt).performClick();
        assertEquals(RepeatMode.ALL, RepeatMode.getRepeatPlaylist(app()));
        embeddedPlayer(web, playing(web), 0);
        assertEquals(videos.get(0).get("id").getAsString(), playing(web));
    }

    /** How far the row stands below the top of the screen's scroll view, once laid out. */
    private static int belowTop(android.app.Activity player, int row) {
        // Waits until every adapter item has a child, the row exists and no layout is pending,
        // otherwise positions could be read before layout settles.
        RecyclerView list = player.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() > row && list.getChildCount() == list.getAdapter().getItemCount() && !list.isLayoutRequested());
        int[] at = new int[2];
        int[] top = new int[2];
        list.getChildAt(row).getLocationInWindow(at);
        player.findViewById(R.id.nestedScrollView).getLocationInWindow(top);
        // Window y of the row minus window y of the nested scroll view, so 0 means the row's top
        // sits at the scroll view's top. A row at 840 under a view at 240 gives 600.
        return at[1] - top[1];
    }

    @Test
    public void theCurrentButtonBringsThePlayingRowUpAndOnlyThePlaylistOverlayStepsThroughTheList() {
        // All Moonlit videos. The single player must show each as a row, and row 0 starts below
        // the top until fab_current brings it to 0.
        List<JsonObject> videos = catalogue("videos", x -> x.get("artist").getAsString().equals("Moonlit"));
        SinglePlayerActivity single = Robolectric.buildActivity(SinglePlayerActivity.class,
                new Intent(app(), SinglePlayerActivity.class).putExtra("avd", video(videos.get(0)))).setup().get();
        waitUntil(() -> ((RecyclerView) single.findViewById(R.id.recycler_view)).getChildCount() == videos.size());
        assertTrue(belowTop(single, 0) > 0);
        single.findViewById(R.id.fab_current).performClick();
        assertEquals(0, belowTop(single, 0));
        // The single player hides both the skip-next container and the menu button.
        assertEquals(View.GONE, single.findViewById(R.id.skip_next_button_container).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.menu_button).getVisibility());

        for (JsonObject v : videos) PlaylistType.FAVORITE.toggleVideo(video(v));
        PlaylistType.FAVORITE.saveToDisk(app());
        // The same videos in FAVORITE, opened at aidx 1: row 1 is brought to the top, and the
        // skip-previous container is visible.
        PlaylistPlayerActivity player = Robolectric.buildActivity(PlaylistPlayerActivity.class, new Intent(app(), PlaylistPlayerActivity.class)
                .putExtra("atp", R.string.favorites).putExtra("aidx", 1).putExtra("avd", video(videos.get(1)))).setup().get();
        assertTrue(belowTop(player, 1) > 0);
        player.findViewById(R.id.fab_current).performClick();
        assertEquals(0, belowTop(player, 1));
        assertEquals(View.VISIBLE, player.findViewById(R.id.skip_previous_button_container).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.menu_button).getVisibility());
        // The playlist player's skip buttons step from index 1 to 2 and back to 1, so at least
        // three Moonlit videos are needed.
        player.findViewById(R.id.skip_next_button).performClick();
        assertEquals(videos.get(2).get("id").getAsString(), playing(web(player)));
        player.findViewById(R.id.skip_previous_button).performClick();
        assertEquals(videos.get(1).get("id").getAsString(), playing(web(player)));
    }

    @Test
    public void aPlayerWithoutAVideoCloses() {
        // Neither intent has avd; after create alone, both players must already be finishing.
        SinglePlayerActivity single = Robolectric.buildActivity(SinglePlayerActivity.class, new Intent(app(), SinglePlayerActivity.class)).create().get();
        assertTrue(single.isFinishing());
        PlaylistPlayerActivity list = Robolectric.buildActivity(PlaylistPlayerActivity.class, new Intent(app(), PlaylistPlayerActivity.class)).create().get();
        assertTrue(list.isFinishing());
    }

    @Test
    public void floatingWindowPlaysTheListWithItsNotification() {
        // Two Moonlit videos go into FLOATING, and the bundle repeats the player intents' keys at
        // index 1.
        List<JsonObject> videos = catalogue("videos", x -> x.get("artist").getAsString().equals("Moonlit")).subList(0, 2);
        for (JsonObject v : videos) PlaylistType.FLOATING.toggleVideo(video(v));
        Bundle bundle = new Bundle();
        bundle.putInt("atp", R.string.floating);
        bundle.putInt("aidx", 1);
        bundle.putParcelable("avd", video(videos.get(1)));
        // Window id 0 and the bundle travel as ActivityStarter extras.
        Intent start = new Intent(app(), YouTubeWindow.class).putExtra(ActivityStarter.EXTRA_ID, 0).putExtra(ActivityStarter.EXTRA_DATA, bundle);
        // create then startCommand with flags 0 and start id 1 must show the window and post a
        // notification titled with the playing video.
        ServiceController<YouTubeWindow> window = Robolectric.buildService(YouTubeWindow.class, start).create().startCommand(0, 1);
        assertTrue(YouTubeWindow.isShowing(app()));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(window.get().getNotificationId());
        assertNotNull(shown);
        assertEquals(videos.get(1).get("title").getAsString(), shadowOf(shown).getContentTitle().toString());

        // The player view is the first view the shadow window manager holds.
        YouTubePlayerView view = (YouTubePlayerView) ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        // At index 1 of two, skip-next stays hidden, and a state 0 report moves play to index 0.
        assertEquals(View.GONE, view.findViewById(R.id.skip_next_button_container).getVisibility());
        embeddedPlayer(((WebView) view.getChildAt(0)), videos.get(1).get("id").getAsString(), 0);
        assertEquals(videos.get(0).get("id").getAsString(), playing(((WebView) view.getChildAt(0))));

        // closeAllWindows must ask to stop the YouTubeWindow service, and after destroy isShowing
        // must report false.
        YouTubeWindow.closeAllWindows(app());
        assertEquals(YouTubeWindow.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        window.destroy();
        assertFalse(YouTubeWindow.isShowing(app()));
    }
}
