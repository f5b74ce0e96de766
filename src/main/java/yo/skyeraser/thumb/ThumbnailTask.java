/*
 * Runs ThumbnailGenerator off the main thread through AsyncTask and reports the resulting file
 * through signals. execute takes the source uri, width and height as three strings. setCacheRoot
 * and setLandscapeInfo must be called first, because generateThumbnail reads those fields.
 */
package yo.skyeraser.thumb;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import rs.lib.event.Signal;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class ThumbnailTask extends AsyncTask<String, Integer, File> {
   private static Paint dimPaint = new Paint();
   private static Paint filterPaint;
   private String cacheRoot;
   private boolean finished;
   private LandscapeInfo landscapeInfo;
   public Signal<File> resultSignal = new Signal<File>();
   public Signal cleanupSignal = new Signal();


   static {
      dimPaint.setAlpha(180);
      filterPaint = new Paint();
      filterPaint.setColorFilter(new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN));
   }

   protected File doInBackground(String... params) {
      return this.generateThumbnail(params);
   }

   protected void onPostExecute(File file) {
      this.deliverResult(file);
   }

   /**
    * resultSignal fires only for a non-null file, while cleanupSignal always fires; all listeners
    * are then removed, so each registration serves a single result.
    */
   protected void deliverResult(File file) {
      super.onPostExecute(file);
      this.finished = true;
      if(file != null) {
         this.resultSignal.dispatch(file);
      }

      this.cleanupSignal.dispatch();
      this.cleanupSignal.removeAll();
      this.resultSignal.removeAll();
   }

   protected File generateThumbnail(String... params) {
      // Fewer than three params fail on indexing, and a non-numeric width or height makes
      // Integer.parseInt throw NumberFormatException.
      Uri uri = Uri.parse(params[0]);
      int width = Integer.parseInt(params[1]);
      int height = Integer.parseInt(params[2]);
      ThumbnailGenerator generator = new ThumbnailGenerator(this.cacheRoot);
      return generator.createThumbnail(uri, this.landscapeInfo, width, height);
   }

   public void setCacheRoot(String cacheRoot) {
      this.cacheRoot = cacheRoot;
   }

   public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
      this.landscapeInfo = landscapeInfo;
   }
}
