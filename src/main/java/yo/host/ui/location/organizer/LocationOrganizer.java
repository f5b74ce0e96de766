/*
 * Connects a LocationSearchController to the main fragment. The constructor gives the controller a
 * launcher and adds five listeners to its event lists, and dispose removes the same five and
 * releases it. Shown and hidden events are passed on as onOpened and onClosed, and a selection
 * becomes a FinishEvent on onFinish. A permission request is answered through the fragment's
 * askPermissions, and a properties request becomes an OpenActivityEvent on onOpenActivity. The
 * initial-home-search flag is kept here and saved next to the controller's own state.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import yo.app.ActivityLauncher;
import yo.app.ActivityResultHandler;
import yo.app.PermissionCallback;
import yo.host.ui.location.organizer.event.CodedEvent;
import yo.host.ui.location.organizer.event.LocationListEvent;
import yo.host.ui.location.organizer.event.OpenActivityEvent;

/**
 * The location organizer on the main screen: the search panel over the landscape, opened from the
 * location button. It tells the main fragment when it opens and closes, what was picked (onFinish),
 * and when the location properties screen is wanted (onOpenActivity). Screens it starts go through
 * the main fragment's result handler.
 */
public class LocationOrganizer {
    /**
     * Bundle key for myIsInitialHomeSearch, written in saveState and read in restoreState.
     */
    private static final String KEY_INITIAL_HOME_SEARCH = "organizer_initial_home_search";

    /**
     * Carries a selection to onFinish: the picked id, whether it is home, and the controller's
     * changed flag as modified.
     */
    public static class FinishEvent extends Event {
        public final String locationId;
        public final boolean home;
        public final boolean modified;

        public FinishEvent(String locationId, boolean home, boolean modified) {
            super(Companion.getDefaultType());
            this.locationId = locationId;
            this.home = home;
            this.modified = modified;
        }
    }

    public Signal<Event> onOpened = new Signal<>();
    public Signal<Event> onClosed = new Signal<>();
    public Signal<Event> onFinish = new Signal<>();
    public Signal<Event> onOpenActivity = new Signal<>();
    public Signal<Event> onSelected = new Signal<>();

    private MainFragment myFragment;
    private final LocationSearchController myController;
    private ActivityResultHandler myResultHandler;
    /**
     * Set only by open and restoreState, and read back through isInitialHomeSearch.
     */
    private boolean myIsInitialHomeSearch;

    /**
     * The listeners are kept in fields so that dispose can remove the exact instances the
     * constructor added.
     */
    private final EventListener<Event> myShownListener = e -> onOpened.dispatch(e);
    private final EventListener<Event> myHiddenListener = e -> onClosed.dispatch(e);
    /**
     * Casts without a check, so selectionEvents must only carry LocationSelectedEvent.
     */
    private final EventListener<Event> mySelectionListener = e -> {
        LocationSearchController.LocationSelectedEvent event = (LocationSearchController.LocationSelectedEvent) e;
        onFinish.dispatch(new FinishEvent(event.locationId, event.home, event.changed));
    };
    /**
     * The grant results go straight back to the event's info object, not through any of this
     * class's signals.
     */
    private final EventListener<Event> myPermissionListener = e -> {
        LocationListEvent event = (LocationListEvent) e;
        myFragment.askPermissions(event.names, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                event.info.onPermissionResult(grantResults);
            }
        });
    };
    /**
     * The controller event's code and data become the request code and extras of the
     * OpenActivityEvent.
     */
    private final EventListener<Event> myPropertiesListener = e -> {
        CodedEvent event = (CodedEvent) e;
        onOpenActivity.dispatch(new OpenActivityEvent(event.code, event.data));
    };

    public LocationOrganizer(MainFragment fragment) {
        myFragment = fragment;
        myController = new LocationSearchController(fragment);
        // The launcher dereferences myResultHandler, which is null until setActivityResultHandler
        // is called, so the handler must be set before the controller launches a screen.
        myController.setActivityLauncher(new HandlerLauncher());
        myController.shownEvents.add(myShownListener);
        myController.hiddenEvents.add(myHiddenListener);
        myController.selectionEvents.add(mySelectionListener);
        myController.permissionEvents.add(myPermissionListener);
        myController.propertiesEvents.add(myPropertiesListener);
    }

    /**
     * Removes each listener added in the constructor, then releases the controller and drops the
     * handler reference.
     */
    public void dispose() {
        myController.shownEvents.remove(myShownListener);
        myController.hiddenEvents.remove(myHiddenListener);
        myController.selectionEvents.remove(mySelectionListener);
        myController.permissionEvents.remove(myPermissionListener);
        myController.propertiesEvents.remove(myPropertiesListener);
        myController.release();
        myResultHandler = null;
    }

    /**
     * initialHomeSearch: no home is fixed yet, so the panel offers the place found by IP as home.
     */
    public void open(boolean initialHomeSearch) {
        // Stored before openSearch, so the flag is already set for anything openSearch dispatches
        // synchronously.
        myIsInitialHomeSearch = initialHomeSearch;
        myController.openSearch(initialHomeSearch);
    }

    public boolean isOpen() {
        return myController.isSearchOpen();
    }

    public boolean isInitialHomeSearch() {
        return myIsInitialHomeSearch;
    }

    /**
     * Back closes an open panel, keeping the home choice made in it.
     */
    public boolean onBackPressed() {
        // The boolean comes straight from reopenIfOpen.
        return myController.reopenIfOpen();
    }

    public void refresh() {
        myController.refreshLocations();
    }

    public void onPropertiesResult(Intent data) {
        myController.onLocationPropertiesResult(data);
    }

    /**
     * The flag goes under its own key, and the controller adds its own keys to the same bundle;
     * restoreState reads both back in the same order.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_INITIAL_HOME_SEARCH, myIsInitialHomeSearch);
        myController.saveState(outState);
    }

    public void restoreState(Bundle savedState) {
        // getBoolean gives false when the key is absent.
        myIsInitialHomeSearch = savedState.getBoolean(KEY_INITIAL_HOME_SEARCH);
        myController.restoreState(savedState);
    }

    public void setActivityResultHandler(ActivityResultHandler handler) {
        myResultHandler = handler;
    }

    public void setBackStackController(BackStackController controller) {
        // The back-stack controller is handed to the search controller as its listener; this class
        // keeps no reference to it.
        myController.setListener(controller);
    }

    /**
     * Starts the panel's screens through the main fragment's result handler, which gets the
     * fragment's results, and passes each result back as the launcher's own.
     */
    private class HandlerLauncher extends ActivityLauncher {
        /**
         * Every launch uses the handler's single request code.
         */
        HandlerLauncher() {
            super(ActivityResultHandler.REQUEST_CODE);
        }

        @Override
        public void launch(Fragment fragment, Intent intent) {
            // The once-listener is added before launch, so the next result the handler dispatches
            // is forwarded as this launcher's Result, with ok true only for RESULT_OK.
            myResultHandler.onResult.addOnce(r -> onResult.dispatch(new Result(r.resultCode == Activity.RESULT_OK, r.data, r.args)));
            myResultHandler.launch(fragment, intent);
        }
    }
}
