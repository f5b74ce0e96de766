package yo.radar.tile.repository;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

import yo.radar.tile.Tile2;

/**
 * Cuts tiles of a deeper zoom out of a loaded ancestor tile, so they show before their own
 * images arrive.
 */
public class TileLoader {

	/**
	 * The ancestor of tile at zoom z (not deeper than the tile).
	 */
	public Tile2 getParentTile(Tile2 tile, int z) {
		int shift = Math.max(0, tile.getZoom() - z);
		return new Tile2(tile.getX() >> shift, tile.getY() >> shift, tile.getZoom() - shift, tile.getMoment(), tile.getLayer());
	}

	/**
	 * The part of the parent's image over the child, scaled to a whole tile. A parent without a
	 * decodable image gives a failed tile.
	 */
	public TileData createZoomedTile(Tile2 child, TileData parent) {
		Tile2 p = parent.tile;
		int shift = child.getZoom() - p.getZoom();
		Bitmap source = parent.data == null || parent.data.length == 0 || shift < 0 ? null : BitmapFactory.decodeByteArray(parent.data, 0, parent.data.length);
		if (source == null) {
			return new TileData(child, TileData.FAILED, new byte[0]);
		}
		int parts = 1 << shift;
		int w = source.getWidth() / parts;
		int h = source.getHeight() / parts;
		int left = (child.getX() - (p.getX() << shift)) * w;
		int top = (child.getY() - (p.getY() << shift)) * h;

		Bitmap bitmap = Bitmap.createBitmap(TileData.TILE_SIZE, TileData.TILE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, new Rect(left, top, left + Math.max(w, 1), top + Math.max(h, 1)), new Rect(0, 0, TileData.TILE_SIZE, TileData.TILE_SIZE), paint);
		source.recycle();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		bitmap.recycle();
		return new TileData(child, TileData.AVAILABLE, stream.toByteArray());
	}
}
