/*
 * Checks the artist screens against the catalogue file: the rank list, the hangul-descending sort,
 * search, and opening a channel through the topic entry or the channels dialog. Each test builds
 * the expected order or values with TestSupport.catalogue and shows the fragment. It then polls
 * with waitUntil, because rows arrive asynchronously. Artists are read back from the list's
 * adapter and compared by name.
 */
package com.evlerex.android.kpoptube.artist;

import static com.evlerex.android.kpoptube.TestSupport.catalogue;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.show;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.TestSupport;
import com.evlerex.android.kpoptube.model.Artist;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ArtistTest {

    @Before
    public void setUp() {
        serve();
    }

    /**
     * Reads the artists back from the adapter, one per row the adapter currently reports, in
     * display order.
     */
    private static List<Artist> artists(ArtistSearchFragment fragment) {
        List<Artist> found = new ArrayList<>();
        ArtistSearchFragment.ArtistAdapter adapter = (ArtistSearchFragment.ArtistAdapter) TestSupport.list(fragment).getAdapter();
        for (int i = 0; i < rows(fragment); i++) found.add(adapter.getItem(i));
        return found;
    }

    @Test
    public void rankListsTheArtistsWithTheirImages() throws Exception {
        List<JsonObject> expected = catalogue("artists", a -> true);
        // The expected order is ascending numeric rank: ranks 3, 1, 2 become 1, 2, 3.
        expected.sort(Comparator.comparingInt(a -> a.get("rank").getAsInt()));
        ArtistSearchFragment fragment = show(ArtistSearchFragment.newInstance(R.id.action_bottombar_artist_rank, 0));
        // The list fills asynchronously, so the assertions wait until the first rows exist.
        waitUntil(() -> rows(fragment) > 0);
        List<Artist> found = artists(fragment);
        assertEquals(expected.stream().map(a -> a.get("name").getAsString()).collect(Collectors.toList()),
                found.stream().map(Artist::getName).collect(Collectors.toList()));
        // Requests the first artist's image URL directly and requires a 200 answer with a PNG
        // content type, so the URL the list holds really resolves.
        HttpURLConnection image = (HttpURLConnection) new URL(found.get(0).getImageUrl()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/png", image.getContentType());
    }

    @Test
    public void theArtistPageSortsSearchesAndOpensChannels() {
        // The page hosts the artist list as a child fragment in its own main_frame, which is where
        // the next line finds it.
        ArtistFragment page = show(ArtistFragment.newInstance(R.string.trending));
        ArtistSearchFragment list = (ArtistSearchFragment) page.getChildFragmentManager().findFragmentById(R.id.main_frame);
        waitUntil(() -> rows(list) > 0);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) page.getView().findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.action_bottombar_artist_hangul_descending);
        // This is the expected order after the hangul-descending tab is selected: artists by their
        // kname field, reversed, so the largest string by Java's code-unit comparison comes first.
        List<JsonObject> expected = catalogue("artists", a -> true);
        expected.sort(Comparator.comparing((JsonObject a) -> a.get("kname").getAsString()).reversed());
        List<String> names = expected.stream().map(a -> a.get("name").getAsString()).collect(Collectors.toList());
        // The rank order may start with the same artist, so the wait is for the whole new order.
        waitUntil(() -> names.equals(artists(list).stream().map(Artist::getName).collect(Collectors.toList())));

        // Once the whole order matches, the first row and expected.get(0) are the same artist, so
        // its fields can be compared with its catalogue entry.
        Artist first = artists(list).get(0);
        JsonObject source = expected.get(0);
        // A menu item with group 0 and id R.string.topic. Passing it to onMenuItemClick takes the
        // topic path without opening a real popup.
        android.view.MenuItem topic = new androidx.appcompat.widget.PopupMenu(list.getContext(), list.getView()).getMenu()
                .add(0, R.string.topic, 0, R.string.topic);
        list.onMenuItemClick(topic);
        // The topic action starts an activity, and its "aci" extra is expected to carry the first
        // artist's catalogue topic.
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(source.get("topic").getAsString(), opened.getStringExtra("aci"));
        // The full name joins group and name with " - ", and the Instagram URL puts the site
        // prefix before the catalogue handle.
        assertEquals(source.get("group").getAsString() + " - " + source.get("name").getAsString(), first.getFullName());
        assertEquals("https://www.instagram.com/" + source.get("instagram").getAsString(), first.getInstagramUrl());
        assertEquals(source.get("official").getAsString(), first.getChannels().get(0).getId());
    }

    @Test
    public void searchFindsArtistsAndTheChannelsDialogOpensOne() {
        ArtistSearchFragment list = show(ArtistSearchFragment.newInstance(R.id.action_bottombar_artist_rank, 0));
        waitUntil(() -> rows(list) > 0);
        list.setSaveEnabled(true);
        // Inflating the fragment's options menu into a popup's menu provides a search action view
        // without a toolbar.
        android.view.Menu menu = new androidx.appcompat.widget.PopupMenu(list.getContext(), list.getView()).getMenu();
        list.onCreateOptionsMenu(menu, list.getActivity().getMenuInflater());
        ((androidx.appcompat.widget.SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("comet", true);
        // Submitting "comet" must narrow the list to exactly one row, Blue Comet.
        waitUntil(() -> rows(list) == 1 && artists(list).get(0).getName().equals("Blue Comet"));

        ArtistChannelDialog channels = ArtistChannelDialog.newInstance(artists(list).get(0));
        channels.show(list.getFragmentManager(), "artdf");
        // Showing the dialog is a fragment transaction, so the looper is idled first. The wait
        // then covers the dialog's own list loading asynchronously.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        waitUntil(() -> channels.getDialog() != null && ((androidx.recyclerview.widget.RecyclerView)
                channels.getDialog().findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        android.view.MenuItem topic = new androidx.appcompat.widget.PopupMenu(list.getContext(), list.getView()).getMenu()
                .add(0, R.string.topic, 0, R.string.topic);
        // The dialog handles the same topic entry itself. The started activity's "aci" and "act"
        // extras are checked against fixed values for Blue Comet's channel.
        channels.onMenuItemClick(topic);
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals("UCbluecometofficial", opened.getStringExtra("aci"));
        assertEquals("Blue Comet Official", opened.getStringExtra("act"));
    }
}
