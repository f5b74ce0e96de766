package yo.radar.tile.view;

import com.google.android.gms.maps.GoogleMap;

/**
 * What the overlay controller shows over a map.
 */
public abstract class OverlayView {
    protected final GoogleMap map;

    protected OverlayView(GoogleMap map) {
        this.map = map;
    }
}
