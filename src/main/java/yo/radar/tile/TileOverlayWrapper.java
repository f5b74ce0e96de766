/*
 * Tracks one map TileOverlay together with the tiles it currently holds, keyed by x, y and zoom.
 * Removing a tile after the overlay has been shown marks it for reset. show makes the overlay
 * visible and, if it is marked, clears the overlay's tile cache so the map asks its provider for
 * tiles again. Each call that changes that state first runs Utils.flushWorkerQueue.
 */
package yo.radar.tile;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.util.Utils;
import yo.radar.log.LogConfig;
import yo.radar.log.RadarLog;

public class TileOverlayWrapper {
   private final static String TAG = LogConfig.TAG_PREFIX + "::TileOverlayWrapper";
   private TileOverlay overlay;
   private boolean needsReset;
   private boolean cacheEmpty;
   private boolean shown;
   /**
    * Keyed by tileKey, so tiles that differ only in moment or type replace each other.
    */
   private Map<String, Tile2> tiles = new HashMap<>();

   public TileOverlayWrapper(TileOverlay overlay) {
      this.overlay = overlay;
   }

   public void setVisible(boolean visible) {
      if (overlay.isVisible() != visible) {
         overlay.setVisible(visible);
      }
   }

   public void remove() {
      overlay.remove();
   }

   public void setNeedsReset(boolean needsReset) {
      this.needsReset = needsReset;
   }

   public boolean getNeedsReset() {
      return needsReset;
   }

   public boolean isOverlayVisible() {
      return overlay.isVisible();
   }

   public void setCacheEmpty(boolean cacheEmpty) {
      this.cacheEmpty = cacheEmpty;
   }

   public boolean getCacheEmpty() {
      return cacheEmpty;
   }

   public void addTile(Tile2 tile) {
      tiles.put(tileKey(tile), tile);
      cacheEmpty = false;
   }

   public void removeTile(Tile2 tile) {
      Utils.flushWorkerQueue();
      // Captured before removal, so removing the last tile still counts as a change.
      boolean hasTiles = !tiles.isEmpty();
      tiles.remove(tileKey(tile));
      // cacheEmpty becomes true once the map empties, and addTile sets it back to false.
      if (tiles.isEmpty() && !cacheEmpty) {
         cacheEmpty = true;
      }
      // Before the first show there is nothing to clear, so no reset is flagged.
      if (shown && hasTiles) {
         setNeedsReset(true);
      }
   }

   public static String tileKey(Tile2 tile) {
      // Locale.US keeps the digits ASCII; tile x 3, y 5 at zoom 4 gives "3_5_4".
      return String.format(Locale.US, "%d_%d_%d", tile.getX(), tile.getY(), tile.getZoom());
   }

   public void show() {
      Utils.flushWorkerQueue();
      boolean needsReset = getNeedsReset();
      boolean wasVisible = isOverlayVisible();
      RadarLog.debug(TAG, "show: visible=%b, needsReset=%b", wasVisible, needsReset);
      if (!wasVisible) {
         setVisible(true);
         // shown stays true afterwards, since nothing here clears it.
         shown = true;
      }
      if (needsReset) reset();
   }

   public boolean getShown() {
      return shown;
   }

   public void reset() {
      Utils.flushWorkerQueue();
      RadarLog.debug(TAG, "reset");
      overlay.clearTileCache();
      setNeedsReset(false);
   }

   public boolean hasTiles() {
      return !tiles.isEmpty();
   }
}
