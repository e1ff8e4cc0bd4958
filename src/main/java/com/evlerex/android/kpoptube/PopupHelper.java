/*
 * Static helpers for one-off help dialogs and their "don't show again" flags. The flags are
 * booleans in the default SharedPreferences that read as true until written. The info dialog's
 * negative button writes false for its key, while the What's New dialog records its choice through
 * VersionPrefs instead. Both dialogs use the scrolling message layout and close on an outside
 * touch. They offer the opt-out button only when cancelable is true.
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evlerex.android.download.VersionPrefs;

public class PopupHelper {

    public static void showWhatsNewDialog(Context context, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View contentView = inflater.inflate(R.layout.dialog_with_scrollview, null);
        final TextView messageView = (TextView)contentView.findViewById(R.id.dialog_message);
        messageView.setText(R.string.whats_new_msg);

        builder.setTitle(R.string.whats_new_title);
        builder.setView(contentView);
        // A null listener lets OK simply dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        if (cancelable) {
            builder.setNegativeButton(R.string.not_see_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VersionPrefs.setWhatsNewPopupEnabled(context, false);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * True until setShowSearchPopup(context, false) runs, since a missing key defaults to true.
     */
    public static boolean shouldShowSearchPopup(Context context) {
        return getPopupFlag(context, "show_search_popup");
    }

    public static void setShowSearchPopup(Context context, boolean flag) {
        setPopupFlag(context, "show_search_popup", flag);
    }

    public static boolean shouldShowMyVideoPopup(Context context) {
        return getPopupFlag(context, "show_my_video_popup");
    }

    /**
     * Showing the popup does not clear the flag; only the "not see again" button does, and only
     * when cancelable.
     */
    public static void showMyVideoPopup(Context context, boolean cancelable) {
        showInfoDialog(context, cancelable, R.string.help, R.string.my_video_msg, "show_my_video_popup");
    }

    private static boolean getPopupFlag(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, true);
    }

    private static void setPopupFlag(Context context, String key, boolean flag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, flag);
        // commit writes synchronously, so a following getPopupFlag sees the new value.
        editor.commit();
    }

    private static void showInfoDialog(Context context, boolean cancelable, int title, int message, String key) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View contentView = inflater.inflate(R.layout.dialog_with_scrollview, null);
        final TextView messageView = (TextView)contentView.findViewById(R.id.dialog_message);
        messageView.setText(message);

        builder.setTitle(title);
        builder.setView(contentView);
        builder.setPositiveButton(android.R.string.ok, null);
        if (cancelable) {
            builder.setNegativeButton(R.string.not_see_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setPopupFlag(context, key, false);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
