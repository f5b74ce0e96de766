package yo.radar.tile;

import yo.radar.tile.geo.TileCoord;

/**
 * A tile the overlay controller asks for, at a tile coordinate of the map. It shows the image of
 * its moment's type when the moment has one (forecast moments after the radar ones), the same as
 * the moment's overlay, else the given layer.
 */
public class Tile extends Tile2 {

   public Tile(TileCoord coord, TimeMoment moment, ForecaType type) {
      super(coord.x, coord.y, coord.zoom, moment, moment.type != null ? moment.type : type);
   }

   /**
    * A high quality tile is loaded itself instead of being cut from an ancestor.
    */
   public void setHighQuality(boolean highQuality) {
      setRoot(highQuality);
   }
}
