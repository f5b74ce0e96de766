package yo.radar.tile;

/**
 * A tile under a point of the map and the status of its data.
 */
public class TileParams {
   private final Tile tile;
   private final int status;

   public TileParams(Tile tile, int status) {
      this.tile = tile;
      this.status = status;
   }

   public TimeMoment getMoment() {
      return tile.getMoment();
   }

   @Override
   public String toString() {
      return tile + ", status=" + status;
   }
}
