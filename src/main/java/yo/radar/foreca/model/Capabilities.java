package yo.radar.foreca.model;

import java.util.List;

/**
 * Answer of api/v1/capabilities: the images the radar API serves.
 */
public class Capabilities {
   public String updated;
   public List<ForecastEntry> images;

   /**
    * The image with the given id, null when there is none.
    */
   public ForecastEntry getEntry(int id) {
      if (images == null) return null;
      for (ForecastEntry entry : images) {
         if (entry.id == id) return entry;
      }
      return null;
   }

   /**
    * The image a map layer shows, only when it has times to show.
    */
   public ForecastEntry getForecast(int layerId) {
      ForecastEntry entry = getEntry(layerId);
      if (entry == null || entry.series == null || entry.timeline == null || entry.zoomRange == null) return null;
      return entry;
   }
}
