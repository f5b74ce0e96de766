/*
 * Runnable adapter that runs an Action2 when MainThreadController posts it to its Handler.
 */
package rs.lib.thread;

import rs.lib.core.Action2;

final class MainRunnableWrapper implements Runnable {
   final Action2 action;

   @Override
   public final void run() {
      this.action.run();
   }

   MainRunnableWrapper(Action2 action) {
      this.action = action;
   }
}
