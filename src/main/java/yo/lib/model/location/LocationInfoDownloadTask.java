/*
 * Downloads a location's server details as JSON and merges them into the shared
 * LocationInfoCollection, fetching the linked city as well when it is unknown or its digest
 * changed. doInit adds the primary JsonDownloadTask, and its finish callback parses the "l" node
 * and keeps it in myPrimaryLocationNode. Depending on the city check, either onDownloadFinish runs
 * at once or a city JsonDownloadTask is added and its success calls onDownloadFinish with the city
 * info. onDownloadFinish updates or creates the LocationInfo, flags changed landscapes and adds a
 * LocationInfoSaveTask to the same composite for every affected info.
 */
package yo.lib.model.location;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtils;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtils;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

public class LocationInfoDownloadTask extends CompositeTask {
	/**
	 * Copied onto each child download when it is created, so it must be set before init to take
	 * effect.
	 */
	public boolean manual = false;
	private ServerLocationInfoRequest myRequest;
	private LocationInfo myInfo;
	/**
	 * Set only after the primary response is validated; onDownloadFinish depends on it and throws
	 * when it is still null.
	 */
	private JSONObject myPrimaryLocationNode;
	private final LocationManager myLocationManager;

	public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {

		// The dispatcher's thread check runs before any state is set.
		RsSystemContext.getInstance().dispatcher.checkThread();

		this.setName("LocationInfoDownloadTask");
		this.myRequest = request;
		this.myLocationManager = locationManager;
		this.setLabel("Loading location details...");
	}

	private JsonDownloadTask myPrimaryTask;

	@Override
	protected void doInit() {
		String url = createUrlRequest(this.myRequest);
		this.myPrimaryTask = new JsonDownloadTask(url);
		this.myPrimaryTask.manual = this.manual;
		this.myPrimaryTask.userCanRetryAfterError = userCanRetryAfterError;
		// Uses the direct finish callback; the city task below listens through onFinishSignal
		// instead.
		this.myPrimaryTask.onFinishCallback = onPrimaryTaskFinish;
		this.add(myPrimaryTask);
	}

	/**
	 * Kept only to enrich the exception thrown in onDownloadFinish when the primary node is
	 * missing.
	 */
	private boolean myOnPrimaryTaskFinishCalled;

	private Task.FinishCallback onPrimaryTaskFinish = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			JsonDownloadTask task = (JsonDownloadTask) event.getTask();

			myOnPrimaryTaskFinishCalled = true;
			if (!task.isSuccess()) {
				return;
			}

