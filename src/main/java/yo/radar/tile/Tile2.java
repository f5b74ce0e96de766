package yo.radar.tile;

import java.util.Locale;

/**
 * A map tile of one layer at one time moment. A root tile is loaded from the server itself; other
 * tiles are cut from a loaded ancestor.
 */
public class Tile2 {
   private final int x;
   private final int y;
   private final int zoom;
   private final TimeMoment moment;
   private final ForecaType type;
   private volatile boolean root;
   private volatile boolean baseZoom;

   public Tile2(int x, int y, int zoom, TimeMoment moment, ForecaType type) {
      this.x = x;
      this.y = y;
      this.zoom = zoom;
      this.moment = moment;
      this.type = type;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public int getZoom() {
      return zoom;
   }

   public TimeMoment getMoment() {
      return moment;
   }

   /**
    * The layer the tile belongs to, the same object for every tile of it.
    */
   public ForecaType getLayer() {
      return type;
   }

   /**
    * What the tile shows: its layer at its moment, e.g. "FORECA_EU_RADAR@1700000000000".
    */
   public String getType() {
      return type + "@" + moment.getStartMillis();
   }

   /**
    * A tile at the base zoom is always loaded itself.
    */
   public boolean isRoot() {
      return root || baseZoom;
   }

   public void setRoot(boolean root) {
      this.root = root;
   }

   public void setBaseZoom(boolean baseZoom) {
      this.baseZoom = baseZoom;
   }

   /**
    * Ready tiles are in full quality, not cut from an ancestor.
    */
   public boolean isReady() {
      return isRoot();
   }

   @Override
   public String toString() {
      return String.format(Locale.US, "x=%d, y=%d, z=%d, %s, root=%b", x, y, zoom, getType(), isRoot());
   }
}
