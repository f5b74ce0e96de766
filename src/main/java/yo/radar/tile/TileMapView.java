package yo.radar.tile;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.radar.tile.view.OverlayView;

/**
 * The tile overlay over the map. A tap on the map reports the tile under it at the moment shown,
 * so a tile that failed to load can be loaded again.
 */
public class TileMapView extends OverlayView {
   private final TileResolver resolver;
   private ChangeListener changeListener;
   private TimeMoment moment;

   public TileMapView(GoogleMap map, TileResolver resolver) {
      super(map);
      this.resolver = resolver;
      map.setOnMapClickListener(this::onMapClick);
   }

   private void onMapClick(LatLng latLng) {
      if (moment == null || changeListener == null) return;
      VisibleRegion region = map.getProjection().getVisibleRegion();
      TileParams params = resolver.resolve(latLng, moment, region);
      if (params != null) changeListener.onChange(params);
   }

   public void setMoment(TimeMoment moment) {
      this.moment = moment;
   }

   public void setChangeListener(ChangeListener listener) {
      changeListener = listener;
   }

   public interface TileResolver {
      TileParams resolve(LatLng latLng, TimeMoment moment, VisibleRegion region);
   }

   public interface ChangeListener {
      void onChange(TileParams params);
   }
}
