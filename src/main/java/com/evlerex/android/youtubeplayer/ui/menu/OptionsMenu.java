package com.evlerex.android.youtubeplayer.ui.menu;

import android.view.View;

/** The menu of the player's menu button. */
public interface OptionsMenu {
    void show(View anchor);
}
