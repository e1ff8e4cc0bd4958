// Stand-in for the crash-reporting SDK (Crashlytics), which cannot be had here: it does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
