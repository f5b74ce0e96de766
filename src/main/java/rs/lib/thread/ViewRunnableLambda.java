/*
 * Kotlin zero-arity Lambda that runs an Action2 and returns Unit, so GLSurfaceViewThreadController
 * can queue Action2 callbacks through the Function0 path.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.Action2;

final class ViewRunnableLambda extends Lambda implements Function0 {
   final Action2 action;

   @Override
   public Object invoke() {
      this.runRunnable();
      return Unit.INSTANCE;
   }

   public final void runRunnable() {
      this.action.run();
   }

   ViewRunnableLambda(Action2 action) {
      super(0);
      this.action = action;
   }
}
