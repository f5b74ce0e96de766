/*
 * Static logging hub that also stores global debug switches. Plain and tagged messages go to
 * logcat, to Crashlytics when enabled, and, when logBuffered is set, to an in-memory timestamped
 * buffer that getLogTail reads back. logSevere may also throw, and otherwise dispatches a "severe"
 * event on a lazily built Signal. Many of the other methods are aliases that forward into these
 * few paths.
 */
package rs.lib;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

public class Logger {
    public static boolean debugLogging = false;
    public static boolean verbose = false;
    public static boolean traceLogging = false;

    /**
     * -1 means no override; DeviceMetrics.initialize substitutes these for the real display width,
     * height and dpi.
     */
    public static int overrideWidth = -1;
    public static int overrideHeight = -1;
    public static int overrideDpi = -1;
    public static boolean DEBUG_MAP_MEMORY = false;
    public static boolean hideUi = false;
    public static boolean testMode = false;
    public static boolean memoryTracking = false;
    public static float scaleFactor = 1;
    public static float maxScale = 2.5f;
    public static long startTimeMs = 0;
    public static long lastTimeMs = 0;

    /**
     * Gates every Crashlytics call in this class; Crashlytics itself is started lazily through
     * ensureCrashlytics.
     */
    public static boolean crashlyticsEnabled = true;
    public static boolean sessionActive = false;

    public static boolean dumpEnabled = false;
    public static boolean logBuffered = false;
    public static boolean warningsEnabled = false;
    public static boolean errorReporting = false;
    public static boolean throwOnSevere = false;
    public static boolean throwOnError = false;
    /**
     * Built on first use by getSevereEvents; read it through that method, not the field.
     */
    private static Signal severeEvents;
    /**
     * logDebug replaces it with an empty buffer once it holds more than 1,000,000 characters.
     */
    public static StringBuffer logBuffer = new StringBuffer();
    public static String adsPackage = "rs.ads";
    public static boolean cacheEnabled = false;
    public static boolean networkLogging = false;
    public static boolean sampling = false;
    public static boolean analyticsEnabled = false;

    public static boolean crashSimulation = false;

    public static boolean debugOverlay = false;
    public static boolean profilingEnabled = false;
    public static boolean strictAssert = false;
    public static boolean verboseNetwork = false;
    public static boolean dumpOnExit = false;
    public static boolean silentMode = false;
    public static boolean showWarnings = true;
    public static boolean showInfo = true;

    // Build and run modes; set at start from the build type and debug options.
    public static boolean debug = false;
    public static boolean debugBuild = false;
    public static boolean debugMode = false;
    public static boolean isDebug = false;
    public static boolean isDebugMode = false;
    public static boolean debugEnabled = false;
    public static boolean debugMenuEnabled = false;
    public static boolean debugChecks = false;
    public static boolean debugRendering = false;
    public static boolean devMode = false;
    public static boolean betaMode = false;
    public static boolean internal = false;
    public static boolean isTest = false;
    public static boolean isTestMode = false;
    public static boolean isScreenshotMode = false;
    public static boolean isRecording = false;
    public static boolean storeShots = false;
    public static boolean videoCapture = false;
    public static boolean kioskMode = false;
    public static boolean serverSelection = false;
    public static boolean skipFlavorCheck = false;
    public static boolean allowContentLandscapes = false;
    public static boolean squareLayout = false;
    public static boolean isSmallScreen = false;
    public static boolean preserveEglContext = false;
    public static boolean ignorePause = false;
    public static int forcedViewWidth = -1;
    public static int forcedViewHeight = -1;
    /**
     * Slows animation timers down by this factor.
     */
    public static float density = 1f;

    // Logging switches.
    public static boolean logEnabled = false;
    public static boolean loggingEnabled = false;
    public static boolean verboseLogging = false;
    public static boolean verboseMode = false;
    public static boolean isVerbose = false;
    public static boolean verboseSlide = false;
    public static boolean traceEnabled = false;
    public static boolean tracingEnabled = false;
    public static boolean crashReportingEnabled = true;

