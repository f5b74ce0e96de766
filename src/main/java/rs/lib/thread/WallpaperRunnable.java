/*
 * Runnable that invokes a Function0; GLWallpaperEngineThreadController queues adapted Action2
 * callbacks through it.
 */
package rs.lib.thread;

import kotlin.jvm.functions.Function0;

final class WallpaperRunnable implements Runnable {
   private final Function0 action;

   @Override
   public final void run() {
      this.action.invoke();
   }

   WallpaperRunnable(Function0 action) {
      this.action = action;
   }
}
