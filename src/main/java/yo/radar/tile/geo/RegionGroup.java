package yo.radar.tile.geo;

/**
 * Radar regions: which radar image the map shows follows the region of the location.
 */
public class RegionGroup {
   private static volatile Region region = Region.OTHER;

   public static void setRegion(Region value) {
      region = value;
   }

   public static Region getRegion() {
      return region;
   }

   public enum Region {
      UNITED_STATES("us"),
      EU("eu"),
      JAPAN("japan"),
      AUSTRALIA("australia"),
      OTHER("other");

      private final String id;

      Region(String id) {
         this.id = id;
      }

      public String getId() {
         return id;
      }

      /**
       * OTHER for an unknown id.
       */
      public static Region fromId(String id) {
         for (Region r : values()) {
            if (r.id.equals(id)) return r;
         }
         return OTHER;
      }
   }
}
