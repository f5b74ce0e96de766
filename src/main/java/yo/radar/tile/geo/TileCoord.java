package yo.radar.tile.geo;

/**
 * Web Mercator tile coordinate: x from the 180th meridian eastwards, y from the north.
 */
public class TileCoord {
   public final int x;
   public final int y;
   public final int zoom;

   public TileCoord(int x, int y, int zoom) {
      this.x = x;
      this.y = y;
      this.zoom = zoom;
   }

   @Override
   public String toString() {
      return x + "_" + y + "_" + zoom;
   }
}
