// Stand-in for Crashlytics (com.crashlytics.android), which no package registry serves. It keeps
// the custom keys and the log lines of this process, and writes each reported exception with
// them to the Android log instead of sending a report to a server.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static final Map<String, String> ourKeys = new LinkedHashMap<>();
    private static final List<String> ourLog = new ArrayList<>();

    public static void log(String message) {
        synchronized (ourLog) {
            ourLog.add(message);
            // Trims by line count, dropping the oldest past 64 lines, unlike Crashlytics, which
            // caps its log by size (64 KB).
            if (ourLog.size() > MAX_LOG_LINES) {
                ourLog.remove(0);
            }
        }
    }

    public static void logException(Throwable e) {
        StringBuilder report = new StringBuilder("non-fatal report");
        synchronized (ourKeys) {
            for (Map.Entry<String, String> entry : ourKeys.entrySet()) {
                report.append("\n  ").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        synchronized (ourLog) {
            for (String line : ourLog) {
                report.append("\n  log: ").append(line);
            }
        }
        Log.w(TAG, report.toString(), e);
    }

    public static void setString(String key, String value) {
        synchronized (ourKeys) {
            // No key limit here, unlike Crashlytics, which keeps at most 64 custom keys.
            ourKeys.put(key, value);
        }
    }

    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public static void setLong(String key, long value) {
        setString(key, Long.toString(value));
    }

    public static void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public static void setFloat(String key, float value) {
        setString(key, Float.toString(value));
    }

    public static void setDouble(String key, double value) {
        setString(key, Double.toString(value));
    }
}
