/*
 * Builds and immediately shows a platform AlertDialog from optional parts, in two overloads: one
 * takes text as CharSequence, the other takes string resource ids. Each part is set only when it
 * is given, so a caller leaves out a title, message or button by passing null or empty text, or
 * resource id 0, and the dialog shows just the remaining parts.
 */
package com.evlerex.android.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class AlertDialogs {

    public static void showAlertDialog(Context context, CharSequence title, CharSequence message,
                                       boolean cancelable, CharSequence positiveButtonText, DialogInterface.OnClickListener positiveButtonListener,
                                       CharSequence neutralButtonText, DialogInterface.OnClickListener neutralButtonListener,
                                       CharSequence negativeButtonText, DialogInterface.OnClickListener negativeButtonListener ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        // TextUtils.isEmpty treats both null and zero-length text as absent, so the title is left
        // off in either case; the same test guards the message and each button below.
        if( !TextUtils.isEmpty( title ) ) {
            builder.setTitle( title );
        }

        if( !TextUtils.isEmpty( message ) ) {
            builder.setMessage( message );
        }

        // When false, the back key does not dismiss the dialog, so one of the buttons must close
        // it.
        builder.setCancelable( cancelable );

        // A listener is attached only together with its button text; if the text is empty, the
        // listener is ignored even when it is non-null.
        if( !TextUtils.isEmpty( positiveButtonText ) ) {
            builder.setPositiveButton( positiveButtonText, positiveButtonListener );
        }

        if( !TextUtils.isEmpty( neutralButtonText ) ) {
            builder.setNeutralButton( neutralButtonText, neutralButtonListener );
        }

        if( !TextUtils.isEmpty( negativeButtonText ) ) {
            builder.setNegativeButton( negativeButtonText, negativeButtonListener );
        }

        // show() creates and displays the dialog in one step and its result is dropped, so callers
        // keep no handle to the dialog and hear from it only through the button listeners.
        builder.show();
    }

    public static void showAlertDialog( Context context, int titleResources, int messageResources,
                                        boolean cancelable, int positiveButtonTextResources, DialogInterface.OnClickListener positiveButtonListener,
                                        int neutralButtonTextResources, DialogInterface.OnClickListener neutralButtonListener,
                                        int negativeButtonTextResources, DialogInterface.OnClickListener negativeButtonListener ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        // Zero is not a valid resource id, so this overload uses it as the marker for leaving out
        // the title, the message or a button.
        if( titleResources != 0 ) {
            builder.setTitle( titleResources );
        }

        if( messageResources != 0 ) {
            builder.setMessage( messageResources );
        }

        builder.setCancelable( cancelable );

        if( positiveButtonTextResources != 0 ) {
            builder.setPositiveButton( positiveButtonTextResources, positiveButtonListener );
        }

        if( neutralButtonTextResources != 0 ) {
            builder.setNeutralButton( neutralButtonTextResources, neutralButtonListener );
        }

        if( negativeButtonTextResources != 0 ) {
            builder.setNegativeButton( negativeButtonTextResources, negativeButtonListener );
        }

        builder.show();
    }
}
