/*
 * Opens one shared playlist in its own screen: start() packs the item under the "apl" extra,
 * onCreate puts a PlaylistShareViewerFragment built from it into main_frame, and the configuration
 * state is kept in the saved-instance bundle across recreation.
 */
package com.evlerex.android.kpoptube.playlist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.model.PlaylistItem;

/**
 * Shows one shared playlist: its header and videos, which can be saved as a list file.
 */
public class PlaylistShareViewerActivity extends AppCompatActivity {

    /**
     * A device with no matching activity only logs the exception, so callers get no error.
     */
    public static void start(Context context, PlaylistItem playlist) {
        Intent intent = new Intent(context, PlaylistShareViewerActivity.class);
        intent.putExtra("apl", playlist);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system recreated the screen; the configuration written in
        // onSaveInstanceState is read back before the layout is set.
        if (savedInstanceState != null) {
            AppConfiguration.restoreState(savedInstanceState, KPOPTubeConfiguration.INSTANCE);
            AppPrefs.INSTANCE.copyPrefs(this, false);
            PlaylistType.saveAll(this, false);
        }
        setContentView(R.layout.activity_searchvideo);

        FragmentManager manager = getSupportFragmentManager();
        // On recreation the fragment manager has already put the old fragment back into
        // main_frame, so adding only when the slot is empty keeps a single fragment.
        if (manager.findFragmentById(R.id.main_frame) == null) {
            PlaylistItem playlist = getIntent().getParcelableExtra("apl");
            // Without the playlist extra there is nothing to show, so the screen closes at once.
            if (playlist == null) {
                finish();
                return;
            }
            manager.beginTransaction().add(R.id.main_frame, PlaylistShareViewerFragment.newInstance(playlist)).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppConfiguration.saveState(outState, KPOPTubeConfiguration.INSTANCE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
