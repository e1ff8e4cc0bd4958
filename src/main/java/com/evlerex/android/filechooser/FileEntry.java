/*
 * Pairs a listed File with a regular-file flag fixed at creation and a changeable selection flag
 * used for row highlighting.
 */
package com.evlerex.android.filechooser;

import java.io.File;

class FileEntry {
    private File file;
    private boolean selected;
    private boolean regularFile;

    boolean isRegularFile() {
        return regularFile;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    File getFile() {
        return file;
    }

    FileEntry(File file, boolean isFile, boolean selected) {
        this.file = file;
        this.regularFile = isFile;
        this.selected = selected;
    }

    /**
     * The parent entry is never regular, so clicks on it navigate.
     */
    FileEntry getParentEntry() {
        return new FileEntry(file.getParentFile(), false, false);
    }
}
