/*
 * Hosts an ArtistSearchFragment as a child fragment and drives its sort order from a bottom
 * navigation bar. The artist type comes from the arguments under "atp" on first creation and from
 * saved state afterwards. onActivityCreated creates the child and places it in main_frame, so
 * listFragment stays null until then. The navigation listener, setSaveEnabled and the scroll
 * methods all forward to that child and depend on it existing.
 */
package com.evlerex.android.kpoptube.artist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;

public class ArtistFragment extends Fragment implements ItemTouchSupport.ActionListener,
        ItemTouchSupport.DataChangeListener, OnValueChangedListener {
    private ArtistSearchFragment listFragment;
    private int artistType;

    private BottomNavigationView bottomNav;

    /**
     * Applies the flag to the child list rather than this fragment; listFragment must already be
     * created by onActivityCreated.
     */
    @Override
    public void setSaveEnabled(boolean enable) {

        listFragment.setSaveEnabled(enable);
    }

    /**
     * Stores the artist type under "atp", the key onCreate reads on first creation.
     */
    public static ArtistFragment newInstance(int artistType) {
        ArtistFragment f = new ArtistFragment();

        Bundle args = new Bundle();
        args.putInt("atp", artistType);
        f.setArguments(args);

        return f;
    }


    public ArtistFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            artistType = savedInstanceState.getInt("atp");

        } else {

            // getArguments is expected to be non-null here, which newInstance ensures.
            artistType = getArguments().getInt("atp");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_artist, null);

        bottomNav = v.findViewById(R.id.bottom_nav);
        // Each item passes its own id, an empty title and a sort code to the list: alphabetical
        // ascending "1", descending "2", hangul ascending "3", descending "4", and rank an empty
        // code. Returning true marks the item as selected, and false leaves the selection
        // unchanged for any other id.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                switch (id)
                {
                    case R.id.action_bottombar_artist_alpha_ascending:
                    {
                        listFragment.updateSearch(id, "", "1");
                        return true;
                    }
                    case R.id.action_bottombar_artist_alpha_descending:
                    {
                        listFragment.updateSearch(id, "", "2");
                        return true;
                    }
                    case R.id.action_bottombar_artist_hangul_ascending:
                    {
                        listFragment.updateSearch(id, "", "3");
                        return true;
                    }
                    case R.id.action_bottombar_artist_hangul_descending:
                    {
                        listFragment.updateSearch(id, "", "4");
                        return true;
                    }
                    case R.id.action_bottombar_artist_rank:
                    {
                        listFragment.updateSearch(id, "", "");
                        return true;
                    }
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);


        // A new child is created each time the activity is created, and the replace below swaps it
        // in for any child already in main_frame under tag "tfr".
        createListFragment();

        showFragment(0, "tfr");
    }

    private void showFragment(int index, String tag)
    {
        // commitAllowingStateLoss lets the swap go ahead even after state has been saved, at the
        // cost that it may not survive a restore.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.main_frame, listFragment, tag)
                .commitAllowingStateLoss();
    }

    private void createListFragment()
    {
        // The list starts on the rank item's id, matching the rank branch of selectSortValue.
        listFragment = ArtistSearchFragment.newInstance(R.id.action_bottombar_artist_rank, 0);
    }

    @Override
    public void scrollToTop() {

        listFragment.scrollToBottom();
    }

    /**
     * Forwards to the child list, which must already exist.
     */
    @Override
    public void scrollToBottom() {
        listFragment.scrollToBottom();
    }
}
