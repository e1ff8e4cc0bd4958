package com.evlerex.android.kpoptube;

import static org.junit.Assert.fail;

import android.app.Application;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.configuration.AppConfiguration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts the stand-in server once per run, loads the project's configuration, waits for answers. */
public final class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The server and the configuration that points the app at it. */
    public static void serve() {
        try {
            StubServer.start(new File("."), StubServer.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AppConfiguration.loadConfiguration(app(), KPOPTubeConfiguration.INSTANCE, true);
        PlaylistType.saveAll(app(), false);
        // As in a new process, no update check is under way.
        try {
            java.lang.reflect.Field instance = com.evlerex.android.download.UpdateManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no answer in time");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Shows the fragment in a main screen and returns it. */
    public static <T extends Fragment> T show(T fragment) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** Taps a row of the list, on its view with the given id, or anywhere on it for 0. */
    public static void tap(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View target = viewId == 0 ? row : row.findViewById(viewId);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A popup entry as the lists build them: the action's string as the group, the row as the id. */
    public static MenuItem menuItem(Fragment fragment, int action, int position) {
        return new PopupMenu(fragment.getContext(), fragment.getView()).getMenu().add(action, position, 0, action);
    }

    /** A field of the app's own object, for state that no view shows. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    public static int rows(Fragment fragment) {
        RecyclerView list = list(fragment);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The catalogue's videos that pass the test, in catalogue order. */
    public static List<JsonObject> catalogue(String kind, Predicate<JsonObject> test) {
        try (FileReader reader = new FileReader("stubs/catalogue.json")) {
            JsonArray all = new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray(kind);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : all) if (test.test(e.getAsJsonObject())) found.add(e.getAsJsonObject());
            return found;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
