// Stand-in for the crash-reporting SDK (Fabric), which cannot be had here: it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
