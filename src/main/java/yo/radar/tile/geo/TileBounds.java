package yo.radar.tile.geo;

/**
 * Tiles of a map area: min is the south-west tile (smallest x, largest y), max the north-east one
 * (largest x, smallest y).
 */
public class TileBounds {
   private final TileCoord min;
   private final TileCoord max;

   public TileBounds(TileCoord min, TileCoord max) {
      this.min = min;
      this.max = max;
   }

   public TileCoord getMin() {
      return min;
   }

   public TileCoord getMax() {
      return max;
   }
}
