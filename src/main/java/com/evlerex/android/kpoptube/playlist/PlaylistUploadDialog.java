/*
 * Collects a file name, title and description for a playlist file and passes them to
 * PlaylistApi.uploadPlaylistFile together with the file path, server URL, owner and thumbnail URL.
 * newInstance stores the four fixed values in the fragment arguments. onCreateDialog reads them
 * back, or reads the saved state, through restoreState, then builds an AlertDialog that validates
 * its fields as they are edited. onSaveInstanceState writes the fixed values and the current field
 * text under the same keys, so restoreState can read either bundle. The positive button's real
 * handler is attached in onResume, so a failed check can keep the dialog open; the result goes to
 * the target fragment if it implements UploadCallback.
 */
package com.evlerex.android.kpoptube.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.R;

import org.apache.commons.io.FilenameUtils;

/**
 * Dialog for uploading a playlist file to server.
 */
public class PlaylistUploadDialog extends DialogFragment {

  /**
   * Bundle keys shared by the fragment arguments and the saved instance state, so each must stay
   * distinct from the others.
   */
  private static final String ARG_FILE_PATH = "afp";
  private static final String ARG_SERVER_URL = "aso";
  private static final String ARG_OWNER = "aow";
  private static final String ARG_THUMBNAIL = "athu";
  private static final String ARG_FILE_NAME = "afn";
  private static final String ARG_TITLE = "att";
  private static final String ARG_DESCRIPTION = "ades";

  /**
   * Fixed upload parameters, taken from the arguments and carried unchanged across recreation.
   */
  private String filePath;
  private String serverUrl;
  private String owner;
  private String thumbnailUrl;

  /**
   * Editable values used only to seed the inputs in onCreateDialog; onSaveInstanceState refreshes
   * them from the inputs.
   */
  private String fileName;
  private String title;
  private String description;

  private TextInputLayout filenameContainer;
  private TextInputEditText filenameInput;
  private TextInputLayout titleContainer;
  private TextInputEditText titleInput;
  private TextInputLayout descriptionContainer;
  private TextInputEditText descriptionInput;

  /**
   * Only the four fixed values are stored, so restoreState later yields "" for the file name,
   * title and description.
   */
  public static PlaylistUploadDialog newInstance(String filePath, String serverUrl, String owner,
                                                 String thumbnailUrl) {
    PlaylistUploadDialog dialog = new PlaylistUploadDialog();
    Bundle args = new Bundle();
    args.putString(ARG_FILE_PATH, filePath);
    args.putString(ARG_SERVER_URL, serverUrl);
    args.putString(ARG_OWNER, owner);
    args.putString(ARG_THUMBNAIL, thumbnailUrl);

    dialog.setArguments(args);
    return dialog;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Saved state wins over the arguments because only it holds the user's edits.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    } else {
      Bundle arguments = getArguments();
      if (arguments != null) {
        restoreState(arguments);

        // Only on first creation does the name default to the last path segment, e.g.
        // "lists/mix.kpl" gives "mix.kpl"; after recreation the user's edited name is kept.
        fileName = FilenameUtils.getName(filePath);
      }
    }

