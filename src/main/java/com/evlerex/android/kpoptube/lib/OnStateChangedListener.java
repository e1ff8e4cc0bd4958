package com.evlerex.android.kpoptube.lib;

/** A page that follows the host's lock button. */
public interface OnStateChangedListener {
    void onStateChanged(boolean locked);
}
