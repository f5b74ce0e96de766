/*
 * Runnable that invokes a Function0; GLWallpaperEngineThreadController hands it to the engine's
 * event queue.
 */
package rs.lib.thread;

import kotlin.jvm.functions.Function0;

final class WallpaperLambdaRunnable implements Runnable {
   final Function0 action;

   @Override
   public final void run() {
      this.action.invoke();
   }

   WallpaperLambdaRunnable(Function0 action) {
      this.action = action;
   }
}
