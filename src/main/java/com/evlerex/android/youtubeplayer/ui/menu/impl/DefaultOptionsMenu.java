/*
 * Shows a PopupMenu anchored to the view passed to show; each call builds a new popup from the
 * context given at construction.
 */
package com.evlerex.android.youtubeplayer.ui.menu.impl;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.evlerex.android.youtubeplayer.ui.menu.OptionsMenu;

/** A popup menu under the menu button. */
public class DefaultOptionsMenu implements OptionsMenu {
    private final Context context;

    public DefaultOptionsMenu(Context context) {
        this.context = context;
    }

    @Override
    public void show(View anchor) {
        new PopupMenu(context, anchor).show();
    }
}
