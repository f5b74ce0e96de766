package yo.radar.tile.foreca;

import yo.radar.tile.geo.RegionGroup;

/**
 * The radar service's regions as the main screen tells them to the radar screen.
 */
public class ForecaRadar {

   public enum Region {
      UNITED_STATES(RegionGroup.Region.UNITED_STATES),
      EU(RegionGroup.Region.EU),
      JAPAN(RegionGroup.Region.JAPAN),
      AUSTRALIA(RegionGroup.Region.AUSTRALIA),
      OTHER(RegionGroup.Region.OTHER);

      private final RegionGroup.Region region;

      Region(RegionGroup.Region region) {
         this.region = region;
      }

      /**
       * The id RegionGroup.Region.fromId reads back.
       */
      public String getId() {
         return region.getId();
      }
   }
}
