// Stand-in for Fabric's SDK (io.fabric.sdk.android), which no package registry serves. It starts the
// kits it is given once per process; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static volatile boolean ourInitialized;

    private Fabric() {
    }

    public static boolean isInitialized() {
        return ourInitialized;
    }

    public static synchronized void with(Context context, Kit... kits) {
        if (ourInitialized) {
            return;
        }
        for (Kit kit : kits) {
            kit.onStart(context);
        }
        ourInitialized = true;
    }
}
