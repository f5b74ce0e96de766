/*
 * Shows a small tree of help dialogs over the main fragment's activity. A root list of problems
 * leads to pages about current weather that doesn't match, forecasts that don't come true, or a
 * wrong geolocated place, and each page offers an action. open() builds the Page tree, locks
 * phones to portrait and shows the root; openPage() swaps the single tracked dialog each time, and
 * the back key walks up the Page.parent links. The change buttons hand off to provider picker
 * controllers, whose choice passes through optional confirmation dialogs into a ProviderSettings
 * created for each open() and committed with apply().
 */
package yo.host.ui.help;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.app.ActivityResultHandler;
import yo.host.HostApp;
import yo.host.ui.weather.ForecastProviderDialogController;
import yo.host.ui.weather.CurrentProviderDialogController;
import yo.host.ui.weather.ProviderSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController  {
	/**
	 * Dispatched with a null payload when the help flow ends, either from close() or from a page
	 * dialog's own dismissal.
	 */
	public Signal pageClosedEvent = new Signal();
	private MainFragment host;
	/**
	 * The one help dialog on screen. It is null between pages and after close; openPage replaces
	 * it through dismissDialog.
	 */
	private androidx.appcompat.app.AlertDialog dialog;
	/**
	 * Created anew by each open(); every provider change made from help is staged here and takes
	 * effect on apply().
	 */
	private ProviderSettings providerSettings;
	/**
	 * Page whose dialog is showing. goBack reads its parent, and it is set to null when back is
	 * pressed on the root so that the dismissal which follows counts as leaving help.
	 */
	private Page currentPage;
	/**
	 * Runs after onPageDismissed from each page dialog's listener, but not when dismissDialog
	 * closes a dialog, because that clears the listener first.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			pageClosedEvent.dispatch(null);
		}
	};
	
	private Page  rootPage;
	/**
	 * True only after the user accepts the offer to switch the forecast during a current-provider
	 * change. A later confirmed current change then clears the forecast override as well and
	 * resets this flag.
	 */
	private boolean forecastChangedByHelp;
	
	public HelpController(MainFragment host) {
		this.host = host;
	}
	
	public void detach() {
		this.host = null;
	}
	
	
	/**
	 * Pages are built before openPage(rootPage) because that call reads the tree; the orientation
	 * is locked before the first dialog is shown.
	 */
	public void open(){
		RsSystemContext.getInstance().analytics.logEvent("help_open", null);
		providerSettings = new ProviderSettings();
		providerSettings.init();
		
		buildPages();
		lockOrientation();
		openPage(rootPage);
	}
	
	/**
	 * dismissDialog detaches the listener before dismissing, so pageClosedEvent fires here once
	 * and not a second time from the dialog.
	 */
	private void close() {
		dismissDialog();
		unlockOrientation();
		pageClosedEvent.dispatch(null);
	}
	
	/**
	 * Types: 5 root, 2 current weather, 3 forecast, 4 wrong location; layout 1 is a list and
	 * layout 2 is a single view. openPage branches on these numbers.
	 */
	private void buildPages() {
		String summary;
		Page subpage;
		
		rootPage = new Page();
		Page page1 = rootPage;
		page1.type = 5;
		page1.layout = 1;
		page1.summary = Platform.translate("What happened?");
		
		summary = Platform.translate("Weather on screen doesn't match weather outside");
		subpage = new Page();
		subpage.type = 2;
		subpage.layout = 2;
		subpage.summary = summary;
		subpage.title = summary;
		subpage.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
		
		rootPage.addChild(subpage);
		
		summary = Platform.translate("Forecast doesn't come true");
		subpage = new Page();
		subpage.type = 3;
		subpage.layout = 2;
		subpage.summary = summary;
		subpage.title = summary;
		subpage.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
		rootPage.addChild(subpage);
		
		// The location page is added only when geolocation is on, so the root lists two or three
		// rows.
		if(HostApp.getInstance().getSettings().getLocationSettings().isGeoLocationEnabled()){
			summary = Platform.translate("Location is wrong");
			subpage = new Page();
			subpage.type = 4;
			subpage.layout = 2;
			subpage.summary = summary;
			subpage.title = summary;
			subpage.iconResId = R.drawable.ic_my_location_grey_24dp;
			
			rootPage.addChild(subpage);
		}
	}
	
	/**
	 * Each call dismisses the previous dialog and builds a new one. Type is tested before layout,
	 * so the root (type 5, layout 1) reaches the list branch.
	 */
	private void openPage(Page page) {
		Logger.logWithTag("HelpController", "openPage: %s", page);
				
		dismissDialog();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host.getMainActivity());
		
		if(!TextUtils.isEmpty(page.summary)) {
			builder.setTitle(page.summary);
		}
		
		if(page.type == 2){
			RsSystemContext.getInstance().analytics.logEvent("help_current", null);
			buildCurrentPage(builder);
		}
		else if(page.type == 3){
			RsSystemContext.getInstance().analytics.logEvent("help_forecast", null);
			buildForecastPage(builder);
		}
		else if(page.type == 4){
			RsSystemContext.getInstance().analytics.logEvent("help_wrong_location", null);
			buildWrongLocationPage(builder);
		}
		else if(page.layout == 1 ){
			buildListPage(builder, page);
		}

		// onKey returns false, so after goBack the dialog still applies its own key handling.
		builder.setOnKeyListener((dialog, keyCode, event) -> onKey(dialog, keyCode, event));
		dialog = builder.create();
		// A dialog keeps one dismiss listener: it releases the orientation and dispatches
		// pageClosedEvent.
		dialog.setOnDismissListener(di -> {
			onPageDismissed(page, di);
			dismissListener.onDismiss(di);
		});
		// Set before show() because onPageDismissed compares the dismissed page against it.
		currentPage = page;
		dialog.show();
	}
	
	/**
	 * Reacts only on key release, so one back press moves up one level.
	 */
	private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				goBack();
			}
		}
		
		return false;
	}
	
	/**
	 * Unlocks only if the dismissed dialog still belongs to the current page, or if back on the
	 * root has already set currentPage to null.
	 */
	private void onPageDismissed(Page page, DialogInterface dialogInterface) {
		Logger.logWithTag("HelpController", "onDismiss: %s", page);
		if(currentPage == page || currentPage == null) {
			unlockOrientation();
		}
	}
	
	/**
	 * For a private weather station the generic text is replaced by a warning, and the bold source
	 * name is the station's name instead of the provider's.
	 */
	private void buildCurrentPage(androidx.appcompat.app.AlertDialog.Builder builder) {
		String text;
		Location location = getLocation();
		View layout = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
		TextView textView = (TextView)layout.findViewById(R.id.text);
		text = Platform.translate("Usually, the weather doesn't match when:") + "\n\u2022 " + Platform.translate("The closest weather station is far away.") + "\n\u2022 "
				+ Platform.translate("The weather often changes during the day.");
		// Location info may carry no station; that case is treated as not a private station.
		boolean isPws = false;
		StationInfo station = location.getInfo().getStationInfo();
		if(station != null){
			isPws = station.isPws();
		}
		if(isPws){
			text = Platform.translate("The weather is reported from a Private Weather Station.") + " " + Platform.translate("This station may not be reliable.") + "\n\n" + Platform.translate("We strongly advise you to change the weather source.");
		}
		
		textView.setText(text);
		
		String providerId = location.getManager().resolveProviderId(location.getId(), "current");
		String providerName = WeatherManager.geti().getProviderName("current", providerId);
		String weatherSourceName = isPws ? station.getName() : providerName;
		text = getLocationTitle() + ". " + Platform.translate("Current weather") + ": " + "<b>" + weatherSourceName + "</b>";

		
		TextView locationTextView = (TextView)layout.findViewById(R.id.location);
		locationTextView.setText(Html.fromHtml(text));
		
		TextView providerTextView = (TextView)layout.findViewById(R.id.provider);
		// The provider line is hidden because the source name is already shown in bold inside the
		// location line via Html.fromHtml.
		providerTextView.setVisibility(View.GONE);
		
		Button button = (Button)layout.findViewById(R.id.button);
		button.setText(Platform.translate("Change"));
		button.setOnClickListener(currentChangeListener);
		builder.setView(layout);
	}
	
	private View.OnClickListener currentChangeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RsSystemContext.getInstance().analytics.logEvent("help_current_change", null);
			// The picker takes over from here. This dismissal fires no pageClosedEvent because
			// dismissDialog removes the listener.
			dismissDialog();
			
			Location location = getLocation();
			LocationInfo locationInfo = getLocation().getInfo();
			CurrentProviderDialogController controller = new CurrentProviderDialogController(host.getMainActivity(), false, locationInfo, WeatherManager.geti().resolveDefaultProviderId("current"));
			controller.dismissSignal.add(new EventListener() {
				
				@Override
				public void onEvent(Object event) {
					// Removes itself first so one dismissal is handled once, applies the choice,
					// cancels loading, then ends help. Follow-up dialogs opened by
					// onCurrentProviderChosen are separate AlertDialogs not held in dialog, so
					// close() leaves them showing.
					controller.dismissSignal.remove(this);
					onCurrentProviderChosen(controller.getSelectedProviderId());
					controller.cancelLoading();
					
					close();
				}
			});
			controller.setNight(location.isNightAtGmt(TimeUtils.now()));
			// If the location has no current override, passes the global current provider id, or
			// "" when that is also null; if an override exists, passes null. Example: no override
			// and no global id gives "".
			controller.showDialog(providerSettings.getInstance().getProviderId("current") == null ? (WeatherManager.geti().getProviderId("current") == null ? "" : WeatherManager.geti().getProviderId("current")) : null);
		}
	};
	
	/**
	 * A null choice changes nothing; the rest either offers a matching forecast switch or goes
	 * straight to applying.
	 */
	private void onCurrentProviderChosen(String providerId) {
		if(providerId == null){
			return;
		}
		// An empty id stands for the default provider
		if("".equals(providerId)){
			providerId = null;
		}
		RsSystemContext.getInstance().analytics.logEvent("help_current_change_ok", null);
		
		// fs holds for the two ids listed. The forecast question is asked only when the forecast
		// provider is not already the first id. Example: choosing the second id while the forecast
		// comes from another provider asks; if the forecast already uses the first id, it applies
		// directly.
		boolean fs = "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
		boolean askForecast = !"foreca".equals(WeatherManager.geti().getProviderId("forecast"));
		if(fs && askForecast){
			askForecastAlso(providerId);
		}
		else {
			applyCurrentProvider(providerId);
		}
	}
	
	/**
	 * Built with the framework AlertDialog on host.getActivity(), apart from the help dialog. Both
	 * answers end in applyCurrentProvider; Yes also stages the forecast override and sets
	 * forecastChangedByHelp.
	 */
	private void askForecastAlso(String currentProviderId) {
		AlertDialog.Builder b = new AlertDialog.Builder(host.getActivity());
		b.setMessage(Platform.translate("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
		b.setPositiveButton(Platform.translate("Yes"), (dialog, which) -> onForecastAlsoAccepted(currentProviderId, dialog, which));
		b.setNegativeButton(Platform.translate("No"), (dialog, which) -> onForecastAlsoDeclined(currentProviderId, dialog, which));
		b.create().show();
	}

	private void onForecastAlsoAccepted(String currentProviderId, DialogInterface dialog, int which) {
		providerSettings.setProviderId("foreca", "forecast");
		forecastChangedByHelp = true;
		applyCurrentProvider(currentProviderId);
	}

	private void onForecastAlsoDeclined(String currentProviderId, DialogInterface dialog, int which) {
		applyCurrentProvider(currentProviderId);
	}
	
	/**
	 * With no existing current override for the location, the choice is written without asking;
	 * otherwise the confirmation decides whether existing overrides are cleared first.
	 */
	private void applyCurrentProvider(String providerId){
		if(providerSettings.getInstance().getProviderId("current") == null){
			setCurrentProvider(providerId, false);
			return;
		}
		
		confirmCurrentProvider(providerId);
	}
	
	private void confirmCurrentProvider(String providerId) {
		AlertDialog.Builder b = new AlertDialog.Builder(host.getActivity());
		// A null id means the default, so the name shown is that of the resolved default current
		// provider.
		String providerName = WeatherManager.getProviderName(providerId == null ? WeatherManager.geti().resolveDefaultProviderId("current") : providerId);
		b.setMessage(Platform.translate("Do you want to use \"{0}\" for \"{1}\"?", providerName, providerSettings.getInstance().getName()));
		b.setPositiveButton(Platform.translate("Yes"), (dialog, which) -> onCurrentConfirmed(providerId, dialog, which));
		b.setNegativeButton(Platform.translate("No"), (dialog, which) -> onCurrentDeclined(providerId, dialog, which));
		b.create().show();
	}

	private void onCurrentConfirmed(String providerId, DialogInterface dialog, int which) {
		setCurrentProvider(providerId, true);
	}

	private void onCurrentDeclined(String providerId, DialogInterface dialog, int which) {
		setCurrentProvider(providerId, false);
	}
	
	/**
	 * When deleteCurrent is true, the current override is cleared, and so is a forecast override
	 * set through help, before the new id is written. When it is false, a forecast staged by
	 * askForecastAlso is kept and applied together with it.
	 */
	private void setCurrentProvider(String providerId, boolean deleteCurrent) {
		if(deleteCurrent){
			providerSettings.clearProviderId("current");
			if(forecastChangedByHelp) {
				providerSettings.clearProviderId("forecast");
				forecastChangedByHelp = false;
			}
		}

		providerSettings.setProviderId(providerId, "current");
		providerSettings.apply();
	}
	
	private void buildForecastPage(androidx.appcompat.app.AlertDialog.Builder builder) {
		Location location = getLocation();
		View layout = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
		TextView textView = (TextView)layout.findViewById(R.id.text);
		
		String text = Platform.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n" + Platform.translate("If the weather forecast is constantly wrong, try to change the weather service.");
		textView.setText(text);
		
		String providerId = location.resolveProviderId("forecast");
		String providerName = WeatherManager.geti().getProviderName("forecast", providerId);
		text = getLocationTitle() + ". " + Platform.translate("Weather forecast") + ": " + "<b>" + providerName + "</b>";

		
		TextView locationTextView = (TextView)layout.findViewById(R.id.location);
		locationTextView.setText(Html.fromHtml(text));
		
		TextView providerTextView = (TextView)layout.findViewById(R.id.provider);
		providerTextView.setVisibility(View.GONE);
		Button button = (Button)layout.findViewById(R.id.button);
		button.setText(Platform.translate("Change"));
		button.setOnClickListener(forecastChangeListener);
		builder.setView(layout);
	}
	
	private View.OnClickListener forecastChangeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RsSystemContext.getInstance().analytics.logEvent("help_forecast_change", null);
			dismissDialog();
			LocationInfo locationInfo = getLocation().getInfo();
			ForecastProviderDialogController controller = new ForecastProviderDialogController(host.getMainActivity(), false, locationInfo, WeatherManager.geti().resolveDefaultProviderId("forecast"));
			controller.dismissSignal.add(new EventListener() {
				
				@Override
				public void onEvent(Object event) {
					controller.dismissSignal.remove(this);
					applyForecastProvider(controller.getSelectedProviderId());
					controller.release();
					
					close();
				}
			});
			// Same argument rule as the current picker, using the forecast ids.
			controller.showDialog(providerSettings.getInstance().getProviderId("forecast") == null ? (WeatherManager.geti().getProviderId("forecast") == null ? "" : WeatherManager.geti().getProviderId("forecast")) : null);
		}
	};
	
	/**
	 * Same null and "" handling as for current; no cross-provider offer is made here.
	 */
	private void applyForecastProvider(String providerId){
		if(providerId == null){
			return;
		}
		if("".equals(providerId)){
			providerId = null;
		}
		RsSystemContext.getInstance().analytics.logEvent("help_forecast_change_ok", null);
		if(providerSettings.getInstance().getProviderId("forecast") == null){
			setForecastProvider(providerId, false);
		}
		else {
			confirmForecastProvider(providerId);
		}
	}
	
	private void confirmForecastProvider(String providerId){
		AlertDialog.Builder b = new AlertDialog.Builder(host.getActivity());
		String providerName = WeatherManager.getProviderName(providerId == null ? WeatherManager.geti().resolveDefaultProviderId("forecast") : providerId);
		b.setMessage(Platform.translate("Do you want to use \"{0}\" for \"{1}\"?", providerName, providerSettings.getInstance().getName()));
		b.setPositiveButton(Platform.translate("Yes"), (dialog, which) -> onForecastConfirmed(providerId, dialog, which));
		b.setNegativeButton(Platform.translate("No"), (dialog, which) -> onForecastProviderDeclined(providerId, dialog, which));
		b.create().show();
	}

	private void onForecastConfirmed(String providerId, DialogInterface dialog, int which) {
		setForecastProvider(providerId, true);
	}

	private void onForecastProviderDeclined(String providerId, DialogInterface dialog, int which) {
		setForecastProvider(providerId, false);
	}
	
	/**
	 * Unlike setCurrentProvider, only the forecast override is touched.
	 */
	private void setForecastProvider(String providerId, boolean deleteCurrent) {
		if(deleteCurrent){
			providerSettings.clearProviderId("forecast");
		}

		providerSettings.setProviderId(providerId, "forecast");
		providerSettings.apply();
	}
	
	
	private void buildWrongLocationPage(androidx.appcompat.app.AlertDialog.Builder builder) {
		View layout = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_text_with_action, null);
		TextView textView = (TextView)layout.findViewById(R.id.text);

		String text = Platform.translate("Unfortunately, automatic location search may be incorrect.") + "\n\n" + Platform.translate("Try to find your place manually.");
		Button button = (Button)layout.findViewById(R.id.button);
		button.setText(Platform.translate("Find your location"));
		button.setOnClickListener(searchHomeListener);
		
		textView.setText(text);

		builder.setView(layout);
	}
	
	private View.OnClickListener searchHomeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RsSystemContext.getInstance().analytics.logEvent("help_wrong_location_search_home", null);
			// close() runs first, so the help dialog and orientation lock are released before the
			// search starts; a null intent leaves help closed with nothing launched.
			close();
			Intent intent = MainFragment.createLocationSearchIntent(host.getActivity(), null, false);
			if(intent == null){
				return;
			}
			intent.putExtra("initialHomeSearch", false);
			// Blocking starts before launch; onResult ends it only when the first extra reports
			// that the current location changed.
			host.beginBlocking();
			ActivityResultHandler handler = host.getActivityResultHandler();
			// addOnce detaches the listener after the first result.
			handler.resultSignal.addOnce(result -> onResult(result));
			handler.launch(host, intent);
		}

		private void onResult(ActivityResultHandler.ActivityResultEvent event) {
			host.selectLocationFromIntent(event.data);
			Boolean isCurrentLocationChanged = (Boolean)event.extras[0];
			if(isCurrentLocationChanged){
				host.endBlocking();
			}
		}

	};
	
	
	/**
	 * Runs whether or not lockOrientation changed anything, for example on non-phones.
	 */
	private void unlockOrientation() {
		Logger.logWithTag("HelpController", "unlockOrientationIfPossible:");
		
		MainActivity activity = host.getMainActivity();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Rows come from page.children and show each child's title and icon; the root page also gets a
	 * report-issue action section.
	 */
	private void buildListPage(androidx.appcompat.app.AlertDialog.Builder builder, final Page page) {
		List<CharSequence> items = new ArrayList<CharSequence>();
		for(Page subpage : page.children){
			items.add(subpage.summary);
		}
		CharSequence[] items_ = new CharSequence[items.size()];
		items_ = items.toArray(items_);

		View layout = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_list, null);
		
		BaseAdapter adapter = new BaseAdapter(){

			@Override
			public int getCount() {
				return page.children.size();
			}

			@Override
			public Object getItem(int position) {
				return getPage(position);
			}

			public Page getPage(int position) {
				return page.children.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses recycled rows; inflating with parent and false gives list layout params
				// without attaching the row.
				if (convertView == null) {
					convertView = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_list_item, parent, false);
				}
				
				Page page = getPage(position);
				TextView titleTextView = (TextView)convertView.findViewById(R.id.title);
				titleTextView.setText(page.title);

				ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
				// A zero id hides the icon, and an image is set only for a positive id.
				iconView.setVisibility(page.iconResId == 0 ? View.GONE : View.VISIBLE);
				if(page.iconResId > 0) {
					iconView.setImageResource(page.iconResId);
				}
				
				return convertView;
			}
			
		};
		ListView listView = (ListView)layout.findViewById(R.id.list);
		listView.setAdapter(adapter);
		// A tap opens the child page in place of this dialog; back returns through its parent
		// link.
		listView.setOnItemClickListener((parent, view, position, id) -> onPageItemClick(page, parent, view, position, id));
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		builder.setView(layout);
		// Only the root has type 5, so only the root shows the report-issue action.
		if(page.type == 5) {
			View actionSection = layout.findViewById(R.id.action_section);
			actionSection.setVisibility(View.VISIBLE);
			actionSection.setOnClickListener(view -> onReportIssue(view));
			ImageView iconView = (ImageView)layout.findViewById(R.id.icon);
			iconView.setImageResource(R.drawable.ic_send_grey600_24dp);
			TextView titleTextView = (TextView)layout.findViewById(R.id.title);
			titleTextView.setText(Platform.translate("Report issue"));
		}
	}
	
	private void onPageItemClick(Page page, AdapterView<?> parent, View view, int position, long id) {
		openPage(page.children.get(position));
	}
	
	/**
	 * Help is closed before the app controller takes over.
	 */
	private void onReportIssue(View view) {
		RsSystemContext.getInstance().analytics.logEvent("report_issue", null);
		close();
		host.getAppController().reportIssue();
	}
	
	/**
	 * Clearing the listener before dismiss means page swaps and close() run neither
	 * onPageDismissed nor pageClosedEvent; nulling the field makes repeated calls do nothing.
	 */
	private void dismissDialog() {
		if(dialog != null){
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Only phones are locked. SCREEN_ORIENTATION_USER_PORTRAIT exists from API 18, so older
	 * versions use plain portrait.
	 */
	private void lockOrientation() {
		if(!DeviceMetrics.isPhone){
			return;
		}
		
		Logger.logWithTag("HelpController", "lockOrientation:");
		
		MainActivity activity = host.getMainActivity();
		if(Build.VERSION.SDK_INT < 18){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}
	}
	
	/**
	 * On the root this only clears currentPage, and the dialog's own back handling dismisses it
	 * because onKey returns false; onPageDismissed then sees null and unlocks.
	 */
	private void goBack() {
		if(currentPage == null){
			return;
		}
		
		if(currentPage.parent == null){
			currentPage = null;
			return;
		}
		
		openPage(currentPage.parent);
	}
	
	/**
	 * Both helpers read the host's location model on each call, so a page shows the location
	 * current when it was built.
	 */
	private Location getLocation() {
		return host.getLocationModel().getCurrentLocation();
	}
	
	private String getLocationTitle() {
		return host.getLocationModel().getCurrentLocation().getInfo().formatTitle();
	}
	
	/**
	 * Node of the help tree. addChild sets parent, and children stays null on leaf pages.
	 */
	private static class Page {
		public String summary;
		public int iconResId = 0;
		public int layout = 0;
		public int type;
		private java.util.List<Page> children;
		public String title;
		public Page parent;
		
		/**
		 * Creates the list on first use and sets the back link that goBack follows.
		 */
		public void addChild(Page page) {
			if (children == null) {
	            children = new ArrayList<Page>();
	        }
			children.add(page);
			page.parent = this;
		}
		
		@Override
		public String toString() {
			return super.toString() + String.format(": type=%d, title=%s", layout, summary);
		}
		
	}


}
