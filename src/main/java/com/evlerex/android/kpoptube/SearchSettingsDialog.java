/*
 * Builds a settings dialog for video search that lets the user pick an AND or OR search mode and
 * which of six content categories to search, plus an "all" box. onCreateDialog loads the saved
 * mode and category list through SearchUtils into the radio buttons and check boxes. It wires one
 * click listener that keeps "all" in step with the six boxes, and applySettings writes the
 * controls back when OK or the optional neutral button is pressed. The showNotSeeAgain flag comes
 * in through the fragment arguments, is carried across recreation in the saved state, and decides
 * whether the neutral button exists.
 */
package com.evlerex.android.kpoptube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

public class SearchSettingsDialog extends DialogFragment {
	private static final String ARG_SHOW_NOT_SEE_AGAIN = "ansa";

	private RadioButton andRadio;
	private RadioButton orRadio;
	private CheckedTextView allCheck;
	private CheckedTextView musicCheck;
	private CheckedTextView videoCheck;
	private CheckedTextView tvShowsCheck;
	private CheckedTextView fancamCheck;
	private CheckedTextView danceCoverCheck;
	private CheckedTextView karaokeCheck;

	private boolean showNotSeeAgain;

	private View.OnClickListener checkListener;

	/**
	 * The flag goes into the arguments bundle rather than only a field, so it is still there when
	 * the framework recreates the fragment through its no-argument constructor.
	 */
	public static SearchSettingsDialog newInstance(boolean showNotSeeAgain) {
		SearchSettingsDialog fragment = new SearchSettingsDialog();
		Bundle args = new Bundle();
		args.putBoolean(ARG_SHOW_NOT_SEE_AGAIN, showNotSeeAgain);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state wins over the arguments because it holds the flag as last written by
		// onSaveInstanceState; with neither present the flag stays false.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			Bundle args = getArguments();
			if (args != null) {
				restoreState(args);
			}
		}

