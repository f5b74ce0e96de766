/*
 * Marks an event invalid and gives subclasses a hook for it; Signal.dispatch invalidates such
 * events after its listeners run.
 */
package rs.lib.core.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class Invalidatable {

    public static final Invalidatable.Companion Companion = new Invalidatable.Companion((DefaultConstructorMarker)null);
    private static final String ADDED_EVENT = "added";
    private static final String CHANGE_EVENT = "change";
    private static final String RENDER_EVENT = "render";
    private static final String RESIZE_EVENT = "resize";
    /**
     * invalidate only sets this; nothing in the class reads or clears it.
     */
    private boolean invalidated;

    public final void invalidate() {
        this.invalidated = true;
        onInvalidate();
    }

    /**
     * Empty hook called after the flag is set; subclasses override it.
     */
    protected void onInvalidate() {
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
