/*
 * Shows an AlertDialog for choosing the forecast provider of one location, without weather data
 * per row. showDialog builds a "Default" row plus one row per provider id, binds an adapter with
 * weather display off, and shows the dialog. A row click records the row's id and dismisses the
 * dialog, and dismissal fires dismissSignal. The location switch swaps the selection between the
 * global forecast provider and the location's own one, as in the current-weather dialog, and it
 * needs the adapter that showDialog creates.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;

import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.weather.model.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderDialogController {
	private ListView listView;
	private ProviderAdapter adapter;
	private List<ProviderItem> providerItems;
	/**
	 * Handed to the adapter, which is told not to show weather.
	 */
	private Map<String, ProviderAdapter.Item> entryMap;
	private String selectedProviderId;
	private Dialog dialog;
	private boolean useCurrentLocation;
	private boolean hasLocationSwitch;
	private WeakReference<Activity> activityRef;

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss (DialogInterface arg0) {
			dismissSignal.dispatch(null);
		}
	};

	/**
	 * Order: "" for Default, then "nws" for US locations, then the forecast list.
	 */
	private final List<String> providerIds;
	public Signal dismissSignal = new Signal();
	private final LocationManager locationManager;
	private boolean isHomeLocation;
	private LocationInfo location;
	private final String currentProviderId;
	private String locationProviderId = "";

	/**
	 * The id passed in only sets the first highlighted row: "" gives row 0 and an unknown id gives
	 * -1; the selection field itself is left untouched.
	 */
	public void showDialog (String selectedProviderId) {
		providerItems.clear();
		for (int i = 0; i < providerIds.size(); i++) {
			String id = providerIds.get(i);
			ProviderItem item = new ProviderItem();
			item.providerId = id;
			item.name = WeatherManager.getProviderName(id);
			if (i == 0) {
				item.name = Platform.translate("Default");
				item.description = WeatherManager.geti().getProviderName("forecast", currentProviderId);
			}
			providerItems.add(item);
		}
		entryMap = new HashMap();
		AlertDialog.Builder b = new AlertDialog.Builder(this.activityRef.get());
		String title = Platform.translate("Weather forecast");
		if (!hasLocationSwitch) {
			// For a home location named "Oslo" the title becomes "Home (Oslo)"; otherwise "Oslo -
			// Weather forecast".
			if (this.isHomeLocation) title = Platform.translate("Home") + " (" + location.getName() + ")";
			else title = this.location.getName()+" - " + title;
		}
		b.setTitle(title);
		int selectedIndex = providerIds.indexOf(selectedProviderId);
		if ("".equals(selectedProviderId)) selectedIndex = 0;
		ProviderAdapter adapter = new ProviderAdapter(this.activityRef.get(), providerItems, selectedIndex, this.entryMap);
		adapter.setShowWeather(false);
		LayoutInflater inflater = (LayoutInflater)this.activityRef.get().getSystemService("layout_inflater");
		// The current-provider layout is reused because it holds the same list and switch views.
		View view = inflater.inflate(R.layout.current_provider_dialog, null, false);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setOnItemClickListener((parent, view1, position, id) -> onProviderClick(parent, view1, position, id));
		listView.setAdapter(adapter);
		Switch swith = (Switch)view.findViewById(R.id.current_location);
		// Set before the listener is attached so the initial state does not run
		// applyLocationSwitch.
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
		// Stored before show so a row click can dismiss it.
		dialog = b.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		this.adapter = adapter;
	}

	private void onProviderClick (AdapterView<?> parent, View view, int position, long id) {
		// This class has no change signal, so the chosen id is only available through
		// getSelectedProviderId.
		selectProvider(position);
		this.dialog.dismiss();
	}

	private void onLocationSwitchChanged (CompoundButton buttonView, boolean isChecked) {
		this.applyLocationSwitch(!isChecked);
	}

	/**
	 * Same switching rules as the current-weather dialog, using "forecast" ids: off selects the
	 * global provider and saves the location's own, on restores the saved id, and null becomes ""
	 * and row 0.
	 */
	private void applyLocationSwitch (boolean useDefault) {
		this.useCurrentLocation = !useDefault;

		String selected;

		if (useDefault) {
			selected = WeatherManager.geti().getProviderId("forecast");
			this.selectedProviderId = selected;
			// remember the location's own provider to restore it when the switch is turned back on
			if (this.isHomeLocation) {
				// A home location keeps its provider on the geo location info.
				this.locationProviderId = this.locationManager.getGeoLocationInfo().getProviderId("forecast");
			}
			else {
				this.locationProviderId = this.location.getProviderId("forecast");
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

		((ProviderItem)this.adapter.getItem(0)).description = WeatherManager.geti().getProviderName("forecast", this.currentProviderId);
		this.adapter.setSelectedIndex(added);
	}

	/**
	 * For a US location in debug mode the list becomes "", "nws", then DEBUG_FORECAST_PROVIDERS;
	 * elsewhere it is "" followed by FORECAST_PROVIDERS.
	 */
	public ForecastProviderDialogController (Activity activity, boolean isHomeLocation, LocationInfo info, String currentProviderId) {
		this.activityRef = new WeakReference(activity);
		this.isHomeLocation = isHomeLocation;
		this.location = info;
		this.currentProviderId = currentProviderId;
		this.locationManager = HostApp.geti().getModel().getLocationManager();
		this.providerIds = new ArrayList();
		this.providerIds.add("");
		String[] array = WeatherManager.FORECAST_PROVIDERS;
		if (Logger.debug) {
			array = WeatherManager.DEBUG_FORECAST_PROVIDERS;
		}

		if (info.isUsa()) {
			// Added before the array so it sits at index 1, right after Default.
			providerIds.add("nws");
		}

		this.providerIds.addAll(Arrays.asList(array));
		providerItems = new ArrayList();
	}

	private void selectProvider (int position) {
		this.selectedProviderId = ((ProviderItem)this.adapter.getItem(position)).providerId;
	}

	/**
	 * Null until the user clicks a row or toggles the switch.
	 */
	public String getSelectedProviderId () {
		return this.selectedProviderId;
	}

	public void release () {
	}
}
