// Stand-in for Fabric's SDK (io.fabric.sdk.android), which no package registry serves: a kit is a
// component that Fabric.with() starts. Only what the app calls.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected void onStart(Context context) {
    }
}