    // Checks; the throwing ones are for debug builds.
    public static boolean isAssertEnabled = false;
    public static boolean assertsEnabled = false;
    public static boolean strictMode = false;
    public static boolean strictChecks = false;
    public static boolean threadCheckEnabled = false;
    public static boolean leakCheckEnabled = false;
    public static boolean failFast = false;
    public static boolean throwOnAssert = false;
    public static boolean throwOnCrash = false;
    public static boolean throwOnDoubleDispose = false;
    public static boolean throwOnNullResponse = false;

    // Counters of bitmap load threads.
    public static int loadThreadsRunning = 0;
    public static int loadThreadsTotal = 0;

    public Logger () {
    }

    public static void logDebug (String msg) {
        // Text longer than 4000 characters is split by recursion, and the earlier chunks go to
        // logcat only: a 9000-character message logs 4000, then 4000, then sends the last 1000
        // through the full path below.
        if (msg.length() > 4000) {
            Log.d("YoPrint", msg.substring(0, 4000));
            logDebug(msg.substring(4000));
            return;
        }
        Log.d("YoPrint", msg);
        if (crashlyticsEnabled) {
            // Crashlytics is skipped until RsSystemContext is initialized.
            if (ensureCrashlytics()) {
                Crashlytics.log(msg);
            }
        }
        if (logBuffered) {
            // Each line holds the formatted time, a dot, the milliseconds as ms % 1000 without
            // zero padding (7, not 007), a space and the message.
            long ms = TimeUtils.currentTimeMs();
            if (logBuffer.length() > 1000000) {
                logBuffer = new StringBuffer();
            }
            StringBuffer b = new StringBuffer();
            b.append(TimeUtils.formatTime(ms));
            b.append(".");
            b.append((ms % 1000));
            b.append(" ");
            b.append(msg);
            b.append("\n");
            logBuffer.append(b);
        }
    }

    /**
     * Returns false before RsSystemContext exists, because Fabric is started with its context;
     * otherwise it starts Fabric once and returns true.
     */
    public static boolean ensureCrashlytics () {
        if (!RsSystemContext.isInitialized()) {
            return false;
        }

        if (!Fabric.isInitialized()) {
            Fabric.with(RsSystemContext.getInstance().getContext(), new Crashlytics());
        }
        return true;
    }

    public static void logWithTag (String tag, String msg) {
        if (msg.length() > 4000) {
            Log.d("YoPrint", msg.substring(0, 4000));
            logWithTag(tag, msg.substring(4000));
            return;
        }
        Log.d(tag, msg);
        if (crashlyticsEnabled) {
            ensureCrashlytics();
            Crashlytics.log(String.format("%s::%s", tag, msg));
        }
        if (logBuffered) {
            long ms = TimeUtils.currentTimeMs();
            // Same line format as logDebug, with "tag: " before the message.
            logBuffer.append(TimeUtils.formatTime(ms)).append(".").append((ms % 1000)).append(" ").append(tag).append(": ").append(msg).append("\n");
        }
    }

    public static void logSevereTagged (String tag, String msg) {
        // The leading chunks go to logcat at debug level; only the last piece is logged as severe,
        // prefixed as tag::msg.
        if (msg.length() > 4000) {
            Log.d("YoPrint", msg.substring(0, 4000));
            logSevereTagged(tag, msg.substring(4000));
            return;
        }
        String m = String.format("%s::%s", tag, msg);
        logSevere(m);

    }

