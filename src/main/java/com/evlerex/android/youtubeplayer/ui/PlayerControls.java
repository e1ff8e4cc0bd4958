/*
 * Lets callers set the player title and reach an options menu that may be absent.
 */
package com.evlerex.android.youtubeplayer.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerex.android.youtubeplayer.ui.menu.OptionsMenu;

public interface PlayerControls {

  @Nullable
  OptionsMenu getOptionsMenu();

  void setTitle(@NonNull String title);
}
