/*
 * An immutable point in time, in epoch milliseconds, with cached text forms for display and
 * logging. Start and end are both set to the given millis, and equality and hash use both values.
 */
package yo.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.Utils;

public class TimeMoment {
   private final long startMillis, endMillis;
   /**
    * HH:mm gives hour text such as 09:05. The date formatter uses the device's default locale and
    * zone.
    */
   private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("ru"));
   private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
   private final String dateText;
   private final String hourText;
   public boolean isNow;
   public ForecaType type;

   public TimeMoment(long millis) {
      startMillis = millis - 0;
      endMillis = millis + 0;
      dateText = dateFormat.format(new Date(startMillis));
      hourText = timeFormat.format(startMillis);
   }

   public long getStartMillis() {
      return startMillis;
   }

   public long getEndMillis() {
      return endMillis;
   }

   @Override
   public int hashCode() {
      // Equal moments have equal start and end, so the summed hashes agree with equals.
      return Long.valueOf(startMillis).hashCode() + Long.valueOf(endMillis).hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      TimeMoment m = (TimeMoment) obj;
      return startMillis == m.getStartMillis() && endMillis == m.getEndMillis();
   }

   @Override
   public String toString() {
      String s = dateText;
      // The pattern yyyy-MM-dd HH:mm gives 10 + 1 + 5 = 16 characters; any other length is
      // reported through Utils.assertTrue before formatting.
      if (s.length() != 16) {
         Utils.assertTrue(s.length() == 16, "Invalid format " + s);
      }
      return String.format("%s, isNow=%b", s, isNow);
   }

   public String getHourText() {
      return hourText;
   }

   public long getTimestamp() {
      return startMillis;
   }
}
