package com.evlerex.android.kpoptube.playlist;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.menuItem;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.show;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.evlerex.android.kpoptube.AccountDialogFragment;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.TestSupport;
import com.evlerex.android.kpoptube.VideoListFragment;
import com.evlerex.android.kpoptube.model.PlaylistItem;
import com.evlerex.android.kpoptube.model.VideoItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The sharing page: its filters and account, and a local playlist's upload. */
@RunWith(RobolectricTestRunner.class)
public class SharingPageTest {

    @Before
    public void setUp() {
        serve();
        PlaylistType.PLAYLIST.setFile("playlist.kpl", false);
        PlaylistType.saveAll(app(), true);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The account dialog that the page opened. */
    private static AlertDialog accountDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the account dialog and presses OK. */
    private static void signIn(AlertDialog account, String username, String password) {
        type(account, R.id.username_input, username);
        type(account, R.id.password_input, password);
        account.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void myFilterAsksForTheAccountAndTheUploadLandsThere() {
        for (int i = 1; i <= 2; i++) {
            PlaylistType.PLAYLIST.toggleVideo(new VideoItem("", "Moonlit", "v" + i, "Song " + i, "", "1", "2", "Moonlit", "UCmoonlitofficial", "Moonlit Official", ""));
        }
        PlaylistType.PLAYLIST.saveToDisk(app());
        VideoListFragment local = show(VideoListFragment.newInstance(R.string.playlists));
        local.onOptionsItemSelected(new androidx.appcompat.widget.PopupMenu(local.getContext(), local.getView()).getMenu().add(0, R.id.action_upload, 0, ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog account = accountDialog();
        signIn(account, "ab", "1");
        assertEquals(app().getString(R.string.empty_username_password_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(app().getString(R.string.empty_username_error),
                ((TextInputLayout) account.findViewById(R.id.username_container)).getError().toString());
        signIn(account, "fan", "12345");
        Dialog upload = ShadowDialog.getLatestDialog();
        type(upload, R.id.filename_input, "night-drive");
        type(upload, R.id.title_input, "Road trip");
        ((AlertDialog) upload).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "The playlist was uploaded.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        PlaylistShareFragment sharing = show(PlaylistShareFragment.newInstance(R.string.playlists));
        PlaylistFragment list = (PlaylistFragment) sharing.getChildFragmentManager().findFragmentById(R.id.main_frame);
        waitUntil(() -> rows(list) > 1);
        ((BottomNavigationView) sharing.getView().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.action_bottombar_playlistshare_my);
        waitUntil(() -> rows(list) == 1);
        PlaylistItem mine = ((PlaylistFragment.PlaylistAdapter) TestSupport.list(list).getAdapter()).getPlaylist(0);
        assertEquals("Road trip", mine.getTitle());
        assertEquals("fan", mine.getOwner());
        assertEquals(2, mine.getSongCount());
        assertTrue(mine.getThumbnailUrl().endsWith("/vi/v1/mqdefault.jpg"));
        assertEquals("night-drive.kpl", mine.getFileName());

        list.onMenuItemClick(menuItem(list, R.string.edit_playlist, 0));
        ShadowLooper.idleMainLooper();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Road trip", ((EditText) edit.findViewById(R.id.title_input)).getText().toString());
        type(edit, R.id.title_input, "Long road trip");
        // The state is saved, as on a rotation, before Update is pressed.
        list.getFragmentManager().findFragmentByTag("puddf").onSaveInstanceState(new android.os.Bundle());
        ((AlertDialog) edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Long road trip".equals(((PlaylistFragment.PlaylistAdapter) TestSupport.list(list).getAdapter()).getPlaylist(0).getTitle()));

        list.onMenuItemClick(menuItem(list, R.string.delete, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "The playlist was deleted.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        waitUntil(() -> rows(list) == 0 || TestSupport.list(list).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void theAccountDialogKeepsOrResetsTheAccount() {
        PlaylistShareFragment sharing = show(PlaylistShareFragment.newInstance(R.string.playlists));
        ((BottomNavigationView) sharing.getView().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.action_bottombar_playlistshare_my);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn(accountDialog(), "fan", "123456");
        String[] saved = {"", ""};
        assertFalse(AccountDialogFragment.readCredentials(app(), saved));
        assertEquals("fan", saved[0]);
        assertEquals("12345", saved[1]);

        AccountDialogFragment dialog = AccountDialogFragment.newInstance();
        dialog.show(sharing.getFragmentManager(), "cadf");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AccountDialogFragment.readCredentials(app(), saved));
    }

    @Test
    public void aSharedPlaylistOpensInTheViewerAndSavesAsAFile() {
        PlaylistFragment list = show(PlaylistFragment.newInstance(R.id.action_bottombar_playlistshare_all, 0));
        waitUntil(() -> rows(list) > 0);
        PlaylistItem first = ((PlaylistFragment.PlaylistAdapter) TestSupport.list(list).getAdapter()).getPlaylist(0);
        TestSupport.tap(TestSupport.list(list), 0, 0);
        android.content.Intent view = shadowOf(list.getActivity()).getNextStartedActivity();
        PlaylistShareViewerActivity viewer = org.robolectric.Robolectric.buildActivity(PlaylistShareViewerActivity.class, view).setup().get();
        ShadowLooper.idleMainLooper();
        PlaylistShareViewerFragment shell = (PlaylistShareViewerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        androidx.viewpager.widget.ViewPager pager = shell.getView().findViewById(R.id.container);
        PlaylistShareListFragment videos = (PlaylistShareListFragment) ((PlaylistShareViewerFragment.SharePagerAdapter) pager.getAdapter()).getPrimaryFragment();
        waitUntil(() -> rows(videos) == first.getSongCount());

        videos.onOptionsItemSelected(new androidx.appcompat.widget.PopupMenu(viewer, videos.getView()).getMenu().add(0, R.id.action_save, 0, ""));
        ShadowLooper.idleMainLooper();
        com.evlerex.android.filechooser.FileChooserDialog chooser =
                (com.evlerex.android.filechooser.FileChooserDialog) videos.getFragmentManager().findFragmentByTag("fcf");
        chooser.onMenuItemClick(((androidx.appcompat.widget.Toolbar) chooser.getDialog().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save));
        ShadowLooper.idleMainLooper();
        java.io.File saved = new java.io.File(app().getExternalFilesDir(null), first.getFileName());
        assertTrue(saved.exists());
        assertTrue(PlaylistType.FLOATING.readFromFile(saved));
        assertEquals(first.getSongCount(), PlaylistType.FLOATING.count());
    }
}
