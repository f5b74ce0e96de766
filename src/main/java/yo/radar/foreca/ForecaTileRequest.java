/*
 * Fetches one radar tile image for a Tile2 on the shared TileRequest executor and reports
 * completion through onFinishSignal. start picks a task. downloadTile asks the ForecaWebClient for
 * bytes using the tile's x, y, zoom, moment start and the image id, then stores them. setClient
 * must be called before start, because downloadTile uses the client directly.
 */
package yo.radar.foreca;

import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.log.LogConfig;
import yo.radar.tile.Tile2;
import yo.radar.tile.request.TileRequest;

public class ForecaTileRequest extends TileRequest {

   public static final String TAG = LogConfig.TAG_PREFIX + "::ForecaTileRequest";

   /**
    * Shared by every instance, so throttling alternates across all requests rather than per tile.
    */
   private static volatile int requestCount = 0;
   private ForecaWebClient client;
   private int imageId = 1;
   private boolean throttled = false;

   public ForecaTileRequest(Tile2 tile) {
      super(tile);
   }

   @Override
   public void start() {
      boolean wait = false;

      // when throttled, every second request finishes without data after a pause
      if (throttled) {
         requestCount++;
         if (requestCount % 2 == 0) {
            wait = true;
         }
      }
      if (wait) {
         Runnable delayedTask = this::loadAfterDelay;
         TileRequest.getExecutor().execute(delayedTask);
      }
      else {
         Runnable task = this::downloadTile;
         TileRequest.getExecutor().execute(task);
      }
   }

   private void loadAfterDelay() {
      try {
         Thread.sleep(1000);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      // This path stores no data and reports failure, yet it still sets finished and dispatches,
      // so listeners are not left waiting.
      setSuccess(false);
      setFinished(true);
      onFinishSignal.dispatch(null);
   }

   private void downloadTile() {
      byte[] data = client.getTile(tile.getX(), tile.getY(), tile.getZoom(), imageId, tile.getMoment().getStartMillis());
      setData(data);
      // An empty array, which ForecaWebClient.getTile returns for HTTP 400, counts as failure here
      // just like null.
      setSuccess(data != null && data.length > 0);
      if (isSuccess()) {
         loadedCount.incrementAndGet();
      }
      setFinished(true);
      onFinishSignal.dispatch(null);
   }

   public void setClient(ForecaWebClient client) {
      this.client = client;
   }

   public void setImageId(int imageId) {
      this.imageId = imageId;
   }
}
