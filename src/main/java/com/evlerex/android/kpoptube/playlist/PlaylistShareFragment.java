/*
 * Hosts a playlist list in a child fragment and changes its filter from a bottom navigation bar.
 * The tab position comes from the "atp" key of the saved state or the arguments, and a tablet
 * check picks the subtitle form. The list fragment is created and placed in main_frame only in
 * onActivityCreated, so the nav handlers and listener callbacks, which all use it, need that step
 * first. The "my" tab either loads with stored credentials or opens a sign-in dialog, whose
 * AccountDialogFragment reports back through onAccountResult. Both paths end in applyFilter, with
 * either the account or the empty-state id.
 */
package com.evlerex.android.kpoptube.playlist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.AccountDialogFragment;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.MainActivity;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.lib.ItemTouchSupport;
import com.evlerex.android.kpoptube.lib.OnValueChangedListener;

public class PlaylistShareFragment extends Fragment
	implements AccountDialogFragment.AccountResultListener, ItemTouchSupport.ActionListener, ItemTouchSupport.DataChangeListener, OnValueChangedListener {

//====================================
// Fields
//------------------------------------
	private BottomNavigationView bottomNav;
	/**
	 * Read in onCreate from the saved bundle if there is one, else from the arguments;
	 * Bundle.getInt yields 0 when "atp" is absent.
	 */
	private int tabPosition;
	/**
	 * Set from AppUtils.isTablet; when true, updateShareSubtitle wraps the share label in the
	 * playlist_filename format.
	 */
	private boolean useFileName;

	/**
	 * Null until onActivityCreated runs initPlaylistList; every nav handler and listener method
	 * dereferences it.
	 */
	private PlaylistFragment playlistList;

//====================================
// Constructor
//------------------------------------
	public static PlaylistShareFragment newInstance(int p) {
		// The position p is stored under "atp", the same key onCreate reads back.
		PlaylistShareFragment playlistShareFragment = new PlaylistShareFragment();
		Bundle args = new Bundle();
		args.putInt("atp", p);

		playlistShareFragment.setArguments(args);

		return playlistShareFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args;

		// A saved bundle takes precedence over the original arguments.
		if (savedInstanceState != null)
			args = savedInstanceState;
		else
			args = getArguments();

		this.tabPosition = args.getInt("atp");
		// 파일이름 사용 여부에 따라 표현을 달리함
		this.useFileName = AppUtils.isTablet(getContext());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_playlistshare, null);

		// 하단 메뉴 초기화
		bottomNav = layout.findViewById(R.id.bottom_nav);
		bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				int id = item.getItemId();

				switch (id) {
					case R.id.action_bottombar_playlistshare_all:
						// The "all" tab passes empty strings for every filter value; the kpoptube
						// tab differs only by "1" in the last argument.
						playlistList.applyFilter(id, "", "", "");
						return true;

					case R.id.action_bottombar_playlistshare_kpoptube:
						playlistList.applyFilter(id, "", "", "1");
						return true;

					case R.id.action_bottombar_playlistshare_my:
						Context context = getContext();
						// Two slots, which the else branch reads as id and password after
						// readCredentials has had the array.
						String[] strs = new String[] {"",""};
						// 계정이 없는 경우
						if(AccountDialogFragment.readCredentials(context, strs))	{
							AlertDialogs.showAlertDialog(
									getContext(),
									R.string.sign_in_to_continue_title,
									R.string.sign_in_to_continue_msg,
									false,
									R.string.sign_in,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 계정 입력
											FragmentManager fm = getFragmentManager();
											AccountDialogFragment dialogFragment = AccountDialogFragment.newInstance();
											// Setting the target fragment lets the dialog hand its
											// result back through onAccountResult; "cadf" is its
											// fragment tag.
											dialogFragment.setTargetFragment(PlaylistShareFragment.this, 0);
											dialogFragment.show(fm, "cadf");
										}
									},
									android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 빈 목록 출력
											showEmptyState();
										}
									},
									0,
									null
							);
						}
						// 입력한 계정이 있는 경우
						else {
							loadMyPlaylist(strs[0], strs[1]);
						}
						// True marks the "my" item as selected even while the dialog is still
						// open.
						return true;
				}

				// Ids not matched above return false, so the bar does not select that item.
				return false;
			}
		});

		return layout;
	}

//====================================
// Preferences
//------------------------------------
	@Override
	public void onAccountResult(AccountDialogFragment.AccountResult result, String id, String password) {
		// Any result other than OK, such as a cancel, falls through to the empty state.
		if(result == AccountDialogFragment.AccountResult.OK)
			loadMyPlaylist(id, password);
		else
			showEmptyState();
	}

	// 자신이 등록한 플레이리스트 로딩
	private void loadMyPlaylist(String id, String passwd) {
		// The combined id and password go in as the third filter argument under the "my" id.
		String account = AccountDialogFragment.combineAccount(id, passwd);

		playlistList.applyFilter(R.id.action_bottombar_playlistshare_my, "", account, "");
	}

	// 빈 화면 출력
	private void showEmptyState() {
		// A dedicated empty id with blank values gives the list an empty "my" view.
		playlistList.applyFilter(R.id.action_bottombar_playlistshare_my_empty, "", "", "");
	}

//====================================
// Lifecycle
//------------------------------------
	@Override
	public void onActivityCreated(Bundle args) {
		// initPlaylistList must run before showContent, since the replace needs a non-null
		// fragment.
		super.onActivityCreated(args);
		// 플레이리스트 목록 초기화
		initPlaylistList();
		// 화면 전환
		showContent(0, "tfa");
	}

//====================================
// Services
//------------------------------------
	private void showContent(int position, String tag) {
		// commitAllowingStateLoss commits even after the state is saved, at the cost that the
		// change may not survive a restore.
		getChildFragmentManager().beginTransaction()
			.replace(R.id.main_frame, playlistList, tag)
			.commitAllowingStateLoss();
	}

//====================================
// Methods for Playlist List
//------------------------------------
	private void initPlaylistList() {
		// Starts on the "all" filter with a second argument of 0.
		playlistList = PlaylistFragment.newInstance(R.id.action_bottombar_playlistshare_all, 0);
	}

//====================================
// for ItemTouchSupport.DataChangeListener
//------------------------------------
	@Override
	public void scrollToTop() {
		playlistList.scrollToBottom();
	}

//====================================
// for ItemTouchSupport.ActionListener
//------------------------------------
	@Override
	public void scrollToBottom() {
		playlistList.scrollToBottom();
	}

//====================================
// for OnValueChangedListener
//------------------------------------
	@Override
	public void setSaveEnabled(boolean book) {
		// Forwarded unchanged; the subtitle is refreshed only when saving becomes enabled.
		playlistList.setSaveEnabled(book);

		if(book)
			updateShareSubtitle();
	}

//====================================
// Support Methods
//------------------------------------
	public void updateShareSubtitle() {
		String subtitle = getString(R.string.share);
		if(useFileName)
			subtitle = getString(R.string.playlist_filename, subtitle);
		setSubtitle(subtitle);
	}

	private void setSubtitle(String subtitle) {
		// The cast assumes the host is a MainActivity; getActivity returns null when the fragment
		// is detached, which the check below skips.
		MainActivity activity = (MainActivity)getActivity();
		if(activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if(actionBar != null)
				actionBar.setSubtitle(subtitle);
		}
	}
}
