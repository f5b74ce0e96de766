package yo.radar.foreca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Image times of one capabilities entry, ISO UTC strings in ascending order, with the index of the
 * latest one not after now.
 */
public class TimeSeries {
   public List<String> times;
   public int currentIndex;

   /**
    * Null for an index out of range or a time that does not parse.
    */
   public Date getDate(int index) {
      if (times == null || index < 0 || index >= times.size()) return null;
      return parseDate(times.get(index));
   }

   public static Date parseDate(String iso) {
      if (iso == null) return null;
      // a new format each call: SimpleDateFormat is not thread-safe
      SimpleDateFormat format = new SimpleDateFormat(iso.length() > 20 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
         return format.parse(iso);
      } catch (ParseException e) {
         return null;
      }
   }
}
