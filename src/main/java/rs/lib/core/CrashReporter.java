/*
 * Forwards exceptions and string key/value pairs to Crashlytics through one shared Reporter,
 * reached as CrashReporter.reporter. Each public method ends in the same Crashlytics calls, and
 * null arguments are rejected by the Kotlin null checks before Crashlytics is called.
 */
package rs.lib.core;

import com.crashlytics.android.Crashlytics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

/**
 * Reports exceptions and custom keys directly to Crashlytics.
 */
public final class CrashReporter {

    /**
     * Shared instance that callers such as Deferrer use to report problems.
     */
    public static final CrashReporter.Reporter reporter = new CrashReporter.Reporter((DefaultConstructorMarker)null);

    public static final class Reporter {

        private Reporter() {
        }

        public Reporter(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final void reportException(@NotNull Exception e) {
            Intrinsics.checkParameterIsNotNull(e, "e");
            Crashlytics.logException((Throwable)e);
        }

        /**
         * Alias of reportException; both end in Crashlytics.logException.
         */
        public final void logException(@NotNull Exception e) {
            reportException(e);
        }

        /**
         * Alias of setCustomKey.
         */
        public final void setString(@NotNull String key, @NotNull String value) {
            setCustomKey(key, value);
        }

        public final void setCustomKey(@NotNull String key, @NotNull String value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(value, "value");
            Crashlytics.setString(key, value);
        }
    }
}
