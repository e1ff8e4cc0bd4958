/*
 * Keeps the directory being browsed below a root, together with the filtered, sorted entries shown
 * for it. loadDirectory replaces the entry list, current directory and current entry in one call,
 * and prepends a parent entry unless restricted browsing is at the root. The dialog reads the list
 * through getFiles and isShowParent and sets the current entry when a file is clicked.
 */
package com.evlerex.android.filechooser;

import android.content.Context;

import com.evlerex.android.filechooser.util.FileTypes;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class FileList {
    private Context context;
    private File rootDir;
    private File currentDir;
    private FileEntry currentEntry;
    /**
     * Replaced rather than changed in place by each loadDirectory, so a list taken earlier from
     * getFiles goes stale.
     */
    private List<FileEntry> files = new LinkedList<>();
    private boolean restricted;
    private FilterMode filterMode;
    private String extension;
    private boolean showParent;

    enum FilterMode {ALL_FILES, DIRECTORY_ONLY, IMAGE_ONLY, VIDEO_ONLY, AUDIO_ONLY, USER_FILES}

    public List<FileEntry> getFiles() {
        return files;
    }

    public File getCurrentDir() {
        return currentDir;
    }

    public FileEntry getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentEntry(FileEntry newEntry) {
        currentEntry = newEntry;
    }

    public boolean isShowParent() {
        return showParent;
    }

    FileList(Context context, File rootDir, boolean restricted, FilterMode filterMode, String extension) {
        this.rootDir = rootDir;
        this.restricted = restricted;
        this.currentDir = rootDir;
        // Until the first load, the current entry is the root itself, flagged not regular.
        this.currentEntry = new FileEntry(rootDir, false, false);
        this.filterMode = filterMode;
        this.extension = extension;
        this.context = context;
    }

    public void loadDirectory(File dir) {
        File newDir;

        // A null or non-directory argument, such as a directory deleted since listing, falls back
        // to the root.
        if (dir == null || !dir.isDirectory()) {
            newDir = rootDir;
        } else {
            newDir = dir;
        }

        List<FileEntry> newFiles = new LinkedList<>();
        // No parent entry when browsing is restricted and already at the root
        showParent = true;
        if (restricted && newDir.equals(rootDir)) showParent = false;

        File[] files = newDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Directories pass every mode except none, so the user can still descend;
                // USER_FILES keeps only the files that match the extension.
                switch (filterMode) {
                    case ALL_FILES:
                        return true;
                    case AUDIO_ONLY:
                        return FileTypes.isAudio(file) || file.isDirectory();
                    case IMAGE_ONLY:
                        return FileTypes.isImage(file) || file.isDirectory();
                    case VIDEO_ONLY:
                        return FileTypes.isVideo(file) || file.isDirectory();
                    case DIRECTORY_ONLY:
                        return file.isDirectory();
                    case USER_FILES:
                        return FileTypes.matchesExtension(file, extension) || file.isDirectory();
                }
                return false;
            }
        });
        // listFiles returns null when the directory cannot be read, which leaves the list empty.
        if (files != null) {
            for (File file : files) {
                FileEntry entry = new FileEntry(file, file.isFile(), false);
                newFiles.add(entry);
            }
        }

        this.files = new LinkedList<>(newFiles);
        // Directories come first, then files, each group ordered by name ignoring case. For
        // example, directory "z" and files "b" and "A.txt" sort as z, A.txt, b.
        Collections.sort(this.files, new Comparator<FileEntry>() {

            @Override
            public int compare(FileEntry e1, FileEntry e2) {
                return compareEntries(e1, e2);
            }

            public int compareEntries(FileEntry file1, FileEntry file2) {
                File f1 = file1.getFile();
                File f2 = file2.getFile();

                if (f1.isDirectory() && f2.isDirectory())
                    return f1.getName().compareToIgnoreCase(f2.getName());
                else if (f1.isDirectory() && !f2.isDirectory())
                    return -1;
                else if (!f1.isDirectory() && f2.isDirectory())
                    return 1;
                else if (!f1.isDirectory() && !f2.isDirectory())
                    return f1.getName().compareToIgnoreCase(f2.getName());

                return 0;
            }
        });
        currentDir = newDir;
        currentEntry = new FileEntry(newDir, false, false);

        // Inserted after sorting, so the parent row always stays at index 0.
        addParentEntry();
    }

    private void addParentEntry() {
        if (showParent) {
            files.add(0, currentEntry.getParentEntry());
        }
    }
}
