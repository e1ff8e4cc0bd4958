/*
 * Shows a single-choice dialog of home sections, saves the one chosen and returns its title
 * resource to the caller. start launches the activity for a result; onCreate checks the stored
 * section in the dialog.
 */
package com.evlerex.android.kpoptube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings: the section the main screen opens with. Choosing one saves it and answers request 8001
 * with its title resource in the extra "ah".
 */
public class SettingsActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 8001;

    /**
     * context is used only to build the Intent; the result goes back to caller.
     */
    public static void start(Context context, Activity caller) {
        caller.startActivityForResult(new Intent(context, SettingsActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        final KpopTubeHelper.HomeSection selected = KpopTubeHelper.HomeSection.loadSelected(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.home)
                .setSingleChoiceItems(KpopTubeHelper.HomeSection.getTitles(this), selected.ordinal(), (dialog, which) -> {
                    final KpopTubeHelper.HomeSection section = KpopTubeHelper.HomeSection.fromIndex(which);
                    KpopTubeHelper.HomeSection.saveSelected(this, section);
                    setResult(Activity.RESULT_OK, new Intent().putExtra("ah", section.getTitleRes()));
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