			JSONObject json = task.getJson();
			// The null JSON is reported with its cancel state and URL, and then
			// onPrimaryTaskSuccess still receives it and throws.
			if (json == null) {
				Crashlytics.setBool("task.isCancelled()", task.isCancelled());
				Crashlytics.setString("task.getUri()", task.getUrl());
				Crashlytics.logException(new IllegalStateException("task.getJson() is null, though task is success"));
			}
			String url = task.getUrl();
			onPrimaryTaskSuccess(task.getJson(), url);
		}
	};

	private void onPrimaryTaskSuccess(JSONObject json, String url) {
		if (json == null) {
			throw new IllegalStateException("json is null");
		}
		JSONObject locationNode = JsonUtils.getJson(json, "l", false);
		if (locationNode == null) {
			Crashlytics.setString("request", "" + myRequest);
			Crashlytics.setString("url", url);
			throw new IllegalStateException("locationNode is null, json...\n"
					+ json);
		}
		// The id is normalized and must be non-null, yet the node is kept whole and re-read in
		// onDownloadFinish.
		String id = LocationUtil.normalizeId(JsonUtils.getAttribute(locationNode, "id"));
		if (id == null) {
			throw new IllegalStateException("id is null\n" + "locationNode...\n"
					+ JsonUtils.formatNode(locationNode) + ", json...\n" + json);
		}

		this.myPrimaryLocationNode = locationNode;

		String cityId = JsonUtils.getAttribute(locationNode, "city");
		String cityDigest = JsonUtils.getAttribute(locationNode, "e_city_digest");
		if (cityId != null) {
			LocationInfo cityInfo = LocationInfoCollection.geti().get(
					cityId);
			// An unknown city returns early, so onDownloadFinish waits for the city download to
			// succeed.
			if (cityInfo == null) {
				loadCityInfo(cityId);
				return;
			} else if (cityDigest != null) {
				// A changed digest starts the city refresh without returning, so
				// onDownloadFinish(null) runs now and then runs again with the city info once the
				// city download succeeds.
				if (!Utils.equal(cityInfo.getServerInfo().getDigest(),
						cityDigest)) {
					loadCityInfo(cityId);
				}
			} else {
				Logger.logAnalyticsEvent(
						"LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing",
						"myRequest=" + myRequest);
			}
		}

		onDownloadFinish(null);
	}

	private void loadCityInfo(String cityId) {
		ServerLocationInfoRequest cityRequest = new ServerLocationInfoRequest(cityId);
		cityRequest.setBackground(this.myRequest.isBackground());
		cityRequest.setForceUpdate(this.myRequest.isForceUpdate());
		// A missing client item is reported but does not stop the request; null is copied across
		// and later left out of the URL.
		if (this.myRequest.clientItem == null) {
			Crashlytics.logException(new IllegalStateException("myRequest.clientItem missing"));
		}
		cityRequest.clientItem = this.myRequest.clientItem;
		cityRequest.background = this.myRequest.background;
		String urlRequest = createUrlRequest(cityRequest);
		this.myCityTask = new JsonDownloadTask(urlRequest);
		this.myCityTask.manual = this.manual;
		this.myCityTask.userCanRetryAfterError = this.userCanRetryAfterError;
		this.myCityTask.onFinishSignal.add(this.onCityTaskFinish);
		this.add(this.myCityTask);
		// Started explicitly after being added to the composite.
		this.myCityTask.start();
	}

	private JsonDownloadTask myCityTask;

	private EventListener<Event> onCityTaskFinish = (e) -> {
		JsonDownloadTask task1 = (JsonDownloadTask) ((TaskEvent) e).getTask();
		// A cancelled city download cancels this whole task; a failed one returns and never
		// reaches onDownloadFinish.
		if (task1.isCancelled()) {
			if (!this.isCancelled()) {
				this.cancel();
			}

			return;
		}
		if (!task1.isSuccess()) {
			return;
		}
		this.onCityTaskSuccess(task1.getJson());
	};

	private void onCityTaskSuccess(JSONObject json) {
		JSONObject locationNode = JsonUtils.getJson(json, "l", false);
		if (json == null) {
			throw new IllegalStateException("locationNode is null, myCityTask.url="
					+ this.myCityTask.getUrl() + ", json...\n" + json);
		}


		String id = LocationUtil.normalizeId(JsonUtils.getAttribute(locationNode, "id"));
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// An existing city info is refreshed in place and marked fully changed; otherwise a new
		// one is registered in the collection.
		if (info != null) {
			info.getServerInfo().readServerNode(locationNode);
			info.requestDelta().all = true;
		} else {
			ServerLocationInfo sinfo = new ServerLocationInfo(locationNode);
			info = new LocationInfo(sinfo);
			LocationInfoCollection.geti().put(info);
		}
		onDownloadFinish(info);
	}

	/**
	 * Takes the city info (or null) as removedInfo and merges the stored primary node into the
	 * collection.
	 */
	private void onDownloadFinish(LocationInfo removedInfo) {
		if (this.myPrimaryLocationNode == null) {
			throw new IllegalStateException("myPrimaryLocationNode is null, " + "request="
					+ this.myRequest + ", myOnPrimaryTaskFinishCalled="
					+ this.myOnPrimaryTaskFinishCalled + ", myPrimaryTask.isSuccess()="
					+ (this.myPrimaryTask != null ? this.myPrimaryTask.isSuccess() : "null"));
		}
		String id = JsonUtils.getAttribute(this.myPrimaryLocationNode, "id");
		id = LocationUtil.normalizeId(id);
		if (id == null) {
			Logger.recordAssert("LocationInfoDownloadTask.doFinish(), node.id is null", "request=" + this.myRequest + ", "
					+ "node...\n" + JsonUtils.formatNode(this.myPrimaryLocationNode));
			return;
		}
		this.myInfo = LocationInfoCollection.geti().get(id);
		ServerLocationInfo.LandscapeItem[] oldLandscapeItems = null;
		if (this.myInfo != null) {
			ServerLocationInfo sinfo = this.myInfo.getServerInfo();
			// Old landscape items are captured before readServerNode replaces them, so
			// checkLandscapeUpdates can compare old and new.
			oldLandscapeItems = sinfo.getLandscapeItems();
			sinfo.readServerNode(this.myPrimaryLocationNode);
			this.myInfo.requestDelta().all = true;
		} else {
			ServerLocationInfo sinfo = new ServerLocationInfo(myPrimaryLocationNode);
			this.myInfo = new LocationInfo(sinfo);
			LocationInfoCollection.geti().put(this.myInfo);
		}
		if (removedInfo != null) {
			// move the landscape id over to the city info when the city has none
			String oldLandscapeId = this.myInfo.getLandscapeId();
			// Only moves the id when the city has none, so a landscape already chosen for the city
			// is never overwritten.
			if (oldLandscapeId != null && removedInfo.getLandscapeId() == null) {
				removedInfo.setLandscapeId(oldLandscapeId);
				this.myInfo.setLandscapeId(null);
			}
		}

		checkLandscapeUpdates(this.myInfo, oldLandscapeItems);
		myInfo.apply();
		LocationInfoCollection.geti().apply();

		List<LocationInfo> affectedInfos = new ArrayList<LocationInfo>();
		affectedInfos.add(this.myInfo);
		if (removedInfo != null) {
			affectedInfos.add(removedInfo);
		}
		// Saving runs as one more child of this composite, so the download finishes only after
		// persistence.
		this.add(new LocationInfoSaveTask(affectedInfos));
	}

	private void checkLandscapeUpdates(LocationInfo info, ServerLocationInfo.LandscapeItem[] oldItems) {
		ServerLocationInfo.LandscapeItem[] items = info.getServerInfo().getLandscapeItems();
		// With no earlier item list, as for a freshly created info, nothing is flagged as new or
		// updated.
		if (items == null || oldItems == null) {
			return;
		}
		LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();
		List<ServerLocationInfo.LandscapeItem> oldItemsList = Arrays.asList(oldItems);
		for (int i = 0; i < items.length; i++) {
			ServerLocationInfo.LandscapeItem item = items[i];
			String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
			LandscapeInfo landscapeInfo = landscapeCollection.get(landscapeId);
			if (landscapeInfo == null) {
				landscapeInfo = new LandscapeInfo(landscapeId);
				landscapeCollection.put(landscapeInfo);
			}
			// Items are matched through LandscapeItem equality; for a matched item with old
			// version 3 and new version 4, reload becomes pending.
			int oldIndex = oldItemsList.indexOf(item);
			boolean reloadPending = false;
			if (oldIndex != -1) {
				if (oldItems[oldIndex].version < item.version) {
					reloadPending = true;
				}
			} else {
				// An unmatched item is marked new, and is marked un-notified too when this
				// location is the home location.
				landscapeInfo.setNew(true);
				if (this.myLocationManager.resolveHomeId().equals(info.getId())) {
					landscapeInfo.setNotified(false);
				}
			}
			if (reloadPending) {
				landscapeInfo.setReloadPending(true);
			}
			landscapeInfo.apply();
		}
		LandscapeInfoCollection.geti().apply();
	}

	private static String createUrlRequest(ServerLocationInfoRequest request) {
		StringBuilder sb = YoServer.geti().formatBaseUrlForWorldRequest();
		YoServer manager = YoServer.geti();
		if (manager.version < 2) {
			sb.append("&detail=full");
		}
		boolean cacheLock = false;
		// The id takes priority over coordinates; with neither, only a severe log is written and
		// the URL carries no location.
		if (request.getId() != null) {
			String id = Uri.encode(request.getId());
			sb.append("&id=");
			sb.append(id);
		} else if (request.haveCoordinates()) {
			sb.append("&lat=");
			sb.append(LocationManager.formatEarthCoordinate(request.getLatitude()));
			sb.append("&lon=");
			sb.append(LocationManager.formatEarthCoordinate(request.getLongitude()));
		} else {
			Logger.logSevere("poor ServerLocationInfoRequest");
		}
		if (request.isBackground()) {
			sb.append("&background");
		}

		// Forcing an update appends a unique no_cache value, so every forced URL differs.
		if (request.isForceUpdate()) {
			cacheLock = true;
		}
		if (cacheLock) {
			String no_cache = StringUtils.createUniqueString();
			sb.append("&no_cache=");
			sb.append(no_cache);
		}
		if (request.background) sb.append("&background");
		if (request.clientItem != null) {
			sb.append("&citem=" + request.clientItem);
		}
		// For a request with id "abc" and no flags on a version 2 server, the result ends
		// "&id=abc&output=json&format=2".
		sb.append("&output=json&format=2");
		return sb.toString();
	}

	/**
	 * Returns null until onDownloadFinish has resolved the info.
	 */
	public LocationInfo getInfo() {
		return myInfo;
	}


	public ServerLocationInfoRequest getRequest() {
		return this.myRequest;
	}
}
