/*
 * A single test that boots the app under Robolectric against the stub server: start() ties the
 * server's life to run(), and run() follows the chain of started activities, waits for network
 * answers, prints the final screen's texts and dialogs through printTexts and draws that screen to
 * a PNG.
 */
package com.evlerex.android.kpoptube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server (stubs/), then the app as its host would: the launcher activity with
 * the real Application class, its
 * splash steps, then each activity it starts, until a screen starts no other. Prints the visible
 * texts of that screen and of its open dialogs, and writes a picture of the screen to
 * target/start.png.
 * Run: mvn -q test -Dtest=AppStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port comes from the stub.port system property, else the server's default; the
        // finally block stops the server even when run throws.
        StubServer server = StubServer.start(new File("."), Integer.getInteger("stub.port", StubServer.DEFAULT_PORT));
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is on screen before
        // the looper is idled.
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName());
        for (int i = 0; i < 5; i++) {
            // Idling 3 s of looper time runs the delayed splash steps; a screen that started
            // nothing ends the chain, and at most 5 hops are followed.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            // The class comes from the intent's component, so each hop needs an explicit intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("started " + type.getSimpleName());
        }
        // Lets the screen's requests reach the server and their answers come back.
        for (int i = 0; i < 30; i++) {
            // The real sleep gives the network threads time while idling runs the callbacks they
            // post; 30 rounds wait about 3 s.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        // Measuring and laying out at 1080 by 1920 pixels fixes the size that the picture is drawn
        // at.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A toolbar prints as its title and, if set, subtitle; being a ViewGroup, its child views
        // are walked too.
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            System.out.println("  [toolbar] " + toolbar.getTitle() + (toolbar.getSubtitle() != null ? " / " + toolbar.getSubtitle() : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
