/*
 * Checks the app configuration and the welcome screen. The tests cover loading the packaged
 * values, the splash path to MainActivity, the error dialog shown when the stored configuration
 * cannot be loaded, and detection of version changes. They work on the Robolectric application
 * directly and do not call serve().
 */
package com.evlerex.android.kpoptube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.evlerex.android.configuration.AppConfiguration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void configurationLoadsTheProjectsValues() {
        Application app = RuntimeEnvironment.getApplication();
        // Loading with true must succeed and fill the Config and Url statics read straight
        // afterwards.
        assertTrue(AppConfiguration.loadConfiguration(app, KPOPTubeConfiguration.INSTANCE, true));
        assertEquals(1, AppConfiguration.Config.instance.versionCode);
        assertEquals("KPOP Tube", AppConfiguration.Config.instance.appName);
        assertFalse(AppConfiguration.Config.instance.endOfService);
        assertEquals("http://127.0.0.1:18089/notice.xml", AppConfiguration.Url.instance.notice);
        assertEquals("http://127.0.0.1:18089/app/section", KPOPTubeConfiguration.KT.Endpoints.tertiaryBaseUrl);
        assertTrue(KPOPTubeConfiguration.KT.config.useServerVideoList);
    }

    @Test
    public void splashRunsItsStepsToTheMainScreen() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // 2500 ms of looper time lets the splash's delayed steps run before the started intent is
        // read.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity must be told it came from the welcome screen, and the splash must finish
        // itself.
        assertTrue(next.getBooleanExtra("isStartedByWelcomeActivity", false));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void damagedConfigurationShowsTheInitErrorDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The splash copies the asset only when the stored version changed, so the damaged copy stays.
        AppConfiguration.checkVersion(app, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        // Overwrites the stored appconfig.dat, and the load that follows must fail.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "appconfig.dat"), "bm90IGEgY29uZmlndXJhdGlvbg==", "UTF-8");
        assertFalse(AppConfiguration.loadConfiguration(app, KPOPTubeConfiguration.INSTANCE, false));

        // With that file in place, the splash must show could_not_initialize_app titled with the
        // app name.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.could_not_initialize_app, app.getString(R.string.app_name)),
                shadowOf(dialog).getTitle().toString());
        // Pressing the positive button finishes the splash without starting any activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void versionCheckReportsEachChangeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // checkVersion is true for an unseen code and false when it repeats: 7 is true, then 7 is
        // false, then 8 is true; after clearVersion the same 8 counts as new again.
        assertTrue(AppConfiguration.checkVersion(app, 7));
        assertFalse(AppConfiguration.checkVersion(app, 7));
        assertTrue(AppConfiguration.checkVersion(app, 8));
        AppConfiguration.clearVersion(app);
        assertTrue(AppConfiguration.checkVersion(app, 8));
    }
}
