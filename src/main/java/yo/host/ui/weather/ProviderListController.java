/*
 * Drives a provider list embedded in the activity's layout, where each row can show current
 * weather for one location. Callers set the location and current provider id, and optionally a
 * selected id, before setupView; setupView decides day or night from the sun, builds the rows,
 * binds the adapter and starts loading. Loading shows updated cached weather at once and then runs
 * one parallel WeatherLoadTask per provider, each result going through taskLoadedListener into
 * updateEntry. A click or the adapter's own selection signal stores the row's id, marks
 * providerChanged, moves the highlight and fires changeSignal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.android.view.ListViewUtil;
import rs.lib.astro.DayNightCalculator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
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
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;

public class ProviderListController {
	private final Activity activity;
	private ListView listView;
	/**
	 * Shared with the adapter and keyed by provider id, with "" for the Default row.
	 */
	private Map<String, ProviderAdapter.Item> entryMap;
	private ProviderAdapter adapter;
	/**
	 * Non-null from loadProviderEntries until loadFinishListener clears it.
	 */
	private CompositeTask loader;
	private LocationInfo location;
	private List<String> providerIds;
	private List<ProviderItem> providerItems;
	private boolean night;
	/**
	 * The provider the Default row stands for; its results are also stored under "".
	 */
	private String currentProviderId;
	private String selectedProviderId;
	/**
	 * Picks day or night icons using the night flag that setupView computes.
	 */
	private WeatherIconPicker iconPicker = new WeatherIconPicker();
	private EventListener loadFinishListener = new EventListener() {
		public void onEvent (Object event) {
			onLoaderFinished((Event)event);
		}

		public void onLoaderFinished (Event event) {
			Logger.logFormatted("ProviderListController", "onEvent: %s", event);
			if (loadFinishListener != null && loader != null) {
				// Drops the finished composite so it is not kept after loading ends.
				loader.onFinishSignal.remove(loadFinishListener);
				loader = null;
			}
		}
	};
	private EventListener taskLoadedListener = new EventListener() {
		public void onEvent (Object event) {
			onTaskLoaded((Event)event);
		}

		public void onTaskLoaded (Event event) {
			Logger.logFormatted("ProviderListController", "onEvent: %s", event);
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			// Detaches so each task reports to updateEntry once; a failed task passes a null
			// entity.
			task.onFinishSignal.remove(this);
			WeatherRequest request = task.getRequest();
			WeatherCache cache = WeatherManager.geti().getCache();
			WeatherCacheEntity e = task.isSuccess() ? cache.getEntity(request, false) : null;
			updateEntry(request.getProviderId(), e);
		}
	};
	public Signal changeSignal = new Signal();
	/**
	 * Created on first use by getDayNightCalculator()
	 */
	private DayNightCalculator dayNightCalculator;
	/**
	 * Set only by user selection; setSelectedProviderId leaves it unchanged, so a programmatic
	 * selection does not count as a change.
	 */
	private boolean providerChanged;

	public ProviderListController (Activity activity) {
		this.activity = activity;
	}

	/**
	 * The location must be set first, as isNight and loading read it. A null selected id gives
	 * index -1, so no row is highlighted.
	 */
	public void setupView () {
		long time = TimeUtils.now();
		this.night = this.isNight(time, this.location);
		this.listView = (ListView)this.activity.findViewById(R.id.provider_list);
		this.providerIds = getProviderIds();
		this.providerItems = buildProviderItems(this.currentProviderId);
		this.entryMap = new HashMap();
		int selectIndex = this.selectedProviderId != null ? this.providerIds.indexOf(this.selectedProviderId) : -1;
		this.adapter = new ProviderAdapter(this.activity, this.providerItems, selectIndex, this.entryMap);
		this.adapter.setShowWeather(true);
		this.adapter.setItemLayout(R.layout.provider_list_item_layout);
		this.adapter.setEmbedded(true);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener((parent, view, position, id) -> onProviderClick(parent, view, position, id));
		// Selection reported by the adapter goes through the same path as a click, using the
		// adapter's selected index.
		this.adapter.onSelectSignal.add((EventListener<Event>) event -> onAdapterSelected(event));
		ListViewUtil.setup(this.listView);
		this.loadProviderEntries();
	}

	private void onProviderClick (AdapterView<?> parent, View view, int position, long id) {
		selectProvider(position);
	}

	private void onAdapterSelected (Event event) {
		selectProvider(this.adapter.getSelectedIndex());
	}

	/**
	 * Builds one item per id from getProviderIds in the same order; row 0 is "Default", described
	 * by the name of the given current provider.
	 */
	public static final List<ProviderItem> buildProviderItems(String currentProviderId) {
		List<String> providerIds = getProviderIds();
		List<ProviderItem> items = new ArrayList<>(providerIds.size());

		for(int i=0; i<providerIds.size(); i++) {
			String id = providerIds.get(i);
			String name = WeatherManager.getProviderName(id);
			ProviderItem item = new ProviderItem();
			if (Utils.equal(id, "foreca-nowcasting")) {
				item.description = "By Foreca";
			}
			item.providerId = id;
			item.name = name;
			if (i==0) {
				item.name = Platform.translate("Default");
				item.description = WeatherManager.geti().getProviderName("current", currentProviderId);
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Returns a new list each call: "" for the Default row followed by CURRENT_PROVIDERS.
	 */
	public static final List<String> getProviderIds() {
		String[] forced = WeatherManager.CURRENT_PROVIDERS;
		boolean devMode = Logger.devMode;

		List<String> out = new ArrayList<>();
		out.add("");
		out.addAll(Arrays.asList(forced));
		return out;
	}

	/**
	 * The highlight is applied before changeSignal, so listeners see the adapter already updated.
	 */
	private void selectProvider (int index) {
		String selectedProviderId = ((ProviderItem)this.adapter.getItem(index)).providerId;
		this.providerChanged = true;
		this.selectedProviderId = selectedProviderId;
		this.applySelection();
		this.changeSignal.dispatch(null);
	}

	/**
	 * Every row gets a "current" request for the resolved location id, the Default row using the
	 * provider WeatherManager resolves. Updated cache entries show immediately, but a task is
	 * still queued for each row, so a row may be filled twice.
	 */
	private void loadProviderEntries () {
		this.loader = new CompositeTask();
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
			if (entity != null && entity.isUpdated()) {
				updateEntry(request.getProviderId(), entity);
			}

			request.manual = true;
			request.clientItem = "currentProviders";
			WeatherLoadTask task = new WeatherLoadTask(request);
			task.onFinishSignal.add(this.taskLoadedListener);
			// Tasks run in parallel, so results reach updateEntry in any order.
			this.loader.add(task, true, "parallel");
		}

		this.loader.onFinishSignal.add(this.loadFinishListener);
		this.loader.start();
	}

	/**
	 * A null id is looked up as "" and an unknown id falls back to row 0. Without a usable entity
	 * the row gets no temperature and the unsupported icon; with one it gets the formatted
	 * temperature and a day or night icon.
	 */
	private void updateEntry (String providerId, WeatherCacheEntity entity) {
		String lookupId = providerId == null ? "" : providerId;
		int insertedIndex = this.providerIds.indexOf(lookupId);
		if (insertedIndex == -1) insertedIndex = 0;
		ProviderItem item = this.providerItems.get(insertedIndex);
		ProviderAdapter.Item entry = new ProviderAdapter.Item();
		int base = WidgetUtils.computeIconIndex(null);
		entry.temperature = null;
		entry.icon = WeatherIcon.UNSUPPORTED + base;
		if (entity != null && entity.getWeatherModel() != null) {
			MomentWeather momentWeather = ((CurrentWeatherModel)entity.getWeatherModel()).weather;
			entry.temperature = WeatherUtil.formatTemperature(momentWeather, false);
			entry.icon = base + this.iconPicker.pickForDayTime(momentWeather, this.night);

			String providerName;
			// When no provider id was resolved, the Default row's description comes from the
			// provider named by the location's server info.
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

		this.entryMap.put(item.providerId, entry);
		// the default row shows the same weather as the current provider
		if (Utils.equal(this.getCurrentProviderId(), providerId)) {
			this.entryMap.put("", entry);
		}

		// The adapter reads entryMap, so this redraw picks up the new entry.
		this.adapter.notifyDataSetChanged();
	}

	public void setLocation (LocationInfo location) {
		this.location = location;
	}

	public void setCurrentProviderId (String id) {
		this.currentProviderId = id;
	}

	public String getSelectedProviderId () {
		return this.selectedProviderId;
	}

	/**
	 * Null becomes "" and so the Default row. Before setupView the id is only stored, and
	 * setupView highlights it later.
	 */
	public void setSelectedProviderId (String selectedProviderId) {
		this.selectedProviderId = selectedProviderId;
		if (this.selectedProviderId == null) this.selectedProviderId = "";
		if (this.adapter != null) {
			this.applySelection();
		}
	}

	private void applySelection () {
		// An id not in providerIds gives -1, and that is passed to the adapter unchanged.
		int selectedIndex = this.selectedProviderId != null ? this.providerIds.indexOf(this.selectedProviderId) : -1;
		this.adapter.setSelectedIndex(selectedIndex);
	}

	/**
	 * Clears all listeners on changeSignal and on the adapter's selection signal; it needs
	 * setupView to have created the adapter.
	 */
	public void dispose () {
		this.changeSignal.removeAll();
		this.adapter.onSelectSignal.removeAll();
	}

	/**
	 * Night means the sun's elevation at the location is below zero at the given time; for example
	 * -3 is night, while 0 exactly counts as day.
	 */
	public boolean isNight (long moment, LocationInfo locationInfo) {
		DayNightCalculator calculator = getDayNightCalculator();
		calculator.setTime(moment);
		return calculator.getSunPosition(locationInfo.getEarthPosition()).elevation < 0.0;
	}

	/**
	 * Created once on first use and reused, with setTime called before each calculation.
	 */
	public DayNightCalculator getDayNightCalculator () {
		if (this.dayNightCalculator == null) {
			this.dayNightCalculator = new DayNightCalculator();

		}
		return this.dayNightCalculator;
	}

	public boolean isProviderChanged () {
		return this.providerChanged;
	}

	private String getCurrentProviderId () {
		return this.currentProviderId;
	}
}