    Context context = getContext();
    // The parent is null because builder.setView attaches the view to the dialog later.
    View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_upload_playlist, null, false);

    filenameContainer = contentView.findViewById(R.id.filename_input_container);
    filenameInput = contentView.findViewById(R.id.filename_input);
    filenameInput.setText(fileName);
    // Text made only of whitespace counts as empty, since the check runs on the trimmed text.
    filenameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        if (editable.toString().trim().length() < 1) {
          filenameContainer.setError(getString(R.string.empty_filename_error));
        } else {
          filenameContainer.setError(null);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // Drops the last typed character if it is not allowed in a file name
    InputFilter filenameFilter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // An empty source is a deletion; returning null accepts the change as it is.
        if (source.length() < 1) {
          return null;
        }

        // Only the last character of the whole inserted text is checked: typing "ab?" yields "ab",
        // while a pasted "a?b" ends in 'b' and is accepted unchanged.
        if ("?:'\"*|/\\<>\n".indexOf(source.charAt(source.length() - 1)) > -1) {
          return source.subSequence(0, source.length() - 1);
        }

        return null;
      }
    };

    // The filters run in order, so a forbidden character is dropped before the 50-character cap
    // applies.
    filenameInput.setFilters(new InputFilter[]{filenameFilter, new InputFilter.LengthFilter(50)});

    titleContainer = contentView.findViewById(R.id.title_input_container);
    titleInput = contentView.findViewById(R.id.title_input);
    titleInput.setText(title);
    titleInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        if (editable.toString().trim().length() < 1) {
          titleContainer.setError(getString(R.string.empty_title_error));
        } else {
          titleContainer.setError(null);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // The title is capped at 100 characters and the description at 200; the description has no
    // emptiness check and may stay blank.
    titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

    descriptionContainer = contentView.findViewById(R.id.description_input_container);
    descriptionInput = contentView.findViewById(R.id.description_input);
    descriptionInput.setText(description);
    descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});

    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(R.string.playlist_share_upload);
    // Giving a listener makes the builder create the positive button that onResume looks up with
    // getButton.
    builder.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface di, int which) {
        // The onResume will add a listener to this button
      }
    });

    // With a null listener, Cancel simply dismisses the dialog.
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setView(contentView);

    AlertDialog alertDialog = builder.create();
    // The TextWatchers fire only on edits, so empty starting values are flagged here when the
    // dialog first appears.
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        String filename = filenameInput.getText().toString().trim();
        if (filename.length() < 1) {
          filenameContainer.setError(getString(R.string.empty_filename_error));
        }

        String upTitle = titleInput.getText().toString().trim();
        if (upTitle.length() < 1) {
          titleContainer.setError(getString(R.string.empty_title_error));
        }
      }
    });

    return alertDialog;
  }

  /**
   * Any missing key becomes "", so none of these fields is left null by this method.
   */
  private void restoreState(@NonNull Bundle args) {
    filePath = args.getString(ARG_FILE_PATH, "");
    serverUrl = args.getString(ARG_SERVER_URL, "");
    owner = args.getString(ARG_OWNER, "");
    thumbnailUrl = args.getString(ARG_THUMBNAIL, "");

    fileName = args.getString(ARG_FILE_NAME, "");
    title = args.getString(ARG_TITLE, "");
    description = args.getString(ARG_DESCRIPTION, "");
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString(ARG_FILE_PATH, filePath);
    outState.putString(ARG_SERVER_URL, serverUrl);
    outState.putString(ARG_OWNER, owner);
    outState.putString(ARG_THUMBNAIL, thumbnailUrl);

    // The trimmed text is stored back into the fields, so a recreated dialog shows the trimmed
    // values.
    fileName = filenameInput.getText().toString().trim();
    outState.putString(ARG_FILE_NAME, fileName);

    title = titleInput.getText().toString().trim();
    outState.putString(ARG_TITLE, title);

    description = descriptionInput.getText().toString().trim();
    outState.putString(ARG_DESCRIPTION, description);
  }

  @Override
  public void onResume() {
    super.onResume();

    // DialogFragment shows its dialog in onStart, so by now getButton can return the button.
    // Setting a plain View.OnClickListener replaces AlertDialog's automatic dismiss, so the dialog
    // closes only through the explicit dismiss below.
    final AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog == null) {
      return;
    }

    final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String filename = filenameInput.getText().toString().trim();
        String title = titleInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();

        boolean dismiss = true;

        // Both the name and the title are required; on failure an alert opens on top and this
        // dialog stays open with its input intact.
        if (TextUtils.isEmpty(filename) || TextUtils.isEmpty(title)) {
          AlertDialogs.showAlertDialog(getContext(), R.string.error, R.string.empty_filename_title_error,
              true, android.R.string.ok, null, 0, null, 0, null);
          dismiss = false;
        } else {
          // The upload is only started here and the dialog closes straight away; any result
          // reaches the callback later.
          upload(filename, title, description);
        }

        if (dismiss) {
          dialog.dismiss();
        }
      }
    });
  }

  /**
   * The target fragment receives the result only if it implements UploadCallback; otherwise a null
   * callback and code 0 are passed.
   */
  private void upload(String filename, String title, String description) {
    String playlistFilename = toPlaylistFileName(filename);

    Fragment targetFragment = getTargetFragment();
    int targetCode = 0;

    PlaylistApi.UploadCallback callback = null;
    if (targetFragment instanceof PlaylistApi.UploadCallback) {
      callback = (PlaylistApi.UploadCallback) targetFragment;
      targetCode = getTargetRequestCode();
    }

    PlaylistApi.uploadPlaylistFile(getContext(), filePath, title, serverUrl, owner, description,
        playlistFilename, thumbnailUrl, callback, targetCode);
  }

  /**
   * Symbols are stripped first, then ".kpl" is appended unless already present: a stripped name
   * "mix" becomes "mix.kpl", while "mix.kpl" stays unchanged.
   */
  private String toPlaylistFileName(String filename) {
    String basicName = AppUtils.stripSymbols(filename);

    if (!basicName.endsWith(".kpl")) {
      basicName += ".kpl";
    }

    return basicName;
  }
}
