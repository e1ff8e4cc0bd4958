/*
 * Starts the app from the splash and follows the notice dialogs MainActivity shows, checking their
 * order, their buttons and the updates they bring, then checks DownloadManager with several
 * downloads at once. start() builds the splash, advances the looper, and stores the MainActivity
 * built from its next intent in main. shown(), waitFor() and press() find a showing AlertDialog by
 * title or message, wait for it, and click a button before idling. version() reads the stored
 * version codes, defaulting to 0. ShadowDialog.reset() runs between starts so dialogs from the
 * first start cannot match.
 */
package com.evlerex.android.kpoptube;

import static com.evlerex.android.kpoptube.TestSupport.app;
import static com.evlerex.android.kpoptube.TestSupport.serve;
import static com.evlerex.android.kpoptube.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.download.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The notice feed's dialogs and the updates they offer, from the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private MainActivity main;

    @Before
    public void setUp() {
        serve();
    }

    /** The splash, then the main screen it starts, whose resume runs the notice check. */
    private void start() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matching either title or message lets one lookup serve dialogs identified by a title
            // and those identified only by their message text.
            if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static AlertDialog waitFor(String text) {
        waitUntil(() -> shown(text) != null);
        return shown(text);
    }

    private static void press(String dialog, int button) {
        waitFor(dialog).getButton(button).performClick();
        // Idling runs work posted by the click before the next dialog is looked for.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void noticesShowInRankOrderAndTheirUpdatesApply() {
        start();
        AlertDialog app = waitFor("KPOP Tube 1.1");
        // The app update notice comes first, and Welcome must not show until it is dismissed.
        assertNull(shown("Welcome"));
        assertEquals(View.VISIBLE, app.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press("KPOP Tube 1.1", AlertDialog.BUTTON_NEUTRAL);

        press("Welcome", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        press("Fan event", AlertDialog.BUTTON_NEUTRAL);
        press("New chart data", AlertDialog.BUTTON_NEUTRAL);
        AlertDialog settings = waitFor("New settings");
        // "New settings" hides its positive button, unlike the app update notice.
        assertEquals(View.GONE, settings.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press("New settings", AlertDialog.BUTTON_NEUTRAL);

        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "kpoptube.apk");
        // After the answers above, the test expects kpoptube.apk in the public downloads directory
        // and a download_complete dialog. It then expects config version 2, data.zip in the files
        // directory, an update_complete dialog and data version 1.
        waitUntil(apk::exists);
        waitFor(app().getString(R.string.download_complete));
        waitUntil(() -> version("config") == 2);
        assertEquals(2, AppConfiguration.Config.instance.versionCode);
        assertTrue(new File(app().getFilesDir(), "data.zip").exists());
        assertNotNull(waitFor(app().getString(R.string.update_complete)));
        waitUntil(() -> version("data") == 1);
        ShadowDialog.reset();

        // Started again in the same process: the app update is asked again, and the updates done stay done.
        start();
        press("KPOP Tube 1.1", AlertDialog.BUTTON_NEUTRAL);
        waitFor(app().getString(R.string.download_complete));
        // Only the app update is offered again; the chart data and settings notices answered
        // earlier stay hidden.
        assertNull(shown("New chart data"));
        assertNull(shown("New settings"));
    }

    @Test
    public void downloadsStartedTogetherEachCompleteAndAnUnnamedFileFails() {
        // A concurrent list, because the download callbacks may arrive on other threads while
        // waitUntil reads it.
        List<String> done = new CopyOnWriteArrayList<>();
        // Three downloads start together. The third path's last segment holds an encoded slash,
        // and the test expects it to fail with a null file.
        for (String path : new String[]{"/download/kpoptube.apk", "/download/data.zip", "/app/artist/img/a%2Fb.png"}) {
            DownloadManager.download(app(), "http://127.0.0.1:18089" + path, new DownloadManager.Callback() {
                public void onStart() {
                }

                public void onComplete(boolean succeeded, File file) {
                    // Each result is recorded as "<succeeded> <name>", so containsAll checks all
                    // three regardless of completion order.
                    done.add(succeeded + " " + (file == null ? null : file.getName()));
                }
            });
        }
        waitUntil(() -> done.size() == 3);
        assertTrue(done.containsAll(List.of("true kpoptube.apk", "true data.zip", "false null")));
    }

    private static int version(String kind) {
        // A missing key reads as 0, meaning that update was never applied.
        return AppPrefs.INSTANCE.getPrefs(app()).getInt("current_" + kind + "_version_code", 0);
    }

    @Test
    public void laterDefersTheUpdateAndAnsweredNoticesStayQuiet() {
        start();
        press("KPOP Tube 1.1", AlertDialog.BUTTON_POSITIVE);
        press("Welcome", AlertDialog.BUTTON_NEUTRAL);
        press("Fan event", AlertDialog.BUTTON_NEUTRAL);
        press("New chart data", AlertDialog.BUTTON_POSITIVE);
        press("New settings", AlertDialog.BUTTON_NEUTRAL);
        // With these answers the config update applies (version 2) but the data update is not
        // applied, so its version stays 0.
        waitUntil(() -> version("config") == 2);
        assertEquals(0, version("data"));
        ShadowDialog.reset();

        start();
        // Three seconds and then twenty 100 ms steps give the second start's notice check time to
        // show anything before asserting that nothing answered earlier reappears.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNull(shown("KPOP Tube 1.1"));
        assertNull(shown("Welcome"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && "New chart data".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
    }
}
