/*
 * Shows an open or save dialog that browses files under the app's external files directory and
 * hands one chosen File, with the caller id from setListener, to a FileChosenListener. The factory
 * methods pack the settings into arguments, and restoreArguments reads them (or saved state) back
 * before onCreateDialog builds the toolbar, filename field and list. A FileList holds the current
 * directory and its sorted entries, and FileAdapter renders them. Row clicks either update the
 * selection or call navigateTo to reload. Toolbar actions open, save, rename or delete the current
 * entry through follow-up dialogs, which refuse to act on the file at the original path.
 */
package com.evlerex.android.filechooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.evlerex.android.itemclick.RecyclerItemClicks;
import com.evlerex.android.filechooser.util.FileTypes;
import com.evlerex.android.kpoptube.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileChooserDialog extends DialogFragment implements Toolbar.OnMenuItemClickListener {

    private FileList.FilterMode filterMode;
    private DialogMode mode;
    private FileAdapter adapter;
    private RecyclerView recyclerView;
    private FileList fileList;
    private String extension;
    /**
     * Holds "." plus the extension and is built in restoreArguments even when the extension is
     * empty; applyExtension checks the extension first, so an empty one appends nothing.
     */
    private String dotExtension;
    private String originalPath;
    private String appName;
    /**
     * Index into fileList.getFiles() of the last clicked non-parent row, or -1 when there is none.
     * It is only meaningful for the list loaded at the time of the click, so navigateTo resets it.
     */
    private int selectedPosition = -1;
    private FileChosenListener listener;
    /**
     * Passed back unchanged in every onFileChosen call, so one listener can tell several dialogs
     * apart.
     */
    private int callerId;
    /**
     * The file at the original path, or null when that path is empty. Overwriting, renaming and
     * deleting this exact file are refused.
     */
    private File originalFile;
    private String defaultFileName;
    private TextInputLayout filenameLayout;
    private TextInputEditText filenameInput;
    private Toolbar toolbar;

    /**
     * Both values live only in fields, not in the arguments or the saved state, so after the
     * fragment is recreated they must be set again. Every report is skipped while listener is
     * null.
     */
    public void setListener(int callerId, FileChosenListener listener) {
        this.callerId = callerId;
        this.listener = listener;
    }

    /**
     * Per-mode title string, formatted with the app name, and toolbar menu resource.
     */
    private enum DialogMode {
        OPEN(R.string.open_appname, R.menu.menu_openfile_dialog),
        SAVE(R.string.save_appname, R.menu.menu_savefile_dialog);

        private int titleRes;
        private int menuRes;

        DialogMode(int titleRes, int menuRes) {
            this.titleRes = titleRes;
            this.menuRes = menuRes;
        }

        public int getMenuRes() {
            return menuRes;
        }
    }

    /**
     * Open mode lists directories plus files that match the extension (USER_FILES filter), and
     * starts with an empty default file name.
     */
    public static FileChooserDialog newOpenDialog(String extension, String originalPath, String appName) {
        return createInstance(DialogMode.OPEN, FileList.FilterMode.USER_FILES, extension, originalPath, appName, "");
    }

    /**
     * Save mode without a suggested name; the filename field starts empty, so Save starts
     * disabled.
     */
    public static FileChooserDialog newSaveDialog(String extension, String originalPath, String appName) {
        return createInstance(DialogMode.SAVE, FileList.FilterMode.USER_FILES, extension, originalPath, appName, "");
    }

    /**
     * defaultFileName is sanitized in createInstance before it reaches the field.
     */
    public static FileChooserDialog newSaveDialog(String extension, String originalPath, String appName, String defaultFileName) {
        return createInstance(DialogMode.SAVE, FileList.FilterMode.USER_FILES, extension, originalPath, appName, defaultFileName);
    }

    /**
     * Keeps every setting in the arguments bundle rather than in fields, so the settings survive
     * recreation. restoreArguments and onSaveInstanceState use the same keys and must stay in step
     * with these.
     */
    private static FileChooserDialog createInstance(DialogMode type, FileList.FilterMode filterType, String extension, String originalPath, String appName, String defaultFileName) {
        FileChooserDialog dialog = new FileChooserDialog();
        Bundle args = new Bundle();
        args.putSerializable("atp", type);
        args.putSerializable("aft", filterType);
        args.putString("aext", extension);
        args.putString("aofp", originalPath);
        args.putString("aan", appName);
        // Each excluded character becomes an underscore, so "a/b:c" turns into "a_b_c". The typing
        // filter in onCreateDialog drops the same characters instead.
        defaultFileName = FileNameSanitizer.replaceChars(defaultFileName, "?:'\"*|/\\<>\n", "_");
        args.putString("adfn", defaultFileName);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Appends dotExtension unless the name already ends with it. With extension "txt", "notes"
     * becomes "notes.txt" and "notes.txt" stays as it is. The check is case-sensitive, so
     * "notes.TXT" becomes "notes.TXT.txt".
     */
    private String applyExtension(String filename) {
        if ((!TextUtils.isEmpty(extension)) && (!filename.endsWith(dotExtension))) {
            filename += dotExtension;
        }
        return filename;
    }

    @Override
    public Dialog onCreateDialog(Bundle inState) {
        // Saved state wins over the original arguments. mode, extension and the other fields must
        // be set here because the toolbar menu and the file list below read them.
        if (inState != null) {
            restoreArguments(inState);
        } else {
            Bundle args = getArguments();

            if (args != null) {
                restoreArguments(args);
            }
        }
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.fragment_filechooser, null, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // OPEN and SAVE each inflate their own menu, which is why setSaveEnabled checks for a
        // missing item.
        toolbar.inflateMenu(mode.getMenuRes());
        toolbar.setOnMenuItemClickListener(this);
        filenameLayout = (TextInputLayout) view.findViewById(R.id.filename_input_container);
        filenameInput = (TextInputEditText) view.findViewById(R.id.filename_input);
        // The text is set before the watcher is added, so it triggers no validation; the show
        // listener below handles an empty starting name instead.
        filenameInput.setText(defaultFileName);
        if (mode == DialogMode.SAVE) {
            filenameLayout.setVisibility(View.VISIBLE);
            filenameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Whitespace-only names count as empty, so Save is enabled only for a name
                    // with at least one non-space character.
                    String filename = editable.toString().trim();

                    if (filename.length() < 1) {
                        filenameLayout.setError(getString(R.string.empty_filename_error));
                        setSaveEnabled(false);
                    } else {
                        filenameLayout.setError(null);
                        setSaveEnabled(true);
                    }
                }
            });
            // Each excluded character of the inserted text is dropped. Returning null keeps the text
            // as typed. Uses the same set as createInstance.
            InputFilter filenameFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence charSequence, int startIndex, int endIndex, Spanned dest, int dstart, int dend) {
                    if (charSequence.length() < 1)
                        return null;

                    String kept = FileNameSanitizer.replaceChars(charSequence.toString(), "?:'\"*|/\\<>\n", "");
                    return kept.length() < charSequence.length() ? kept : null;
                }
            };

            // Typed names are also capped at 50 characters.
            filenameInput.setFilters(new InputFilter[]{filenameFilter, new InputFilter.LengthFilter(50)});
        }

        fileList = createFileList();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // RecyclerView treats its own size as independent of adapter content, which lets it skip
        // relaying itself out on item changes.
        recyclerView.setHasFixedSize(true);

        // Predictive item animations are turned off for this list, whose contents are replaced
        // wholesale with notifyDataSetChanged on each directory load.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClicks.ItemClickTouchListener(getContext(), recyclerView, new RecyclerItemClicks.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // When showParent is set, row 0 is the parent-directory entry, so a click there
                // goes up one level instead of selecting.
                if (fileList.isShowParent() && position == 0) {
                    List<FileEntry> files = fileList.getFiles();

                    if (files != null) {
                        FileEntry entry = files.get(position);

                        if (entry != null) {
                            File file = entry.getFile();
                            navigateTo(file);
                        }
                    }
                } else {
                    List<FileEntry> files = fileList.getFiles();

                    if (files != null) {
                        FileEntry entry = files.get(position);

                        if (entry != null) {
                            // Clears the previous highlight before marking the new row. Only
                            // regular files are ever highlighted, so only they need clearing.
                            if (selectedPosition > -1) {
                                FileEntry oldEntry = files.get(selectedPosition);

                                if (oldEntry.isRegularFile()) {
                                    oldEntry.setSelected(false);
                                    adapter.notifyItemChanged(selectedPosition);
                                }
                            }
                            if (entry.isRegularFile()) {
                                entry.setSelected(true);
                                adapter.notifyItemChanged(position);
                            }
                            // Recorded even for directory rows; navigateTo resets it to -1
                            // straight afterwards.
                            selectedPosition = position;

                            File file = entry.getFile();

                            // FileList builds directory entries with regularFile false, so
                            // clicking a listed directory enters it through navigateTo.
                            if (file.isDirectory()) {
                                if (entry.isRegularFile()) {
                                    fileList.setCurrentEntry(entry);
                                    filenameInput.setText(entry.getFile().getName());
                                } else {
                                    navigateTo(file);
                                }
                            } else if (file.isFile()) {
                                // The file becomes the current entry that Open, Rename and Delete
                                // act on, and its name fills the filename field. In save mode,
                                // clicking a file therefore targets it for overwrite.
                                fileList.setCurrentEntry(entry);
                                filenameInput.setText(entry.getFile().getName());
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press on the parent row also goes up one level; on a plain file it does
                // nothing.
                if (fileList.isShowParent() && position == 0) {
                    List<FileEntry> files = fileList.getFiles();

                    if (files != null) {
                        FileEntry entry = files.get(position);

                        if (entry != null) {
                            File file = entry.getFile();
                            navigateTo(file);
                        }
                    }
                } else {
                    List<FileEntry> files = fileList.getFiles();

                    if (files != null) {
                        FileEntry entry = files.get(position);

                        if (entry != null) {
                            if (entry.isRegularFile()) {
                                File file = entry.getFile();

                                if (file.isDirectory()) {
                                    navigateTo(file);
                                }
                            }
                        }
                    }
                }
            }
        }));

        adapter = new FileAdapter();
        recyclerView.setAdapter(adapter);

        // A null directory makes FileList fall back to its root, so the dialog always opens at the
        // external files directory.
        fileList.loadDirectory(null);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The title resource is formatted with appName, which restoreArguments sets to "app" when
        // it is empty.
        dialogBuilder.setTitle(context.getString(mode.titleRes, appName));
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setView(view);

        final AlertDialog dialog = dialogBuilder.create();
        // The default name was set before the watcher existed, so an empty default is flagged here
        // once the dialog is shown. A non-empty default needs no check.
        if (mode == DialogMode.SAVE) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    String filename = filenameInput.getText().toString().trim();
                    if (filename.length() < 1) {
                        filenameLayout.setError(getString(R.string.empty_filename_error));
                        setSaveEnabled(false);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Reads the settings written by createInstance or onSaveInstanceState. Missing strings fall
     * back to empty, and an empty original path leaves originalFile null, so no file is protected.
     */
    private void restoreArguments(Bundle args) {
        mode = (DialogMode) args.getSerializable("atp");
        filterMode = (FileList.FilterMode) args.getSerializable("aft");
        extension = args.getString("aext", "");
        dotExtension = "." + extension;
        originalFile = null;
        originalPath = args.getString("aofp", "");
        if (!TextUtils.isEmpty(originalPath)) {
            originalFile = new File(originalPath);
        }
        appName = args.getString("aan", "");
        if (TextUtils.isEmpty(appName)) {
            appName = "app";
        }
        defaultFileName = args.getString("adfn", "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("atp", mode);
        outState.putSerializable("aft", filterMode);
        outState.putString("aext", extension);
        outState.putString("aofp", originalPath);
        outState.putString("aan", appName);
        outState.putString("adfn", defaultFileName);
    }

    /**
     * Enables or disables the Save item when the inflated menu has one; a menu without it is left
     * untouched.
     */
    private void setSaveEnabled(boolean enabled) {
        MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Reloads the list for dir, with FileList falling back to the root for null or a
     * non-directory. It then drops the stale selection index, refreshes every row and scrolls back
     * to the top.
     */
    private void navigateTo(File dir) {
        selectedPosition = -1;
        fileList.loadDirectory(dir);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_open) {
            FileEntry entry = fileList.getCurrentEntry();

            // Only a file entry is opened. While the current entry is still the directory itself
            // (regularFile false), the action does nothing and the dialog stays open.
            if (entry.isRegularFile()) {
                if (listener != null) {
                    listener.onFileChosen(callerId, entry.getFile());
                }
                dismiss();
            }
        } else if (menuItem.getItemId() == R.id.action_save) {
            File parentDir = fileList.getCurrentDir();
            String filename = filenameInput.getText().toString().trim();
            // The trimmed name gets the extension, so " song " with extension "mp3" becomes
            // "song.mp3", placed in the directory now shown.
            filename = applyExtension(filename);
            File destFile = new File(parentDir, filename);

            // An existing target needs confirmation, except the original file, which cannot be
            // saved over and gets a refusal dialog instead.
            if (destFile.exists()) {
                if (originalFile == null) {
                    confirmOverwrite(destFile);
                } else {
                    if (originalFile.equals(destFile)) {
                        showCannotSaveDialog(destFile);
                    } else {
                        confirmOverwrite(destFile);
                    }
                }
            } else {
                // A name not yet present is reported at once and the dialog closes; no file is
                // written here.
                if (listener != null) {
                    listener.onFileChosen(callerId, destFile);
                }
                dismiss();
            }
        } else if (menuItem.getItemId() == R.id.action_rename) {
            FileEntry entry = fileList.getCurrentEntry();

            if (entry.isRegularFile()) {
                File file = entry.getFile();
                // Rename refuses the original file, using the same pattern of checks as save.
                if (originalFile == null) {
                    showRenameDialog(file);
                } else {
                    if (originalFile.equals(file)) {
                        showCannotRenameDialog(file);
                    } else {
                        showRenameDialog(file);
                    }
                }
            }
        } else if (menuItem.getItemId() == R.id.action_delete) {
            FileEntry entry = fileList.getCurrentEntry();

            if (entry.isRegularFile()) {
                File file = entry.getFile();
                // Delete refuses the original file in the same way.
                if (originalFile == null) {
                    confirmDelete(file);
                } else {
                    if (originalFile.equals(file)) {
                        showCannotDeleteDialog(file);
                    } else {
                        confirmDelete(file);
                    }
                }
            }
        } else return false;
        return true;
    }

    /**
     * Browsing is rooted at the app-specific external files directory with restricted set, so no
     * parent row is offered at that root.
     */
    private FileList createFileList() {
        Context context = getContext();
        File root = context.getExternalFilesDir(null);
        return new FileList(context, root, true, filterMode, extension);
    }

    /**
     * Renders fileList.getFiles() directly, so every reload of that list must be followed by
     * notifyDataSetChanged, as navigateTo and the initial load do.
     */
    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.fragment_filechooser_item, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            // The holder's current adapter position replaces the passed one before the list is
            // indexed.
            position = holder.getBindingAdapterPosition();
            List<FileEntry> files = fileList.getFiles();

            if (files != null) {
                FileEntry entry = files.get(position);
                File file = entry.getFile();

                // When a parent row exists, row 0 gets the up icon whatever its file type. Other
                // rows get the folder, image, video, audio or generic icon, checked in that order.
                if (fileList.isShowParent()) {
                    if (file != null) {
                        holder.nameText.setText(file.getName());
                        if (position == 0) {
                            holder.icon.setImageResource(R.drawable.ic_subdirectory_up_black_48dp);
                        } else if (file.isDirectory()) {
                            holder.icon.setImageResource(R.drawable.ic_folder_black_48dp);
                        } else if (FileTypes.isImage(file)) {
                            holder.icon.setImageResource(R.drawable.ic_photo_black_48dp);
                        } else if (FileTypes.isVideo(file)) {
                            holder.icon.setImageResource(R.drawable.ic_videocam_black_48dp);
                        } else if (FileTypes.isAudio(file)) {
                            holder.icon.setImageResource(R.drawable.ic_audiotrack_black_48dp);
                        } else {
                            holder.icon.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
                        }
                    }
                } else {
                    if (file != null) {
                        holder.nameText.setText(file.getName());
                        if (file.isDirectory()) {
                            holder.icon.setImageResource(R.drawable.ic_folder_black_48dp);
                        } else if (FileTypes.isImage(file)) {
                            holder.icon.setImageResource(R.drawable.ic_photo_black_48dp);
                        } else if (FileTypes.isVideo(file)) {
                            holder.icon.setImageResource(R.drawable.ic_videocam_black_48dp);
                        } else if (FileTypes.isAudio(file)) {
                            holder.icon.setImageResource(R.drawable.ic_audiotrack_black_48dp);
                        } else {
                            holder.icon.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
                        }
                    }
                }

                // Both cases set a background because holders are recycled; without the reset, a
                // reused row would keep a previous highlight.
                if (entry.isRegularFile() && entry.isSelected()) {
                    holder.container.setBackgroundColor(Color.parseColor("#567845"));
                } else {
                    holder.container.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        }

        @Override
        public int getItemCount() {
            List<FileEntry> files = fileList.getFiles();

            // Without a list there are zero rows.
            return files != null ? files.size() : 0;
        }

        /**
         * Caches the row's container, icon and name views, looked up once at creation.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout container;
            public ImageView icon;
            public TextView nameText;

            public FileViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.item_container);
                icon = (ImageView) view.findViewById(R.id.item_icon);
                nameText = (TextView) view.findViewById(R.id.item_name);
            }
        }
    }

    /**
     * Reports destFile to the listener and closes the chooser only after the user agrees;
     * cancelling leaves the chooser open.
     */
    private void confirmOverwrite(final File destFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirm_overwrite);
        builder.setMessage(R.string.confirm_overwrite_msg);
        builder.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onFileChosen(callerId, destFile);
                }
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The three refusal dialogs differ only in their title string. Each names the file and uses
     * appName in a shared message.
     */
    private void showCannotSaveDialog(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.cannot_save_file, file.getName()));
        builder.setMessage(getString(R.string.file_is_open_msg, appName));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void showCannotRenameDialog(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.cannot_rename_file, file.getName()));
        builder.setMessage(getString(R.string.file_is_open_msg, appName));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void showCannotDeleteDialog(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.cannot_delete_file, file.getName()));
        builder.setMessage(getString(R.string.file_is_open_msg, appName));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * deleteQuietly returns false instead of throwing when deletion fails. The list is reloaded
     * only on success, which also clears the selection.
     */
    private void confirmDelete(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirm_deletion);
        builder.setMessage(R.string.confirm_deletion_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (FileUtils.deleteQuietly(file)) {
                    navigateTo(fileList.getCurrentDir());
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    /**
     * Builds a one-field dialog for the new name of file. The typed name gets the extension
     * applied and stays in the directory now shown.
     */
    private void showRenameDialog(final File file) {

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.filename_input, null);
        final TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.filename_input_container);
        final TextInputEditText input = (TextInputEditText) view.findViewById(R.id.filename_input);
        // The text is set before the watcher exists, because AlertDialog.getButton returns null
        // until the dialog is shown. The OK button therefore starts enabled with the current name.
        input.setText(file.getName());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.rename);
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // moveFile throws when the target exists or the move fails. The user is then told
                // that the file was not renamed, and the list is left as it is.
                try {
                    File parentDir = fileList.getCurrentDir();
                    String filename = input.getText().toString().trim();
                    filename = applyExtension(filename);
                    File destFile = new File(parentDir, filename);
                    FileUtils.moveFile(file, destFile);
                    navigateTo(parentDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.cannot_rename_file, file.getName()), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();
        // Validates each edit. Empty names, and names that already exist in the current directory
        // once the extension is added, disable OK and show an error.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String filename = editable.toString().trim();

                if (filename.length() < 1) {
                    layout.setError(getString(R.string.empty_filename_error));
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setEnabled(false);
                } else {
                    File parentDir = fileList.getCurrentDir();
                    filename = input.getText().toString().trim();
                    filename = applyExtension(filename);
                    File destFile = new File(parentDir, filename);

                    if (destFile.exists()) {
                        layout.setError(getString(R.string.filename_already_exists_error));
                        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn.setEnabled(false);
                    } else {
                        layout.setError(null);
                        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn.setEnabled(true);
                    }
                }
            }
        });

        // Showing the dialog creates the buttons that the watcher reaches through getButton, so
        // edits can only be validated after this call.
        dialog.show();
    }

    /**
     * Receives the caller id given to setListener and the chosen or confirmed file; in save mode
     * the file may not exist yet.
     */
    public interface FileChosenListener {
        void onFileChosen(int callerId, File file);
    }
}
