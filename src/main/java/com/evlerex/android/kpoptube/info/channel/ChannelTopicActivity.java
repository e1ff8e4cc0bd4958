/*
 * Hosts a screen for one channel and topic. start passes the channel id and topic as extras under
 * "aci" and "act". onCreate reads them from the saved state or that intent, shows an ad banner and
 * adds a ChannelTopicFragment to the main frame. onSaveInstanceState writes both values back, with
 * the app configuration, so they survive recreation. As the fragment's item listener, the activity
 * swaps the main frame's content when an entry is picked.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.kpoptube.AdBannerManager;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.PlaylistType;
import com.evlerex.android.kpoptube.R;

public final class ChannelTopicActivity extends AppCompatActivity implements ContentItemListener {
    
    private String channelId;
    private String topic;
    private Context context;
    private AdBannerManager ads;

    /**
     * If no activity can handle the intent, the failure is only logged and nothing opens.
     */
    public static void start(Context context, String channelId, String topic) {
        Intent intent = new Intent(context, ChannelTopicActivity.class);
        intent.putExtra("aci", channelId);
        intent.putExtra("act", topic);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        // On recreation, configuration and prefs are restored from the bundle before the keys
        // written by onSaveInstanceState are read back.
        if (savedInstanceState != null) {
            AppConfiguration.restoreState(savedInstanceState, KPOPTubeConfiguration.INSTANCE);
            AppPrefs.INSTANCE.copyPrefs(context, false);
            PlaylistType.saveAll(context, false);
            channelId = savedInstanceState.getString("aci");
            topic = savedInstanceState.getString("act");
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                channelId = intent.getStringExtra("aci");
                topic = intent.getStringExtra("act");
            } else {
                finish();
            }
        }

        setContentView(R.layout.activity_channeltopic);

        ads = new AdBannerManager();
        ads.showBanner(context, this, R.id.ads_container);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // After recreation the fragment manager has already restored the fragment in main_frame,
        // so adding again would stack a second copy.
        if (manager.findFragmentById(R.id.main_frame) == null) {
            transaction.add(R.id.main_frame, ChannelTopicFragment.newInstance(channelId, topic));
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        // The banner follows the activity lifecycle: resumed here, paused before super.onPause and
        // destroyed before super.onDestroy.
        super.onResume();
        if (ads != null)
            ads.resume();
    }

    @Override
    protected void onPause() {
        if (ads != null)
            ads.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (ads != null)
            ads.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppConfiguration.saveState(outState, KPOPTubeConfiguration.INSTANCE);
        outState.putString("aci", channelId);
        outState.putString("act", topic);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up item closes this screen and reports the event as handled.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A PLAYLISTS entry must be a ChannelSource, or the cast throws; it opens a list with a
     * back-stack entry, so Back returns here. A CHANNEL entry opens another topic screen, using
     * the subtitle as channel id and the title as topic, and replaces the current one without a
     * back-stack entry. Other sections do nothing.
     */
    @Override
    public void onItemSelected(ChannelEntry entry) {
        Fragment fragment = null;
        boolean forward = false;

        ChannelEntry.ChannelSection section = entry.getSection();

        if (section == ChannelEntry.ChannelSection.PLAYLISTS) {
            forward = true;
            fragment = ChannelListFragment2.newInstance((ChannelSource) entry);
        }
        else if (section == ChannelEntry.ChannelSection.CHANNEL) {
            fragment = ChannelTopicFragment.newInstance(entry.getSubtitle(), entry.getTitle());
        }

        if (fragment != null) {

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            
            transaction.replace(R.id.main_frame, fragment);
            
            if (forward) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
            }
            
            // The swap goes through even after state was saved, but may then be lost if the
            // activity is recreated.
            transaction.commitAllowingStateLoss();
        }
    }
}
