/*
 * Keeps the single app-wide registry of LandscapeInfo objects keyed by id and turns their change
 * events into collection-level change events. Each put, and each change dispatched by a registered
 * info, is merged into one pending collection delta on the dispatcher thread. A deferred validate
 * first flushes every info's own pending change, then dispatches the collection delta through
 * onChange and clears it. Until initComplete() runs there is no validate action, so changes only
 * collect in the delta; after it, put() must run on the dispatcher thread, as remove() and apply()
 * always must.
 */
package yo.lib.gl.stage.landscape;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.DeferredRunnable;

/**
 * This class serves a registry of LandscapeInfo instances.
 * There should be a single instance of this class in the app.
 */
public class LandscapeInfoCollection {


    public Signal onChange;

    private static LandscapeInfoCollection ourInstance;

    private LandscapeInfoCollectionDelta myDelta;

	private HashMap<String, LandscapeInfo> myInfoMap;
    private boolean myDebugInfoMapIterating;
    private DeferredRunnable myValidateAction;
    private boolean myInitialized;

    /**
     * Created lazily on the first call; synchronized so concurrent first calls share one instance.
     */
    public static synchronized LandscapeInfoCollection geti() {
        if (ourInstance == null) {
            ourInstance = new LandscapeInfoCollection();
        }
        return ourInstance;
    }

    private LandscapeInfoCollection() {
        onChange = new Signal();
        myInfoMap = new HashMap<String, LandscapeInfo>();
        if (ourInstance != null) {
            Logger.logSevere("LandscapeInfoCollection() called for the second time");
        }
    }

	public void initComplete() {
        // A second call throws; the action built here is what scheduleValidate and apply need in
        // order to do anything.
        if (myInitialized) throw new IllegalStateException("already initialized");
        myInitialized = true;
        myDelta = null;
        myValidateAction = new DeferredRunnable(validate, "LandscapeInfoCollection.validate()");
    }

    /**
     * Listener attached to each registered info's onChange; the event data is that info's delta.
     */
    private EventListener onInfoChange = new EventListener<Event>() {


        @Override
        public void onEvent(Event e) {
            final LandscapeInfoDelta delta = (LandscapeInfoDelta) ((DataEvent)e).data;

            // remember required info id
            final String id = delta.info.getId();

            // merge the delta on the dispatcher
            RsSystemContext.getInstance().dispatcher.post(() -> {
                // Merging on the dispatcher keeps the collection delta and scheduling on the
                // thread that validate checks for.
                LandscapeInfoCollectionDelta collectionDelta = requestDelta();
                collectionDelta.put(id, delta);
                scheduleValidate();
                return null;
            });
        }
    };

	public synchronized void put(LandscapeInfo info) {
        if (myInitialized) {
            RsSystemContext.getInstance().dispatcher.checkThread();
        }

        if (info == null) {
            Logger.logSevere("LandscapeInfoCollection.put(), info missing");
            return;
        }

        String id = info.getId();

        // An empty or null id throws, since ids are the map keys.
        if (TextUtils.isEmpty(id)) {
            throw new RuntimeException("landscapeId can't be null");
        }

        if (Logger.debugChecks) {
            if (myInfoMap.containsKey(id)) {
                throw new RuntimeException("Info collection already has item for " + id);
            }
        }

        if (myDebugInfoMapIterating) {
            throw new IllegalStateException("Info map iterating");
        }

		myInfoMap.put(id, info);
        // Subscribing lets later changes of this info flow into the collection delta.
        info.onChange.add(onInfoChange);

        // A fresh delta records the new info in the pending collection delta, e.g. put(a) then
        // put(b) before validation yields one event carrying both ids.
        LandscapeInfoDelta infoDelta = new LandscapeInfoDelta(info);
        requestDelta().put(id, infoDelta);
        scheduleValidate();
    }

	public boolean contains(LandscapeInfo info) {
		return myInfoMap.get(info.getId()) != null;
	}

	public synchronized LandscapeInfo get(String landscapeId) {
		if (landscapeId == null) {
			throw new RuntimeException("landscapeId can't be null");
		}
		return myInfoMap.get(landscapeId);
	}
    public void remove(String landscapeId) {
        if (landscapeId == null) {
            throw new RuntimeException("landscapeId can't be null");
        }
        RsSystemContext.getInstance().dispatcher.checkThread();

        if (myDebugInfoMapIterating) {
            throw new IllegalStateException("Info map iterating");
        }

        // Unsubscribes so changes of the removed info no longer reach the collection; no delta is
        // recorded for the removal.
        LandscapeInfo info = myInfoMap.remove(landscapeId);
        info.onChange.remove(onInfoChange);
    }


    private Runnable validate = new Runnable() {
        @Override
        public void run() {

            RsSystemContext.getInstance().dispatcher.checkThread();

            // Work is done only while the deferred action reports itself running.
            if (!myValidateAction.isRunning()) return;

            // Flushing each info first makes their pending changes dispatch through onInfoChange,
            // which posts their merges to the dispatcher, before this pass sends the collection
            // delta.
            applyInvalidInfos();
            if(myDelta == null) {
                return;
            }
            LandscapeInfoCollectionDelta delta = myDelta;
            // Cleared before dispatch, so changes made by listeners start a new delta.
            myDelta = null;
            DataEvent e = new DataEvent(Event.Companion.defaultType(), delta);
            onChange.dispatch(e);
        }
    };


    public void apply() {
        RsSystemContext.getInstance().dispatcher.checkThread();

        // Before initComplete there is no action, so apply does nothing.
        if(myValidateAction != null) {
            myValidateAction.runImmediately();
        }
	}

	private synchronized void applyInvalidInfos() {
        RsSystemContext.getInstance().dispatcher.checkThread();

        for(String id : myInfoMap.keySet()){
			LandscapeInfo info = myInfoMap.get(id);
			info.apply();
		}
        myDebugInfoMapIterating = false;
	}

    public synchronized LandscapeInfoCollectionDelta requestDelta() {
        // Later requests add to the pending delta; validation is scheduled once the change is
        // put in it, because on its own thread the controller runs it at once.
        if(myDelta == null) {
            myDelta = new LandscapeInfoCollectionDelta();
        }
        return myDelta;
    }

    private void scheduleValidate() {
        if(myValidateAction != null) {
            myValidateAction.scheduleOnController();
        }
    }

    /**
     * Default-typed event whose payload is the landscapes list, filled in by whoever raises it.
     */
    public static class NewLandscapes extends Event {
        public List<LandscapeInfo> landscapes;

        public NewLandscapes() {
            super(Event.Companion.defaultType());
        }
    }

}