		final Context context = getContext();
		final Activity activity = getActivity();

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_searchvideo_settings, null);

		/// AND, OR
		andRadio = view.findViewById(R.id.radio_and);
		orRadio = view.findViewById(R.id.radio_or);
		// Any stored mode other than AND, including an unset one, selects the OR radio.
		if (SearchUtils.SearchOperator.loadSearchBlankMode(context) == SearchUtils.SearchOperator.AND) {
			andRadio.setChecked(true);
		} else {
			orRadio.setChecked(true);
		}

		// Search in
		allCheck = view.findViewById(R.id.chk_all);
		musicCheck = view.findViewById(R.id.chk_music);
		videoCheck = view.findViewById(R.id.chk_video);
		tvShowsCheck = view.findViewById(R.id.chk_tv_shows);
		fancamCheck = view.findViewById(R.id.chk_fancam);
		danceCoverCheck = view.findViewById(R.id.chk_dance_cover);
		karaokeCheck = view.findViewById(R.id.chk_karaoke);

		String searchIn = SearchUtils.SearchInPrefs.INSTANCE.loadSearchIn(context);
		// A null or empty stored value means search every category, which matches the empty string
		// applySettings saves when "all" is checked.
		if (TextUtils.isEmpty(searchIn)) {
			// search all
			musicCheck.setChecked(true);
			videoCheck.setChecked(true);
			tvShowsCheck.setChecked(true);
			fancamCheck.setChecked(true);
			danceCoverCheck.setChecked(true);
			karaokeCheck.setChecked(true);
		} else {
			// Otherwise the value is a comma-separated list of codes, so "1,5" checks music and
			// fancam; codes the switch does not list are ignored and check nothing.
			String[] types = TextUtils.split(searchIn, ",");
			for (String type : types) {
				switch (AppUtils.parseIntSafe(type)) {
					case 1:
						musicCheck.setChecked(true);
						break;
					case 2:
						videoCheck.setChecked(true);
						break;
					case 3:
						tvShowsCheck.setChecked(true);
						break;
					case 5:
						fancamCheck.setChecked(true);
						break;
					case 7:
						danceCoverCheck.setChecked(true);
						break;
					case 9:
						karaokeCheck.setChecked(true);
						break;
				}
			}
		}
		// The "all" box is derived, not stored: it ends up checked only when all six category
		// boxes were checked above.
		if (musicCheck.isChecked() && videoCheck.isChecked() && tvShowsCheck.isChecked()
				&& fancamCheck.isChecked() && danceCoverCheck.isChecked() && karaokeCheck.isChecked()) {
			allCheck.setChecked(true);
		} else {
			allCheck.setChecked(false);
		}

		checkListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView c = (CheckedTextView) v;
				// CheckedTextView does not toggle itself on click, so the listener flips the state
				// first and only then reads it.
				c.toggle();

				// Toggling "all" copies its new state to the six boxes, while toggling any other
				// box recomputes "all", so the two stay consistent in both directions.
				if (c.getId() == R.id.chk_all) {
					boolean checked = c.isChecked();
					musicCheck.setChecked(checked);
					videoCheck.setChecked(checked);
					tvShowsCheck.setChecked(checked);
					fancamCheck.setChecked(checked);
					danceCoverCheck.setChecked(checked);
					karaokeCheck.setChecked(checked);
				} else {
					if (musicCheck.isChecked() && videoCheck.isChecked() && tvShowsCheck.isChecked()
							&& fancamCheck.isChecked() && danceCoverCheck.isChecked() && karaokeCheck.isChecked()) {
						allCheck.setChecked(true);
					} else {
						allCheck.setChecked(false);
					}
				}
			}
		};
		allCheck.setOnClickListener(checkListener);
		musicCheck.setOnClickListener(checkListener);
		videoCheck.setOnClickListener(checkListener);
		tvShowsCheck.setOnClickListener(checkListener);
		fancamCheck.setOnClickListener(checkListener);
		danceCoverCheck.setOnClickListener(checkListener);
		karaokeCheck.setOnClickListener(checkListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.help_settings);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				applySettings();
			}
		});
		// A null listener means Cancel just dismisses the dialog without saving anything.
		builder.setNegativeButton(android.R.string.cancel, null);
		if (showNotSeeAgain) {
			builder.setNeutralButton(R.string.not_see_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Records through PopupHelper that the search popup should not be shown, then
					// saves the settings exactly as OK does.
					PopupHelper.setShowSearchPopup(context, false);
					applySettings();
				}
			});
		}
		return builder.create();
	}

	private void restoreState(Bundle args) {
		showNotSeeAgain = args.getBoolean(ARG_SHOW_NOT_SEE_AGAIN, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_SHOW_NOT_SEE_AGAIN, showNotSeeAgain);
	}

	private void applySettings() {
		Context context = getContext();

		// AND, OR
		if (andRadio.isChecked()) {
			SearchUtils.SearchOperator.saveSearchBlankMode(context, SearchUtils.SearchOperator.AND);
		} else {
			SearchUtils.SearchOperator.saveSearchBlankMode(context, SearchUtils.SearchOperator.OR);
		}

		// Search in
		if (allCheck.isChecked()) {
			// Saves an empty string, which onCreateDialog reads back as every category checked.
			SearchUtils.SearchInPrefs.INSTANCE.saveSearchIn(context, "");
		} else {
			// One slot per category in fixed order, holding its code when checked and the negated
			// code when not; with only music and fancam checked the array is [1, -2, -3, 5, -7,
			// -9].
			int[] search_in_types = new int[6];
			search_in_types[0] = musicCheck.isChecked() ? 1 : -1;
			search_in_types[1] = videoCheck.isChecked() ? 2 : -2;
			search_in_types[2] = tvShowsCheck.isChecked() ? 3 : -3;
			search_in_types[3] = fancamCheck.isChecked() ? 5 : -5;
			search_in_types[4] = danceCoverCheck.isChecked() ? 7 : -7;
			search_in_types[5] = karaokeCheck.isChecked() ? 9 : -9;
			SearchUtils.SearchInPrefs.INSTANCE.saveSearchInTypes(context, search_in_types);
		}
	}

}
