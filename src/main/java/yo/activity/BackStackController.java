/*
 * Links a BackStack to app location switching. Selected locations are pushed as location entries,
 * and each pop selects the location now on top, or the root location when the stack is empty.
 * While that switch is applied, location changes are disabled on the app. They are re-enabled in a
 * task posted to the app thread unless the navigator reports busy. Any location-change signal from
 * the app clears the whole stack, and dispose must be the last call, since it drops the stack and
 * both listeners.
 */
package yo.activity;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.app.App;
import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class BackStackController {
	private BackStack backStack;
	private App app;
	private ActivityHandler navigator;
	/**
	 * Location selected when a pop empties the stack; it starts as home and is replaced by
	 * changeRootLocation.
	 */
	private String rootLocationId;
	private EventListener popListener;
	private final EventListener clearListener;

	public BackStackController(App app, ActivityHandler navigator) {
		rootLocationId = Location.ID_HOME;
		popListener = new EventListener() {
			@Override
			public void onEvent(Object event) {
				this.onPop((Event) event);
			}

			public void onPop(Event event) {
				BackStack.PopEvent bsEvent = (BackStack.PopEvent) event;
				// Pops onto entries of other kinds are ignored.
				if (bsEvent.item instanceof BackStack.LocationItem || bsEvent.item == null) {
					String locationId = rootLocationId;
					if (bsEvent.item != null) {
						BackStack.LocationItem locationItem = (BackStack.LocationItem) bsEvent.item;
						if (locationItem.locationId != null) {
							locationId = locationItem.locationId;
						}
					}

					Logger.logWithTag("YoBackStackController", "onBackStackPop: switching location to " + locationId);
					// The switch below is the stack's own: it must not clear the stack.
					BackStackController.this.app.setLocationChangeAllowed(false);
					LocationManager lm = HostApp.getInstance().getHostModel().getLocationManager();
					lm.selectLocation(locationId, true);
					lm.apply();

					final App app = BackStackController.this.app;
					// Re-enabling runs later on the app thread, after the selection above has been
					// applied.
					app.getThreadController().post(() -> applyLocationChange(app));
				}
			}

			private kotlin.Unit applyLocationChange(App app) {
				// While the navigator is busy, location changes stay disabled.
				if (BackStackController.this.navigator.isBusy()) {
					return null;
				}
				app.setLocationChangeAllowed(true);
				return null;
			}
		};
		clearListener = new EventListener() {
			@Override
			public void onEvent(Object object) {
				this.onClear((Event) object);
			}

			public void onClear(Event event) {
				BackStackController.this.backStack.clear();
			}
		};
		this.backStack = new BackStack();
		this.navigator = navigator;
		this.app = app;
		backStack.popEvents.add(popListener);
		// Registered only after backStack exists, since both listeners reach it through the outer
		// instance.
		app.onLocationChangeSignal.add(clearListener);
	}

	public void dispose() {
		backStack.popEvents.remove(popListener);
		if (app != null) {
			app.onLocationChangeSignal.remove(clearListener);
		}
		navigator = null;
		app = null;
		backStack = null;
	}

	/**
	 * Pops the top entry and returns whether there was one. A successful pop triggers the location
	 * switch in popListener.
	 */
	public boolean isBusy() {
		Utils.flushWorkerQueue();
		return backStack.popItem();
	}

	public void onLocationSelect(String locationId, boolean ignoreIfEmpty) {
		Logger.logWithTag("YoBackStackController", "onLocationSelect: " + locationId);
		Utils.flushWorkerQueue();
		Utils.assertNotNull(locationId, "locationId can't be null");
		// Home is never pushed; it is reached as the root when the stack empties.
		Utils.assertTrue(!Location.ID_HOME.equals(locationId), "Home not allowed here");
		BackStack.BackStackItem last = backStack.peekItem();
		// With ignoreIfEmpty, nothing is recorded until some entry already exists.
		if (ignoreIfEmpty && last == null) {
			Logger.logWithTag("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		BackStack.BackStackItem item = new BackStack.LocationItem(locationId);
		// Example: with top location=a, selecting a is skipped, and selecting b pushes it, giving
		// [location=a, location=b].
		if (item.equals(last)) {
			Logger.logWithTag("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		backStack.putItem(item);
	}

	/**
	 * Records a location the app was opened with (a launch intent), so back returns to the root
	 * location; home itself is the root and is not recorded.
	 */
	public void selectLocation(String locationId) {
		if (locationId == null || Location.ID_HOME.equals(locationId)) {
			return;
		}
		// Passing false lets the first entry go onto an empty stack.
		onLocationSelect(locationId, false);
	}

	public void changeRootLocation(String locationId) {
		Logger.logWithTag("YoBackStackController", "changeRootLocation: " + locationId);
		Utils.flushWorkerQueue();
		Utils.assertNotNull(locationId, "location id can not be null");
		// The new root takes effect at the next pop that empties the stack.
		rootLocationId = locationId;
		if (backStack.isEmpty()) {
			return;
		}
		BackStack.BackStackItem last = backStack.peekItem();
		if (last instanceof BackStack.LocationItem) {
			BackStack.LocationItem locationItem = (BackStack.LocationItem) last;
			if (locationId.equals(locationId)) {
				backStack.removeBottomItem();
			}
		}
	}
}
