package yo.radar.log;

import android.util.Log;

import java.util.Locale;

/**
 * Log of the radar screen. Debug and info lines are written only while enabled; warnings and
 * errors always.
 */
public class RadarLog {
   public static volatile boolean enabled = false;

   public static void debug(String tag, String format, Object... args) {
      if (!enabled) return;
      Log.d(tag, format(format, args));
   }

   public static void info(String tag, String format, Object... args) {
      if (!enabled) return;
      Log.i(tag, format(format, args));
   }

   public static void warn(String tag, String format, Object... args) {
      Log.w(tag, format(format, args));
   }

   public static void error(String tag, String format, Object... args) {
      Log.e(tag, format(format, args));
   }

   private static String format(String format, Object... args) {
      if (args == null || args.length == 0) return format;
      try {
         return String.format(Locale.US, format, args);
      } catch (RuntimeException e) {
         // a format that does not fit its arguments still gets logged
         return format + " " + java.util.Arrays.toString(args);
      }
   }
}
