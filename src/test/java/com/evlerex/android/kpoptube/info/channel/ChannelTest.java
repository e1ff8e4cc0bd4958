/*
 * Calls the channel and feed loaders directly, with no views. Each loader reports through a
 * callback that the test stores in an AtomicReference, and waitUntil polls until it is set. The
 * second test feeds tokens from one answer into the next request, chaining pages the way paging
 * does.
 */
package com.evlerex.android.kpoptube.info.channel;

import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlerex.android.kpoptube.TestSupport;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.info.page.FeedPage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Before
    public void setUp() {
        serve();
    }

    @Test
    public void channelDocumentsHoldTheHeaderAndSections() {
        // Null means the callback has not run yet.
        AtomicReference<ChannelInfo> loaded = new AtomicReference<>();
        ChannelInfo.loadChannel(TestSupport.app(), "UCmoonlitofficial", (channel, more) -> loaded.set(channel));
        waitUntil(() -> loaded.get() != null);
        ChannelInfo channel = loaded.get();
        assertEquals("Moonlit Official", channel.getChannel().getTitle());
        assertEquals("UCmoonlitofficial", channel.getChannel().getValue());
        assertTrue(channel.getItems().size() >= 4);
    }


    @Test
    public void continuationAndFeedPagesFollowTheirTokens() {
        AtomicReference<ChannelInfo> loaded = new AtomicReference<>();
        ChannelInfo.loadChannel(TestSupport.app(), "UCmoonlitofficial", (channel, more) -> loaded.set(channel));
        waitUntil(() -> loaded.get() != null);
        ChannelInfo channel = loaded.get();
        // loadMore adds to the same ChannelInfo, so the count is taken first to measure the
        // growth.
        int sections = channel.getItems().size();
        AtomicReference<Boolean> continued = new AtomicReference<>();
        // The ajax URL is built from the channel's page and previous tokens. The callback's second
        // argument is stored, so any non-null value marks completion.
        ChannelInfo.loadMore(TestSupport.app(), InfoUtils.buildBrowseAjaxUrl(channel.getPageToken(), channel.getPrevPageToken()),
                channel, (info, more) -> continued.set(more));
        waitUntil(() -> continued.get() != null);
        // The continuation adds exactly one section and leaves the page token empty.
        assertEquals(sections + 1, channel.getItems().size());
        assertEquals("", channel.getPageToken());

        List<JsonObject> own = TestSupport.catalogue("videos", v -> v.get("channel").getAsString().equals("UCstarlightent"));
        AtomicReference<FeedPage> first = new AtomicReference<>();
        // The first page from the channel's videos URL holds 10 videos, starting with the
        // channel's first catalogue video.
        FeedPage.loadFeed(TestSupport.app(), InfoUtils.toYoutubeUrl("/channel/UCstarlightent/videos?view=0"),
                ChannelSource.ChannelLinkType.URL, "UCstarlightent", "Starlight Entertainment", (page, more) -> first.set(page));
        waitUntil(() -> first.get() != null);
        assertEquals(10, first.get().getItems().size());
        assertEquals(own.get(0).get("id").getAsString(), first.get().getItems().get(0).getVideoId());
        AtomicReference<FeedPage> second = new AtomicReference<>();
        // The next page uses the first page's tokens and holds up to 10 videos, starting at
        // catalogue video 10. With 20 catalogue videos that is 10, and with 14 it would be 4.
        FeedPage.loadFeedPage(TestSupport.app(), InfoUtils.buildBrowseAjaxUrl(first.get().getNextToken(), first.get().getPrevToken()),
                ChannelSource.ChannelLinkType.URL, "UCstarlightent", "Starlight Entertainment", (page, more) -> second.set(page));
        waitUntil(() -> second.get() != null);
        assertEquals(Math.min(10, own.size() - 10), second.get().getItems().size());
        assertEquals(own.get(10).get("id").getAsString(), second.get().getItems().get(0).getVideoId());
    }
}
