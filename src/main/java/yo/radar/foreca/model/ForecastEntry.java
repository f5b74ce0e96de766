package yo.radar.foreca.model;

import java.util.Date;
import java.util.List;

/**
 * One image of the capabilities: its id, the image times (series), the time line shown to the
 * user and the zoom range the tiles exist for.
 */
public class ForecastEntry {
   public int id;
   public String name;
   public String type;
   public TimeSeries series;
   public Timeline timeline;
   public ZoomRange zoomRange;

   public static class Timeline {
      public List<String> labels;
      public int currentIndex;

      public Date getDate(int index) {
         if (labels == null || index < 0 || index >= labels.size()) return null;
         return TimeSeries.parseDate(labels.get(index));
      }

      /**
       * The label at currentIndex, null when there is none.
       */
      public String getCurrentTime() {
         if (labels == null || currentIndex < 0 || currentIndex >= labels.size()) return null;
         return labels.get(currentIndex);
      }
   }

   public static class ZoomRange {
      public int minZoom;
      public int maxZoom;
   }
}
