package yo.radar.tile;

import java.util.concurrent.TimeUnit;

public class TileDefaults {
   /**
    * How long loaded tiles are kept: radar images are renewed every few minutes.
    */
   public static final long KEEP_TIME = TimeUnit.MINUTES.toMillis(10);
}
