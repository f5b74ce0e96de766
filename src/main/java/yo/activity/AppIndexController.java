/*
 * Keeps one app-index entry and one view action in step with the selected location. Starting
 * subscribes to location changes and indexes at once. Each change rebuilds the title and URL, ends
 * the previous view action and starts a new one, unless the resolved location id is unchanged.
 * Stopping unsubscribes, ends any open action and forgets the indexed id.
 */
package yo.activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

class AppIndexController {
	private final MainFragment activityHost;
	private Action indexAction;
	/**
	 * The resolved id last indexed, compared with the newly resolved one to skip repeated updates.
	 */
	private String indexedLocationId;
	private EventListener<Event> locationListener = (e)->{
		onLocationChanged(e);	
	};

	public AppIndexController(MainFragment activityHost) {
		this.activityHost = activityHost;
	}
	
	public void startIndexing() {
		HostApp.getInstance().getModel().getLocationManager().onChange.add(locationListener);
		updateIndex();
	}
	
	public void stopIndexing() {
		HostApp.getInstance().getModel().getLocationManager().onChange.remove(locationListener);
		if (indexAction != null) {
			endAction();
		}		
		// the next start indexes and starts the view action again
		indexedLocationId = null;
	}

	private void onLocationChanged(Event e) {
		updateIndex();
	}
	
	private void updateIndex() {
		// Updates are expected on the dispatcher thread, which is checked here.
		RsSystemContext.getInstance().dispatcher.checkThread();
		LocationManager lm = HostApp.getInstance().getModel().getLocationManager();
		String selectedId = lm.getSelectedId();
		String locationId = lm.resolveId(selectedId);
		// A change event that leaves the resolved id the same does no work.
		if (Utils.equal(indexedLocationId, locationId)) return;
		if (indexAction != null) {
			FirebaseUserActions.getInstance().end(indexAction);
			indexAction = null;
		}
		indexedLocationId = locationId;
		String title = Platform.translate("Weather");
		String url = "http://weather.example/weather.php";
		// The home entry and a null id keep the generic title and URL; any other location adds its
		// title and a location_id query.
		if (locationId != null && !Location.ID_HOME.equals(selectedId)) {
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			// The id is already recorded as indexed here, so the same id is not tried again until
			// the resolved location changes.
			if (info == null) {
				Logger.logSevere("info missing for locationId=" + locationId + ", skipped");
				return;
			}
			title += " " + info.formatTitle();
			url = "http://weather.example/weather.php?location_id=" + locationId;
		}
		activityHost.getActivity().getPackageName();
		
		Indexable eventToIndex = Indexables.digitalDocumentBuilder()
			.setName(title)
			.setUrl(url)
			.build();

		// The index update completes asynchronously and reports only to the two handlers below,
		// while the view action starts right away.
		Task<Void> task = FirebaseAppIndex.getInstance().update(eventToIndex);
		task.addOnSuccessListener((Void result)->{
			onIndexSuccess(result);
		});
		task.addOnFailureListener((e)->{
			logIndexError(e);
		});
		indexAction = Actions.newView(title, url);
		FirebaseUserActions.getInstance().start(indexAction);		
	}

	private static void logIndexError(Exception e) {
		Logger.logSevere("App Indexing API: Failed to add note to index. " + e.getMessage());
	}

	 private void endAction() {
	    if (indexAction == null) {
	    	// stopIndexing calls this only when an action exists; reaching it without one is
	    	// reported with a stack trace.
	    	Logger.failWithStack("myAppIndexAction is null");
	        return;
	      }

	      FirebaseUserActions.getInstance().end(indexAction);
	      indexAction = null;
	}

	private static void onIndexSuccess(Void result) {
	}

	public void stop() {
	}
	

}
