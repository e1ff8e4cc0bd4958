package com.evlerex.android.kpoptube;

import static org.junit.Assert.fail;

import android.app.Application;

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
