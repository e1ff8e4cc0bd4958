package com.evlerex.android.kpoptube.lib;

/** A page told by its host pager whether it is the one shown. */
public interface OnValueChangedListener {
    void setSaveEnabled(boolean enabled);
}
