package yo.radar.tile;

/**
 * Hears the overlay controller: the moment shown while stepping or playing, and the start of
 * playback.
 */
public abstract class TileOverlayListener {

   public abstract void onUpdate();

   public abstract void onProgress(TimeMoment moment, int count, int index);

   public void onMomentChanged(TimeMoment moment, int count, int index) {
      onProgress(moment, count, index);
   }

   public void onPlay() {
      onUpdate();
   }
}
