/*
 * Runnable that invokes a Function0. MainThreadController uses it for delayed posts, which flush
 * skips by this type.
 */
package rs.lib.thread;

import kotlin.jvm.functions.Function0;

final class MainLambdaRunnable implements Runnable {
   final Function0 action;

   @Override
   public final void run() {
      this.action.invoke();
   }

   MainLambdaRunnable(Function0 action) {
      this.action = action;
   }
}
