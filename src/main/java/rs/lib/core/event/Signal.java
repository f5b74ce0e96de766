/*
 * Keeps an ordered list of listeners and hands each dispatched event to their onEvent, on the
 * thread that checkThread asserts through the current controller. Changes made while dispatching
 * are deferred through two sets shared by dispatch, add and remove: removedDuringDispatch holds
 * listeners to skip and drop when the loop ends, and addedDuringDispatch holds listeners that move
 * into the removal set once called.
 */
package rs.lib.core.event;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import rs.lib.core.Logger;
import rs.lib.core.ThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Signal keeps a list of listeners (observers) and notifies them.
 *
 * Supports adding listeners during dispatch, removing listeners during dispatch.
 * But you cannot add already added listeners.
 * If an [Invalidatable] event was dispatched, the event is invalidated afterwards.
 */
public final class Signal<T> {

    private final Number threadId = ThreadUtil.threadId();
    private final String threadName = ThreadUtil.threadName();
    private ArrayList<Listener<T>> listeners = new ArrayList<>();
    /**
     * remove reads this to defer removals instead of changing the list under the loop.
     */
    private boolean dispatching;
    private Set<Listener<T>> addedDuringDispatch;
    private Set<Listener<T>> removedDuringDispatch;

    /**
     * Example: with listeners [A, B, C], if A removes C and adds D, B runs, C is skipped and
     * dropped afterwards, and D, appended past the fixed count of three, first hears the next
     * dispatch.
     */
    public final void dispatch(T event) {
        checkThread();
        ArrayList<Listener<T>> ml = this.listeners;

        if (ml == null) {
            return;
        }

        this.dispatching = true;
        if (ml == null) {
            Intrinsics.throwNpe();
        }

        // listeners added during dispatch are not notified by this dispatch
        int n = ml.size();
        // The list is re-read each step; removals made while dispatching is set go to the set, not
        // the list, so indices keep pointing at the same listeners.
        for (int i = 0; i < n; ++i) {
            ml = this.listeners;
            if (ml == null) {
                Intrinsics.throwNpe();
            }

            Listener<T> l = ml.get(i);
            Intrinsics.checkExpressionValueIsNotNull(l, "myListeners!![i]");
            Set<Listener<T>> set = this.removedDuringDispatch;
            if (set != null) {
                if (set == null) {
                    Intrinsics.throwNpe();
                }

                if (set.contains(l)) {
                    continue;
                }
            }

            l.onEvent(event);
            set = this.addedDuringDispatch;
            if (set != null) {
                if (set == null) {
                    Intrinsics.throwNpe();
                }

                // A listener found in addedDuringDispatch leaves that set and is queued for
                // removal, so after this call it is dropped at the end of dispatch.
                if (set.remove(l)) {
                    if (this.removedDuringDispatch == null) {
                        this.removedDuringDispatch = new HashSet<>();
                    }

                    Set<Listener<T>> removed = this.removedDuringDispatch;
                    if (removed == null) {
                        Intrinsics.throwNpe();
                    }

                    removed.add(l);
                }
            }
        }

        // Runs after the listener loop, so listeners see the event before it is invalidated.
        if (event instanceof Invalidatable) {
            ((Invalidatable)event).invalidate();
        }

        // Removals are applied only once the index loop has finished; ArrayList.remove drops the
        // first equal entry and ignores absent ones.
        this.dispatching = false;
        Set<Listener<T>> removed = this.removedDuringDispatch;
        if (removed != null) {
            if (removed == null) {
                Intrinsics.throwNpe();
            }

            if (removed.size() != 0) {
                Set<Listener<T>> set = this.removedDuringDispatch;
                if (set == null) {
                    Intrinsics.throwNpe();
                }

                for (Listener<T> listener : set) {
                    ml = this.listeners;
                    if (ml == null) {
                        Intrinsics.throwNpe();
                    }

                    ml.remove(listener);
                }

                set = this.removedDuringDispatch;
                if (set == null) {
                    Intrinsics.throwNpe();
                }

                set.clear();
            }
        }

    }

    /**
     * Passes false, so this path never records the listener in addedDuringDispatch.
     */
    public final void add(@NotNull Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.checkThread();
        this.addInternal(listener, false);
    }

    /**
     * A listener already present but pending removal in this dispatch is kept by taking it out of
     * the removal set, not appended again; any other duplicate is logged and ignored.
     */
    private final void addInternal(Listener<T> listener, boolean useAdd) {
        if (useAdd) {
            if (this.addedDuringDispatch == null) {
                this.addedDuringDispatch = new HashSet<>();
            }

            Set<Listener<T>> added = this.addedDuringDispatch;
            if (added == null) {
                Intrinsics.throwNpe();
            }

            added.add(listener);
        }

        ArrayList<Listener<T>> current = this.listeners;
        if (current != null) {
            if (current == null) {
                Intrinsics.throwNpe();
            }

            if (current.contains(listener)) {
                Set<Listener<T>> removed = this.removedDuringDispatch;
                if (removed != null) {
                    if (removed == null) {
                        Intrinsics.throwNpe();
                    }

                    if (removed.contains(listener)) {
                        Set<Listener<T>> removedSet = this.removedDuringDispatch;
                        if (removedSet == null) {
                            Intrinsics.throwNpe();
                        }

                        removedSet.remove(listener);
                        return;
                    }
                }

                Logger.error("Signal.add(), listener is already added");
                return;
            }
        }

        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }

        ArrayList<Listener<T>> target = this.listeners;
        if (target == null) {
            Intrinsics.throwNpe();
        }

        target.add(listener);
    }

    /**
     * Outside dispatch the first equal entry goes at once; during dispatch the listener is only
     * recorded, so it is skipped if not yet reached and dropped when dispatch ends.
     */
    public final void remove(@NotNull Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.checkThread();
        if (this.dispatching) {
            if (this.removedDuringDispatch == null) {
                this.removedDuringDispatch = new HashSet<>();
            }

            Set<Listener<T>> removed = this.removedDuringDispatch;
            if (removed == null) {
                Intrinsics.throwNpe();
            }

            removed.add(listener);
            return;
        }

        ArrayList<Listener<T>> current = this.listeners;
        if (current == null) {
            Intrinsics.throwNpe();
        }

        current.remove(listener);
    }

    /**
     * Throws NullPointerException through ThreadUtil.currentController when the calling thread has
     * no registered controller, otherwise calls that controller's assertThread.
     */
    private final void checkThread() {
        ThreadUtil.currentController().assertThread();
    }
}
