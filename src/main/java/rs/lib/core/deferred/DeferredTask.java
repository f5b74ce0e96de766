/*
 * Holds one queued Deferrer callback with a name and a cancellation flag.
 */
package rs.lib.core.deferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class DeferredTask {
    /**
     * Set by Deferrer.cancel on a task of the running batch; runBatch then skips its callback.
     */
    private boolean cancelled;
    @NotNull
    private final Function0<Unit> callback;
    @NotNull
    private final String name;

    /**
     * Deferrer.cancel finds tasks by reference identity of this callback.
     */
    @NotNull
    public final Function0<Unit> getCallback() {
        return callback;
    }

    public final void setCancelled(boolean value) {
        cancelled = value;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }


    public DeferredTask(@NotNull Function0<Unit> lambda, @NotNull String name) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.callback = lambda;
        this.name = name;
    }
}
