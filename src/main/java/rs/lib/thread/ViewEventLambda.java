/*
 * Kotlin zero-arity Lambda that invokes a Function0 and returns Unit.
 * GLSurfaceViewThreadController wraps frame callbacks in it before queueing them on the view.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ViewEventLambda extends Lambda implements Function0 {
   final Function0 action;

   @Override
   public Object invoke() {
      this.invokeAction();
      return Unit.INSTANCE;
   }

   public final void invokeAction() {
      this.action.invoke();
   }

   ViewEventLambda(Function0 action) {
      super(0);
      this.action = action;
   }
}
