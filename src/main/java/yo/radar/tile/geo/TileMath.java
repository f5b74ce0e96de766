package yo.radar.tile.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator tile arithmetic.
 */
public class TileMath {
   private static final double MAX_LATITUDE = 85.05112878;

   /**
    * The tile zoom the map shows at a camera zoom.
    */
   public static int toTileZoom(float cameraZoom) {
      return Math.max(0, Math.round(cameraZoom));
   }

   private static int tileX(double longitude, int zoom) {
      int n = 1 << zoom;
      int x = (int) Math.floor((longitude + 180) / 360 * n);
      return Math.min(Math.max(x, 0), n - 1);
   }

   private static int tileY(double latitude, int zoom) {
      int n = 1 << zoom;
      double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
      int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
      return Math.min(Math.max(y, 0), n - 1);
   }

   /**
    * The tile holding a point of the visible region; null without a region or for a point outside
    * it.
    */
   public static TileCoord tileCoord(LatLng latLng, VisibleRegion region, int zoom) {
      if (latLng == null || region == null) return null;
      if (region.latLngBounds != null && !region.latLngBounds.contains(latLng)) return null;
      return new TileCoord(tileX(latLng.longitude, zoom), tileY(latLng.latitude, zoom), zoom);
   }

   /**
    * The tiles covering the visible region. Without a region the bounds hold no tile; a region
    * across the 180th meridian takes the whole width.
    */
   public static TileBounds tileBounds(VisibleRegion region, int zoom) {
      if (region == null) {
         return new TileBounds(new TileCoord(1, 0, zoom), new TileCoord(0, 0, zoom));
      }
      double west = Math.min(region.farLeft.longitude, region.nearLeft.longitude);
      double east = Math.max(region.farRight.longitude, region.nearRight.longitude);
      double north = Math.max(region.farLeft.latitude, region.farRight.latitude);
      double south = Math.min(region.nearLeft.latitude, region.nearRight.latitude);
      int minX = tileX(west, zoom);
      int maxX = tileX(east, zoom);
      if (minX > maxX) {
         minX = 0;
         maxX = (1 << zoom) - 1;
      }
      return new TileBounds(new TileCoord(minX, tileY(south, zoom), zoom), new TileCoord(maxX, tileY(north, zoom), zoom));
   }
}
