/*
 * Checks three lifecycle behaviours by driving the splash and main screen through Robolectric. The
 * what's-new dialog shows until it is refused and comes back once the stored version is cleared,
 * two back presses kill the process, and activities rebuilt from a saved Bundle restore the
 * configuration endpoints. start() builds WelcomeActivity, advances the main looper, then builds
 * MainActivity from the intent the splash started, so the tests depend on that order. recreated()
 * saves state, empties KPOPTubeConfiguration, and builds a fresh activity of the same class with
 * the same intent.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.rows;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.download.VersionPrefs;
import com.evlerex.android.kpoptube.info.channel.ChannelTopicActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** What's new after an update, the double-back exit and the screens' state after recreation. */
@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {

    @Before
    public void setUp() {
        serve();
    }

    /** The splash and the main screen it starts. */
    private static MainActivity start() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The 2.5 s advance gives the splash time to start its next activity; the next line reads
        // that intent and would get nothing to build MainActivity from if the splash had not fired
        // yet.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog whatsNew() {
        // Picks the first showing AlertDialog whose title equals whats_new_title; returns null
        // when none matches, which the tests use to assert the dialog is absent.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app().getString(R.string.whats_new_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void whatsNewShowsUntilRefusedAndAgainAfterAnUpdate() {
        start();
        // Refusing the dialog is expected to store the popup as disabled, which the VersionPrefs
        // read below then sees.
        whatsNew().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(VersionPrefs.isWhatsNewPopupEnabled(app(), true));
        // Clearing Robolectric's record of shown dialogs means whatsNew() can only find a dialog
        // shown by the next start.
        org.robolectric.shadows.ShadowDialog.reset();
        start();
        assertNull(whatsNew());

        // A new version of the app: the splash sees another version and renews the preferences
        // file, which the next process reads with the popup on.
        AppConfiguration.clearVersion(app());
        start();
        // The preferences XML is read as raw text so the check sees exactly what was written to
        // disk for the next process, not a cached in-memory value.
        java.io.File prefs = new java.io.File(app().getApplicationInfo().dataDir, "shared_prefs/appprefs.xml");
        assertTrue(readText(prefs).contains("<boolean name=\"show_whats_new_popup\" value=\"true\" />"));
    }

    private static String readText(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Wrapping the checked IOException lets the helper be used inline while still failing
            // the test on a read error.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = start();
        // The first back press only shows the exit_remind toast; the second, checked below, is the
        // one that kills the process.
        main.onBackPressed();
        assertEquals(app().getString(R.string.exit_remind), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The screen as a new process brings it back: from its saved state, the configuration lost. */
    private static <T extends android.app.Activity> T recreated(ActivityController<T> screen) {
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // Restoring from an empty Bundle wipes the configuration as a new process would, so the
        // endpoint asserts after rebuilding pass only if the activity restores them from its own
        // saved state.
        KPOPTubeConfiguration.INSTANCE.onRestore(new Bundle());
        // getClass() returns Class<? extends Activity>, so the unchecked cast is needed to rebuild
        // the same concrete type T.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) screen.get().getClass();
        // Reusing the original intent keeps extras such as "aci" and "act"; setup(state) feeds the
        // saved Bundle through creation and restore.
        return Robolectric.buildActivity(type, screen.getIntent()).setup(state).get();
    }

    @Test
    public void screensRestoreTheirStateAfterRecreation() {
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = shown.get().findViewById(R.id.nav_view);
        drawer.setCheckedItem(R.id.nav_playlist);
        // setCheckedItem only marks the item; performIdentifierAction dispatches the selection so
        // the activity actually switches to the playlist page before state is saved.
        drawer.getMenu().performIdentifierAction(R.id.nav_playlist, 0);
        MainActivity main = recreated(shown);
        // Set again only by the recreated activity, since recreated() emptied the configuration.
        assertEquals("http://127.0.0.1:18089/app/section", KPOPTubeConfiguration.KT.Endpoints.tertiaryBaseUrl);
        drawer = main.findViewById(R.id.nav_view);
        // The checked drawer item must survive recreation along with the endpoint.
        assertEquals(R.id.nav_playlist, drawer.getCheckedItem().getItemId());
        drawer.setCheckedItem(R.id.nav_home);
        drawer.getMenu().performIdentifierAction(R.id.nav_home, 0);
        ShadowLooper.idleMainLooper();
        TabFragment tabs = (TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        ViewPager pager = tabs.getView().findViewById(R.id.container);
        Fragment first = ((TabFragment.SectionsPagerAdapter) pager.getAdapter()).getCurrentFragment();
        // The home section's first tab must still load rows after recreation, confirming the
        // restored endpoints are usable.
        waitUntil(() -> rows(first) > 0);

        recreated(Robolectric.buildActivity(ChannelTopicActivity.class,
                new Intent(app(), ChannelTopicActivity.class).putExtra("aci", "UCmoonlitofficial").putExtra("act", "Moonlit")).setup());
        // Each screen restores the endpoint it needs: the channel screen restores siteUrl, the
        // search screen secondaryBaseUrl.
        assertEquals("http://127.0.0.1:18089/site", KPOPTubeConfiguration.KT.Endpoints.siteUrl);

        recreated(Robolectric.buildActivity(SearchVideoActivity.class, new Intent(app(), SearchVideoActivity.class)).setup());
        assertEquals("http://127.0.0.1:18089/app/search", KPOPTubeConfiguration.KT.Endpoints.secondaryBaseUrl);
    }
}