    /**
     * Steps run in order: logcat error, Crashlytics, buffer, optional throw, event. With
     * throwOnSevere set, the RuntimeException leaves before the "severe" event is dispatched; the
     * event's target is the message string.
     */
    public static void logSevere (String msg) {
        Log.e("YoPrint", " [SEVERE] " + msg);
        if (crashlyticsEnabled) {
            Crashlytics.log("[SEVERE] " + msg);
        }
        if (logBuffered) {
            logBuffer.append(msg).append("\n");
        }
        if (throwOnSevere) {
            throw new RuntimeException(msg);
        }

        Event e = new Event("severe");
        e.setTarget(msg);
        getSevereEvents().dispatch(e);
    }

    /**
     * Logs the stack trace text as a severe message, so throwOnSevere and the severe event apply
     * to it.
     */
    public static void logException (Exception e) {
        logSevere(Utils.stackTraceToString(e));
    }

    public static void logExceptionMessage (String m, Exception e) {
        logSevere(m + "\n" + Utils.stackTraceToString(e));
    }

    public static void reportStackTrace () {
        failWithStack(null);
    }

    /**
     * With throwOnError set, it throws before logging anything; otherwise it logs msg when
     * present, then the current call stack taken from a new Exception.
     */
    public static void failWithStack (String msg) {
        if (throwOnError) {
            throw new RuntimeException(msg);
        }
        if (msg != null) {
            logSevere(msg);
        }
        logSevere(Utils.stackTraceToString(new Exception()));
    }

    public static void reportAssert (String msg) {
        recordAssert(msg, null);
    }

    /**
     * Reports a non-fatal IllegalStateException named by key, first attaching msg under the custom
     * key "text" when one is given; nothing happens while Crashlytics is disabled.
     */
    public static void recordAssert (String key, String msg) {
        if (crashlyticsEnabled) {
            ensureCrashlytics();
            if (msg != null) {
                Crashlytics.setString("text", msg);
            }
            Crashlytics.logException(new IllegalStateException(key));
        }
    }

    /**
     * Sends the exception to Crashlytics as a non-fatal report without writing it to logcat or the
     * buffer.
     */
    public static void recordException (Exception e) {
        if (crashlyticsEnabled) {
            ensureCrashlytics();
            Crashlytics.logException(e);
        }
    }

    public static Signal getSevereEvents () {
        if (severeEvents == null) {
            severeEvents = new Signal();
        }
        return severeEvents;
    }

    /**
     * One "key: value" line per entry, in the map's iteration order; an empty map gives an empty
     * string.
     */
    public static String mapToString (Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            stringBuilder
                    .append(entry.getKey())
                    .append(": ")
                    .append(entry.getValue())
                    .append("\n")
            ;
        }

