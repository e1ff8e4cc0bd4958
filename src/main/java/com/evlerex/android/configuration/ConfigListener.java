/*
 * Callbacks that AppConfiguration calls for XML elements it doesn't recognise and for saving or
 * restoring extra bundle state.
 */
package com.evlerex.android.configuration;

import android.content.Context;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

public interface ConfigListener {
    void onCustomTag(Context context, XmlPullParser parser);

    void onSave(Bundle customizedState);

    void onRestore(Bundle customizedState);
}
