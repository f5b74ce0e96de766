/*
 * Shows an AlertDialog that lists current-weather providers for one location, with a leading
 * "Default" row whose id is the empty string, and fills each row with weather. showDialog builds
 * the rows, adapter and dialog, then loadProviderEntries shows any updated cached weather at once
 * and starts one parallel WeatherLoadTask per provider inside a CompositeTask. Each finished task
 * passes through loadTaskListener into updateEntry, which stores a ProviderAdapter.Item in
 * providerEntries under the row's id and refreshes the adapter. A row click stores the chosen id,
 * fires changeSignal and dismisses the dialog, and dismissal fires dismissSignal. The location
 * switch moves the selection between the global provider and the location's own one, and it needs
 * the adapter that showDialog creates.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.weather.model.ProviderItem;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;

public class CurrentProviderDialogController {
	/**
	 * Passed to the icon picker in updateEntry, so it must be set before results arrive; rows
	 * already filled keep the icon they were given.
	 */
	private boolean night;
	private ListView listView;
	private ProviderAdapter adapter;
	/**
	 * Parallel to providerIds by index: row i shows provider providerIds.get(i).
	 */
	private List<ProviderItem> providerItems;
	/**
	 * Shared with the adapter and keyed by provider id, with "" for the Default row, so a put
	 * followed by notifyDataSetChanged redraws that row.
	 */
	private Map<String, ProviderAdapter.Item> providerEntries;
	/**
	 * Written only by the location switch and row clicks; the id passed to showDialog only picks
	 * the first highlighted row, so this stays null until the user acts.
	 */
	private String selectedProviderId;
	private AlertDialog dialog;
	private boolean useCurrentLocation;
	private boolean hasLocationSwitch;
	/**
	 * Held weakly so the controller does not keep the activity reachable; every showDialog call
	 * reads it through get().
	 */
	private WeakReference<Activity> activityRef;

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss (DialogInterface arg0) {
			dismissSignal.dispatch(null);
		}
	};

	/**
	 * The empty id comes first, then CURRENT_PROVIDERS in their own order.
	 */
	private List<String> providerIds;
	/**
	 * Non-null from loadProviderEntries until the composite finishes or cancelLoading stops it.
	 */
	private CompositeTask weatherLoader;
	private EventListener loadTaskListener = new EventListener() {
		public void onEvent (Object event) {
			onTaskLoaded((Event)event);
		}

		public void onTaskLoaded (Event event) {
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			// The listener detaches itself, so each task reports to updateEntry once.
			task.onFinishSignal.remove(this);
			WeatherRequest request = task.getRequest();
			WeatherCache cache = WeatherManager.geti().getCache();
			// On success the weather is read back from the shared cache; on failure a null entity
			// makes updateEntry show the unsupported icon and no temperature.
			WeatherCacheEntity e = task.isSuccess() ? cache.getEntity(request, false) : null;
			updateEntry(request.getProviderId(), e);
		}
	};

	private EventListener loaderFinishListener = new EventListener() {
		public void onEvent (Object event) {
			onLoaderFinished((Event)event);
		}

		public void onLoaderFinished (Event event) {

			// Drops the finished composite so cancelLoading afterwards does nothing.
			if (loaderFinishListener != null && weatherLoader != null) {
				weatherLoader.onFinishSignal.remove(loaderFinishListener);
				weatherLoader = null;
			}
		}
	};

	public Signal changeSignal = new Signal();
	/**
	 * fired when user dismisses dialog
	 */
	public Signal dismissSignal = new Signal();
	private WeatherIconPicker iconPicker = new WeatherIconPicker();
	private final GeoLocationInfo geoLocation;
	private final LocationManager locationManager;
	private boolean isHomeLocation;
	private LocationInfo location;
	/**
	 * The provider the Default row stands for: its name is that row's description, and its results
	 * are copied to the "" entry.
	 */
	private final String currentProviderId;
	/**
	 * Starts as "", so switching the location switch on before ever switching it off selects the
	 * Default row.
	 */
	private String locationProviderId = "";


	/**
	 * Only a running loader is cancelled; a finished one has already been cleared by
	 * loaderFinishListener.
	 */
	public void cancelLoading () {
		if (weatherLoader != null && weatherLoader.isRunning()) {
			weatherLoader.cancel();
			weatherLoader = null;
		}
	}

	public void showDialog (String selectedProviderId) {
		providerItems.clear();
		for (int i = 0; i < providerIds.size(); i++) {
			String id = providerIds.get(i);
			String name = WeatherManager.getProviderName(id);
			ProviderItem item = new ProviderItem();
			// This provider id gets a fixed attribution line as its description.
			if (Utils.equal(id, "foreca-nowcasting")) {
				item.description = "By Foreca";
			}
			item.providerId = id;
			item.name = name;
			// Row 0 has the empty id and is relabelled "Default", described by the name of
			// currentProviderId.
			if (i == 0) {
				item.name = Platform.translate("Default");
				item.description = WeatherManager.geti().getProviderName("current", currentProviderId);
			}
			providerItems.add(item);
		}
		// A fresh map per showing, so weather from an earlier showing is not reused.
		providerEntries = new HashMap();
		AlertDialog.Builder b = new AlertDialog.Builder(this.activityRef.get());
		String title = Platform.translate("Current weather");
		// For a home location named "Oslo" the title becomes "Home (Oslo)"; for any other location
		// it becomes "Oslo - Current weather".
		if (!hasLocationSwitch) {
			if (isHomeLocation) title = Platform.translate("Home") + " (" + location.getName() + ")";
			else title = location.getName()+" - " + title;
		}
		b.setTitle(title);
		int selectedIndex = providerIds.indexOf(selectedProviderId);
		// The empty id always maps to row 0; an id not in the list gives -1 from indexOf and is
		// passed on as is.
		if ("".equals(selectedProviderId)) selectedIndex = 0;
		ProviderAdapter adapter = new ProviderAdapter(this.activityRef.get(), providerItems, selectedIndex, this.providerEntries);
		adapter.setShowWeather(true);
		LayoutInflater inflater = (LayoutInflater)this.activityRef.get().getSystemService("layout_inflater");
		View view =  inflater.inflate(R.layout.current_provider_dialog, null, false);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setOnItemClickListener((parent, view1, position, id) -> onProviderClick(parent, view1, position, id));
		listView.setAdapter(adapter);
		Switch swith = (Switch)view.findViewById(R.id.current_location);
		// The checked state is set before the listener is attached, so this initial value does not
		// run applyLocationSwitch.
		swith.setChecked(this.useCurrentLocation);
		if (this.hasLocationSwitch) {
			String locationName = this.location.getName();
			String name = locationName;
			if (this.isHomeLocation) name = Platform.translate("Home") + " (" + this.location.getName() + ")";
			swith.setText(Platform.translateFormat("For \"{0}\" only", name));
			swith.setOnCheckedChangeListener((buttonView, isChecked) -> onLocationSwitchChanged(buttonView, isChecked));
		}
		else {
			swith.setVisibility(View.GONE);
		}
		b.setView(view);
		AlertDialog dialog = b.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		// Both fields are set before loading starts because updateEntry can run synchronously from
		// the cache and uses this.adapter.
		this.adapter = adapter;
		this.dialog = dialog;
		loadProviderEntries();
	}

	private void onProviderClick (AdapterView<?> parent, View view, int position, long id) {
		// The selection is stored and changeSignal fired before the dialog is dismissed, so
		// listeners see the new id before dismissSignal.
		selectProvider(position);
		this.dialog.dismiss();
	}

	private void onLocationSwitchChanged (CompoundButton buttonView, boolean isChecked) {
		// Checked means the location uses its own provider, so the flag is inverted into
		// useDefault.
		applyLocationSwitch(!isChecked);
	}

	/**
	 * Turning the switch off selects the global current provider and saves the location's own
	 * provider in locationProviderId; turning it back on restores that saved id. A null id becomes
	 * "" and row 0; for example a saved id equal to the third entry of CURRENT_PROVIDERS
	 * highlights row 3, because row 0 is Default.
	 */
	private void applyLocationSwitch (boolean useDefault) {
		this.useCurrentLocation = !useDefault;

		String selected;

		if (useDefault) {
			selected = WeatherManager.geti().getProviderId("current");
			this.selectedProviderId = selected;
			// remember the location's own provider to restore it when the switch is turned back on
			if (this.isHomeLocation) {
				// A home location keeps its provider on the geo location info rather than on the
				// location passed in.
				this.locationProviderId = this.locationManager.getGeoLocationInfo().getProviderId("current");
			}
			else {
				this.locationProviderId = this.location.getProviderId("current");
			}
		}
		else {
			selected = this.locationProviderId;
		}

		this.selectedProviderId = selected;

		if (selected == null) {
			selected = "";
			this.selectedProviderId = selected;
		}

		int added = providerIds.indexOf(selected);

		if ("".equals(selected)) {
			added = 0;
		}

		((ProviderItem)this.adapter.getItem(0)).description = WeatherManager.geti().getProviderName("current", this.currentProviderId);
		// Row 0's description is refreshed before the highlight moves.
		this.adapter.setSelectedIndex(added);
	}

	/**
	 * For each row a "current" request is built for the resolved location id; the Default row asks
	 * WeatherManager which provider "current" resolves to. Updated cache entries are shown at
	 * once, yet a load task is still queued for every row, so a row can be filled twice.
	 */
	private void loadProviderEntries () {
		this.weatherLoader = new CompositeTask();
		LocationManager locationManager = HostApp.geti().getModel().getLocationManager();
		Iterator iterator = providerIds.iterator();

		while (iterator.hasNext()) {
			String id = (String)iterator.next();
			String locationId = this.location.getId();
			locationId = locationManager.resolveId(locationId);
			WeatherRequest request = new WeatherRequest(locationId, "current");
			if ("".equals(id)) {
				request.setProviderId(WeatherManager.geti().resolveProviderId("current"));
			}
			else {
				request.setProviderId(id);
			}

			WeatherCache cache = WeatherManager.geti().getCache();
			WeatherCacheEntity entity = cache.getEntity(request, false);
			// Only entities marked updated are shown before loading; others wait for their task.
			if (entity != null && entity.isUpdated()) {
				updateEntry(request.getProviderId(), entity);
			}

			request.manual = true;
			request.clientItem = "currentProviders";
			WeatherLoadTask task = new WeatherLoadTask(request);
			task.onFinishSignal.add(this.loadTaskListener);
			// Tasks run in parallel, so updateEntry calls arrive in any order.
			this.weatherLoader.add(task, true, "parallel");
		}

		// The finish listener is added after all tasks so the composite reports once everything
		// has been added and run.
		this.weatherLoader.onFinishSignal.add(this.loaderFinishListener);
		this.weatherLoader.start();
	}

	public void setNight (boolean night) {
		this.night = night;
	}

	/**
	 * A null providerId is looked up as "" and lands on row 0, and any id not in the list falls
	 * back to row 0 too. For example, if the Default request resolved to provider X and X equals
	 * currentProviderId, the result is stored under X and also under "" for the Default row.
	 */
	private void updateEntry (String providerId, WeatherCacheEntity entity) {
		String lookupId = providerId == null ? "" : providerId;
		int insertedIndex = providerIds.indexOf(lookupId);
		if (insertedIndex == -1) insertedIndex = 0;
		ProviderItem item = providerItems.get(insertedIndex);

		ProviderAdapter.Item entry = new ProviderAdapter.Item();
		// Default entry used when the entity is null or has no model: no temperature and the
		// unsupported icon offset by the same base.
		int base = WidgetUtils.computeIconIndex(null);
		entry.temperature = null;
		entry.icon = WeatherIcon.UNSUPPORTED + base;

		if (entity != null && entity.getWeatherModel() != null) {
			// The cast holds because every request built here is for "current" weather.
			MomentWeather momentWeather = ((CurrentWeatherModel)entity.getWeatherModel()).weather;
			entry.temperature = WeatherUtil.formatTemperature(momentWeather, false);
			entry.icon = base + this.iconPicker.pickForDayTime(momentWeather, this.night);

			String providerName;
			// When no provider id was resolved, the Default row's description is taken from the
			// provider the location's server info names for "current", if any.
			if (providerId == null) {
				LocationInfo locationInfo = LocationInfoCollection.geti().get(entity.getLocationId());
				if (locationInfo != null) {
					ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();
					if (serverLocationInfo.getProviderId("current") != null) {
						providerName = WeatherManager.geti().getProviderName("current", serverLocationInfo.getProviderId("current"));
						item.description = providerName;
					}
				}
			}
		}

		// Keyed by the row's own id, which for row 0 is "" rather than providerId.
		this.providerEntries.put(item.providerId, entry);
		// the default row shows the same weather as the current provider
		if (Utils.equal(this.currentProviderId, providerId)) {
			this.providerEntries.put("", entry);
		}

		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Only records the location data and builds the fixed provider id list; no views exist until
	 * showDialog.
	 */
	public CurrentProviderDialogController (Activity activity, boolean isHomeLocation, LocationInfo info, String currentProviderId) {
		this.activityRef = new WeakReference(activity);
		this.locationManager = HostApp.geti().getModel().getLocationManager();
		this.isHomeLocation = isHomeLocation;
		this.location = info;
		this.geoLocation = this.locationManager.getGeoLocationInfo();
		this.currentProviderId = currentProviderId;
		String[] providerIds = WeatherManager.CURRENT_PROVIDERS;
		boolean devMode = Logger.devMode;

		this.providerIds = new ArrayList();
		this.providerIds.add("");
		this.providerIds.addAll(Arrays.asList(providerIds));
		this.providerItems = new ArrayList();
	}

	private void selectProvider (int position) {
		// Positions match providerItems order, so the id read here is that row's id.
		ProviderItem item = (ProviderItem)this.adapter.getItem(position);
		this.selectedProviderId = item.providerId;
		this.changeSignal.dispatch(null);
	}

	/**
	 * Null until the user clicks a row or toggles the switch.
	 */
	public String getSelectedProviderId () {
		return this.selectedProviderId;
	}
}
