// Stand-in for the crash-reporting SDK (Fabric), which cannot be had here: it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