        return stringBuilder.toString();
    }

    public static void analyticsAssert (String action) {
        logAnalyticsEvent(action, null);
    }

    /**
     * Logs a severe message first, so throwOnSevere stops it before the analytics event. The event
     * is sent under the name "assert" and needs RsSystemContext initialized, since getInstance
     * throws otherwise.
     */
    public static void logAnalyticsEvent (String action, String label) {
        logSevere("analyticsAssert(), action=" + action + ", label...\n" + label);
        Bundle bn = new Bundle();
        bn.putString("action", action);
        bn.putString("label", label);
        RsSystemContext.getInstance().analytics.logEvent("assert", bn);
    }

    public static void checkGlError (String tag) {
        // glGetError returns one pending error flag and clears it; only that one flag is reported.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            logSevere(tag + ", glError " + glErrorToString(error));
        }
    }

    /**
     * The numeric code, followed by GLU's name for it in quotes when GLU returns a non-empty one.
     */
    public static String glErrorToString (int glError) {
        String message = String.valueOf(glError);
        String name = GLU.gluErrorString(glError);
        if (name != null && !"".equals(name)) {
            message += " \"" + name + "\"";
        }
        return message;
    }

    public static void logFormatted (String tag, String format, Object... args) {
        // Locale.US keeps number formatting independent of the device locale; logFormattedIfDebug
        // below uses the default locale instead.
        String msg = String.format(Locale.US, format, args);
        Logger.logWithTag(tag, msg);
    }

    public static void logFormattedIfDebug (String tag, String format, Object... args) {
        if (!Logger.debugLogging) {
            return;
        }
        String msg = String.format(format, args);
        Logger.logWithTag(tag, msg);
    }

    public static void logToCrashlytics (String msg) {
        if (!crashlyticsEnabled) {
            return;
        }
        ensureCrashlytics();
        Crashlytics.log(msg);
    }

    /**
     * Values are in whole megabytes, rounded down by integer division. "Available" is the heap
     * ceiling, "Consumed" the heap currently reserved, "Free" the room left to grow (ceiling minus
     * reserved), and the last line the unused part of the reserved heap.
     */
    public static String memoryReport () {
        String s = "";
        s += ("Memory...");
        s += ("\n\tAvailable: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB");
        s += ("\n\tConsumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB");
        s += ("\n\tFree: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (1024 * 1024) + "MB");

        s += ("\n\tRuntime.getRuntime().freeMemory(): " + Runtime.getRuntime().freeMemory() / (1024 * 1024) + "MB");

        return s;
    }

    /**
     * The overloads from here down to debug only forward to the methods above under other names.
     */
    public static void log (String msg) {
        logDebug(msg);
    }

    public static void log (Object o) {
        logDebug(String.valueOf(o));
    }

    public static void log (String tag, String msg) {
        logWithTag(tag, msg);
    }

    public static void log (String tag, String format, Object... args) {
        logFormatted(tag, format, args);
    }

    public static void d (String tag, String msg) {
        logWithTag(tag, msg);
    }

    public static void debug (String tag, String format, Object... args) {
        logFormatted(tag, format, args);
    }

    public static void w (String tag, String format, Object... args) {
        // With no arguments the format is used verbatim, so a literal % in it is not parsed.
        String msg = args.length == 0 ? format : String.format(Locale.US, format, args);
        Log.w(tag, msg);
        if (crashlyticsEnabled) {
            ensureCrashlytics();
            Crashlytics.log(String.format("%s::%s", tag, msg));
        }
    }

    public static void error (Exception e) {
        logException(e);
    }

    /**
     * Formats the message with the arguments, like logFormatted.
     */
    public static void logWithTag (String tag, String format, Object... args) {
        // A call with exactly two strings resolves to the fixed-arity logWithTag(tag, msg), so no
        // formatting is applied then.
        logFormatted(tag, format, args);
    }

    public static void logSevere (String tag, String msg) {
        logSevereTagged(tag, msg);
    }

    public static void reportAssert (String key, String msg) {
        recordAssert(key, msg);
    }

    /**
     * Like failWithStack(msg), with details (for example a formatted stack) logged after the
     * message.
     */
    public static void failWithStack (String msg, String details) {
        // A null msg with non-null details yields the text "null" before the details, through
        // string concatenation.
        failWithStack(details == null ? msg : msg + "\n" + details);
    }

    public static String getMemoryInfo () {
        return memoryReport();
    }

    /**
     * A one-line device and OS summary, followed by memoryReport's lines.
     */
    public static String describeEnvironment () {
        return "device=" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + ", android=" + android.os.Build.VERSION.RELEASE + " (sdk " + android.os.Build.VERSION.SDK_INT + ")"
                + ", locale=" + Locale.getDefault()
                + "\n" + memoryReport();
    }

    public static String getLogBuffer () {
        return getLogTail(10000);
    }

    /**
     * Keeps the newest maxLength characters: a 25000-character buffer with maxLength 10000 returns
     * "[cut]" plus its last 10000 characters, and shorter buffers come back whole.
     */
    public static String getLogTail (int maxLength) {
        String content = logBuffer.toString();
        if (content.length() > maxLength) {
            int start = Math.max(0, content.length() - maxLength);
            content = "[cut]" + content.substring(start, maxLength + start);
        }
        return content;
    }
}
