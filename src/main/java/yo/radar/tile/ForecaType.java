package yo.radar.tile;

/**
 * The radar and forecast layers the map can show, with the id of the radar API image each one
 * reads. NWS_RADAR has no capabilities in this API.
 */
public enum ForecaType {
   FORECA_EU_RADAR(1, "radar_eu", true),
   FORECA_NA_RADAR(2, "radar_na", true),
   FORECA_AUSTRALIA_RADAR(3, "radar_australia", true),
   FORECA_JAPAN_RADAR(4, "radar_japan", true),
   FORECA_PRECIP_FORECAST_15MIN(5, "radar_precip_15min", true),
   FORECA_PRECIP_FORECAST(6, "radar_precip", true),
   NWS_RADAR(0, "radar_nws", false);

   /**
    * Tile format version: cached tiles of another version are never served.
    */
   private static final int VERSION = 1;

   private final int id;
   private final String eventName;
   private final boolean capabilities;

   ForecaType(int id, String eventName, boolean capabilities) {
      this.id = id;
      this.eventName = eventName;
      this.capabilities = capabilities;
   }

   /**
    * The image id in the radar API.
    */
   public int getId() {
      return id;
   }

   public int getLayerId() {
      return id;
   }

   public int getVersion() {
      return VERSION;
   }

   public String getEventName() {
      return eventName;
   }

   public boolean hasCapabilities() {
      return capabilities;
   }

   /**
    * Radar images are drawn see-through over the map.
    */
   public boolean isOverlayTransparent() {
      return this != NWS_RADAR;
   }
}
