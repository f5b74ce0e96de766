/*
 * Supplies map tiles for one time moment and forecast type. Each x, y, zoom request becomes a
 * Tile2, and the TileRepository is asked for its data. Tiles at the repository's base zoom are
 * flagged before the lookup. Any throwable or missing data yields null instead of a Tile, and in
 * debug logging mode an error is also raised again as a crash on the handler's thread.
 */
package yo.radar.tile;

import android.os.Handler;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import rs.lib.Logger;
import yo.radar.log.RadarLog;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileRepository;

public class RadarTileProvider implements TileProvider {

   private final TileRepository repository;
   private final TimeMoment moment;
   private final ForecaType type;
   private Handler handler;

   private byte[] bytes;

   public RadarTileProvider(TileRepository repository, TimeMoment moment, ForecaType type) {
      this.repository = repository;
      this.moment = moment;
      this.type = type;
   }

   @Override
   public Tile getTile(int x, int y, int zoom) {
      Tile2 tile = new Tile2(x, y, zoom, moment, type);
      boolean baseZoom = this.repository.getBaseZoom() == zoom;
      if (baseZoom) tile.setBaseZoom(true);

      TileData data;
      try {
         data = this.repository.getTile(tile);
      } catch (Throwable t) {
         RadarLog.error("NewRadarTileProvider", "getTile: --ERROR--: " + t);
         t.printStackTrace();
         // This runs only when debug logging is on and a handler was set. The exception then
         // surfaces on the handler's thread instead of inside getTile, which has already caught
         // it.
         if (Logger.debugLogging) reportError(t);
         return null;
      }
      if (data == null) {
         RadarLog.error("NewRadarTileProvider", "getTile: tile data empty for %s", tile);
         return null;
      }
      return new Tile(TileData.TILE_SIZE, TileData.TILE_SIZE, data.data);
   }

   private void reportError(Throwable t) {
      Handler handler = this.handler;
      if (handler != null)
         handler.post(() -> throwCrash(t));
   }

   private static void throwCrash(Throwable t) {
      throw new RuntimeException("CRASH from TileProvider.getTile", t);
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
   }

   public void setCachedBytes(byte[] bytes) {
      this.bytes = bytes;
   }
}
