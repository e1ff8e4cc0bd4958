/*
 * Shows a dialog for editing a playlist's title and description, and submits the edit through
 * PlaylistApi when the user confirms a change. The opening values arrive in the arguments bundle,
 * or in saved state after recreation, and stay as the baseline; the edited text lives in the input
 * views. onCreateDialog builds the views and the live empty-title check. onResume then replaces
 * the Update button's click handler so that invalid input keeps the dialog open. On confirm, a
 * field that matches the baseline is sent as an empty string, and a target fragment implementing
 * SubmitCallback receives the callback.
 */
package com.evlerex.android.kpoptube.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.R;

import org.apache.commons.lang3.StringUtils;

public class PlaylistEditDialogFragment extends DialogFragment {

    /**
     * Baseline values from the arguments or saved state. restoreArguments turns a missing or null
     * id, title or description into an empty string, so comparisons against the trimmed input
     * never see null.
     */
    private int position;
    private String playlistId;
    private String title;
    private String description;

    private TextInputLayout titleContainer;
    private TextInputEditText titleInput;
    private TextInputLayout descriptionContainer;
    private TextInputEditText descriptionInput;

    /**
     * These four keys are the same ones restoreArguments and onSaveInstanceState use, so all three
     * places must change together.
     */
    public static PlaylistEditDialogFragment newInstance(int position, String playlistId,
                                                         String title, String description) {
        PlaylistEditDialogFragment fragment = new PlaylistEditDialogFragment();
        Bundle args = new Bundle();
        args.putInt("apos", position);
        args.putString("aid", playlistId);
        args.putString("att", title);
        args.putString("ades", description);
        fragment.setArguments(args);

        return fragment;
    }

    public PlaylistEditDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority over the arguments, so a recreated dialog keeps its baseline
        // and position even though the arguments are still present.
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                restoreArguments(bundle);
            }
        }

        Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_update_playlist, null, false);

        titleContainer = view.findViewById(R.id.title_input_container);
        titleInput = view.findViewById(R.id.title_input);
        // The text is set before the watcher is attached, so this opening value triggers no error
        // here; onShow makes that first check instead.
        titleInput.setText(title);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A whitespace-only title counts as empty: "  " trims to length 0 and shows the
                // error, while any visible character clears it.
                if (s.toString().trim().length() < 1) {
                    titleContainer.setError(getString(R.string.empty_title_error));
                } else {
                    titleContainer.setError(null);
                }
            }
        });
        // Caps the title at 100 characters; the filter is installed after setText, so it acts on
        // later edits.
        titleInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(100)
        });

        descriptionContainer = view.findViewById(R.id.description_input_container);
        descriptionInput = view.findViewById(R.id.description_input);
        descriptionInput.setText(description);
        descriptionInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(200)
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.playlist_share_edit);
        // Left empty because AlertDialog dismisses on a button with a DialogInterface listener;
        // onResume installs a View listener that decides whether to dismiss.
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        // Runs once the dialog is visible, so an opening title that is empty or blank is flagged
        // right away.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                String newTitle = titleInput.getText().toString().trim();
                if (newTitle.length() < 1) {
                    titleContainer.setError(getString(R.string.empty_title_error));
                }
            }
        });

        return dialog;
    }

    private void restoreArguments(Bundle args) {
        // getInt yields 0 when the key is absent.
        position = args.getInt("apos");
        playlistId = args.getString("aid", "");
        title = args.getString("att", "");
        description = args.getString("ades", "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("apos", position);

        outState.putString("aid", playlistId);

        // The values the dialog opened with stay the baseline the Update button compares against;
        // the edited text comes back with the input views' own state.
        outState.putString("att", title);
        outState.putString("ades", description);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getButton returns the button only after the dialog has been shown, which DialogFragment
        // does in onStart before onResume.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String title = titleInput.getText().toString().trim();
                            final String description = descriptionInput.getText().toString().trim();

                            boolean handled = false;
                            // For an empty title, an alert appears and handled stays false, so the
                            // edit dialog remains open for correction.
                            if (TextUtils.isEmpty(title)) {
                                AlertDialogs.showAlertDialog(getContext(), R.string.error,
                                        R.string.empty_title_error, true,
                                        android.R.string.ok, null, 0, null, 0,
                                        null);
                            } else {
                                // Compares the fragment's baseline fields, not the local variables
                                // that shadow them. Example: opened with "Mix"/"Old" and
                                // description edited to "New" gives titleEquals true, so
                                // updatePlaylist("", "New") is called.
                                boolean titleEquals = StringUtils.equals(PlaylistEditDialogFragment.this.title, title);
                                boolean descriptionEquals = StringUtils.equals(PlaylistEditDialogFragment.this.description,
                                        description);
                                if (!(titleEquals && descriptionEquals)) {
                                    handled = true;
                                    String newTitle = (titleEquals) ? "" : title;
                                    String newDescription = (descriptionEquals) ? "" : description;
                                    updatePlaylist(newTitle, newDescription);
                                } else {
                                    // Same contents. treat the request as success.
                                    handled = true;
                                }
                            }

                            // Both the submit branch and the no-change branch close the dialog;
                            // only an empty title keeps it open.
                            if (handled) {
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Resolves the receiver of the result: only a target fragment implementing
     * PlaylistApi.SubmitCallback gets the callback and its request code, otherwise null and 0 are
     * passed. The position and id come from the baseline state.
     */
    private void updatePlaylist(String title, String description) {
        Fragment target = getTargetFragment();
        PlaylistApi.SubmitCallback callback = null;
        int requestCode = 0;
        if ((target != null) && (target instanceof PlaylistApi.SubmitCallback)) {
            callback = (PlaylistApi.SubmitCallback) target;
            requestCode = getTargetRequestCode();
        }

        PlaylistApi.submitPlaylistRequest(getContext(), position,
                playlistId, title, description, "", "", callback, requestCode);
    }
}
