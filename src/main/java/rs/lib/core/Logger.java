/*
 * Writes debug and error text to the Android log under one fixed tag; errors get a severity
 * prefix.
 */
package rs.lib.core;

import android.util.Log;

public final class Logger {

    public static final void debug(String text) {
        Log.d("YoPrint", String.valueOf(text));
    }

    public static final void error(String text) {
        Log.e("YoPrint", " [SEVERE] " + text);
    }
}
