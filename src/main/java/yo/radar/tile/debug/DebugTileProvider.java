/*
 * Draws, for each tile the map asks for, a 256-pixel PNG with a magenta frame, a "z= x= y=" label
 * and the current radar region id, and caches it by that label so each tile is drawn once; dispose
 * clears the cache and makes every later request return NO_TILE.
 */
package yo.radar.tile.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.radar.tile.geo.RegionGroup;
import yo.radar.tile.repository.TileData;

/**
 * Debug overlay: each tile framed and labelled with its zoom, x, y and the radar region.
 */
public class DebugTileProvider implements TileProvider {
    /**
     * A cached tile keeps the region id it was drawn with, even after RegionGroup changes region.
     */
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private volatile boolean disposed;

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (disposed) return NO_TILE;
        String label = String.format(Locale.US, "z=%d x=%d y=%d", zoom, x, y);
        Tile tile = tiles.get(label);
        if (tile != null) return tile;

        int size = TileData.TILE_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.MAGENTA);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // Inset by one pixel so the 2-pixel stroke stays inside the bitmap.
        canvas.drawRect(1, 1, size - 1, size - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(20);
        canvas.drawText(label, 10, 30, paint);
        canvas.drawText(RegionGroup.getRegion().getId(), 10, 56, paint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The PNG bytes are already in the stream, so the bitmap can be freed.
        bitmap.recycle();
        tile = new Tile(size, size, stream.toByteArray());
        tiles.put(label, tile);
        return tile;
    }

    public void dispose() {
        disposed = true;
        tiles.clear();
    }
}
