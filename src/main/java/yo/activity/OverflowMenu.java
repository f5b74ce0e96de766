/*
 * Builds and shows the main screen's overflow popup menu, and sends each chosen row to the host
 * fragment, the app controller or the stored preferences. showMenu rebuilds the item list from
 * license state, debug flags, remote settings, orientation, location and wallpaper state;
 * MenuAdapter renders that list, and itemClickListener maps the chosen item id to an action before
 * it closes the popup. attach must run after construction: it takes the app's thread controller
 * and posts a subscription to moment-model changes, and those changes keep amelieEnabled in step
 * with the current cloud value for the surprise dialog. The surprise and debug dialogs are built
 * on first use and then reused, and dispose unregisters the listeners and clears host.
 */
package yo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.AnalyticsEvents;
import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.android.util.DrawableUtil;
import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;
import rs.lib.ui.PopupUtil;

import yo.app.App;
import yo.app.R;
import yo.app.controller.AppViewController;
import yo.app.landscape.special.football.FootballSpecial;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.Host;
import yo.host.HostApp;
import yo.host.HostSettings;
import yo.host.adapter.CommandListAdapter;
import yo.host.model.HostInfo;
import yo.host.model.HostModel;
import yo.host.model.LicenseManager;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.DebugOptions;
import yo.host.ui.FeaturePreviewDialog;
import yo.host.ui.PurchaseHelper;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.skyeraser.util.FileUtil;

public class OverflowMenu implements View.OnClickListener {
	/**
	 * Owning fragment and the route to the activity, app controller and settings. dispose sets it
	 * to null, so any later call that reaches host throws a NullPointerException.
	 */
	private MainFragment host;
	/**
	 * Non-null only while the popup is showing. showMenu refuses to open a second popup while it
	 * is set, and dismissMenu clears it.
	 */
	private PopupWindow popupWindow;
	private ListView menuList;
	/**
	 * Rebuilt from scratch on every showMenu. The adapter and the click listener both index into
	 * it by list position, so row i on screen is always items.get(i).
	 */
	private ArrayList<MenuItem2> items;
	private Dialog surpriseDialog;
	private Dialog debugDialog;
    /**
     * Assigned in attach and cleared in dispose, so it is null before attach and after dispose.
     * Work that touches the app view or model is posted here, and several posted callbacks check
     * isDisposed before they run.
     */
    private rs.lib.thread.BaseThreadController threadController;
    /**
     * Kept in a field so that dispose can remove the same instance it added to the moment model's
     * onChange.
     */
    private rs.lib.event.EventListener cloudListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(Object event) {
            onCloudChange((rs.lib.event.Event)event);
        }
    };
    /**
     * Last orientation seen in a configuration event. It starts at 0, so the first event with
     * portrait (1) or landscape (2) counts as a change and closes an open popup.
     */
    private int orientation = 0;
    /**
     * Set only once subscribeClouds has added cloudListener, so dispose removes the listener only
     * when it was really added.
     */
    private boolean cloudSubscribed = false;
    /**
     * Written by setAmelie through the dispatcher and read by showSurpriseDialog to decide whether
     * the extra surprise row is shown.
     */
    private boolean amelieEnabled = false;
    /**
     * Created together with the surprise dialog and refilled on each later opening, so the list
     * can change while the dialog object stays the same.
     */
    private CommandListAdapter surpriseAdapter;

    /**
     * Handles a tap on a list row. Separator rows return at once and leave the popup open. Each
     * item carries one id, so only one of the id checks below acts, and every path except one
     * branch of the rate action ends with dismissMenu.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HostSettings settings = HostApp.getInstance().getSettings();
            final MenuItem2 item = items.get(position);
            if (item.type == MenuAdapter.SEPARATOR) {
                return;
            }

            // Despite the name, this is the license manager. An unlocked or trial license opens
            // the radar directly, and any other license goes through the preview countdown.
            LicenseManager hostSettings = HostApp.getInstance().getModel().getLicenseManager();

            int itemId = item.id;
            final MainApp app = OverflowMenu.this.host.getAppController();
            if (itemId == MENU_RADAR) {
                LocationInfo info = host.getCurrentLocationInfo();
                boolean isUsa = info != null && info.isUsa();
                boolean openRadar = hostSettings.isUnlocked() || hostSettings.isTrial();
                if (openRadar) {
                    host.openRadarActivity();
                } else {
                    long now = TimeUtils.now();
                    long radarLastShown = AppPreferences.getRadarLastShownTime();
                    // Debug builds force the countdown to zero on every tap.
                    if (Logger.debug) {
                        AppPreferences.setRadarDaysLeft(0);
                    }
                    // Example: 3 days are stored, the preview was last opened yesterday and is
                    // tapped today. The day delta is non-zero and the stored value drops to 2. A
                    // radarLastShown of 0 means the preview was never opened, so no day is
                    // counted.
                    int radarMinCountdown = AppPreferences.getRadarDaysLeft();
                    // the countdown goes down by one on each new day the preview is opened
                    if (radarMinCountdown != 0 && TimeUtils.getDayDelta(radarLastShown, now) != 0 && radarLastShown != 0) {
                        radarMinCountdown--;
                        AppPreferences.setRadarDaysLeft(radarMinCountdown);
                    }
                    int days = radarMinCountdown;

                    // Dialog title is the translated "Radar" and "Map" joined by a slash.
                    FeaturePreviewDialog preview = new FeaturePreviewDialog(host.getActivity(), Platform.translate("Radar") + "/" + Platform.translate("Map"), Platform.translate("See where rain and clouds are moving."), 3);
                    preview.setImage(R.drawable.radar_preview);
                    preview.setImageUrl("http://weather-app.example/img/forever/radar_preview", "ru");
                    preview.setDaysLeft(days);

                    // A negative count is reported to Crashlytics as a non-fatal exception, with
                    // the value attached as a key.
                    if (days < 0) {
                        Crashlytics.setLong("daysLeft", (long) days);
                        Crashlytics.logException(new Exception("daysLeft < 0"));
                    }

                    // ads are offered once the countdown is over and at least half an hour has passed
                    boolean showCounterPopup = !Logger.debug && radarMinCountdown <= 0 && radarLastShown != 0 && now - radarLastShown > 1800000;
                    // Example: the countdown is at 0 and the preview was last opened 40 minutes
                    // ago. The elapsed 2,400,000 ms exceeds 1,800,000, so the rewarded-video and
                    // interstitial owners are handed to the preview.
                    if (showCounterPopup) {
                        preview.setAdOwners(app.getRewardedVideoOwner(), app.getInterstitialOwner());
                    }
                    // The callback captures now from the moment of the tap, so the stored
                    // last-shown time is the tap time and not the time the radar actually opens.
                    preview.setOnOpenListener(() -> setRadarLastShown(now));
                }
            }

            // This check stands outside the else-if chains that follow, but only the store-shots
            // item carries this id, so no other branch runs with it.
            if (itemId == MENU_STORE_SHOTS) {
                app.getStoreShots().start();
            }
            if (itemId == MENU_VIDEO_CAPTURE) {
                // Video capture is started on the app's thread controller and not on the UI thread
                // that delivered the tap.
                threadController.post(() -> prepareVideoCapture(app));
            } else if (itemId == MENU_LOCATIONS) {
                host.openLocationOrganizer();
            } else if (itemId == MENU_LANDSCAPE) {
                host.openLandscapeOrganizer(null);
            } else if (itemId == MENU_WEATHER) {
                OverflowMenu.this.host.startActivity(new Intent(getActivity(), WeatherSettingsActivity.class));
            }

            if (itemId == MENU_OPTIONS) {
                OverflowMenu.this.host.openOptionsActivity();
            } else if (itemId == MENU_SHARE) {
                share();
            } else if (itemId == MENU_REFRESH) {
                OverflowMenu.this.updateWeather();
            } else if (itemId == MENU_SET_AS_WALLPAPER) {
                Bundle b = new Bundle();
                b.putString("name", "menu_open_wallpaper");
                RsSystemContext.getInstance().analytics.logEvent(AnalyticsEvents.MENU_SELECT, b);
                OverflowMenu.this.host.openLiveWallpaperChooser();
            } else if (itemId == MENU_RATE) {
                Bundle b = new Bundle();
                b.putString("name", "menu_rate");
                RsSystemContext.getInstance().analytics.logEvent(AnalyticsEvents.MENU_SELECT, b);
                // The rate click is recorded in the preferences first. buildItems hides this item
                // once AppPreferences reports the app as rated.
                AppPreferences.onRateClick();
                // When the remote "five_star_trick" flag is off, the rating page opens and the
                // method returns before dismissMenu. When the flag is on, the settings controller
                // starts its own rating flow and the popup is closed as usual.
                if(!settings.getBoolean("five_star_trick")) {
                    host.openRatingPage();
                    return;
                }
                host.getSettingsController().startRating(true);
            } else if (itemId == MENU_PROBLEM) {
                OverflowMenu.this.host.openSearchPanel();
            } else if (itemId == MENU_FB_READER) {
                // The URL comes from the remote settings. When it is null nothing opens and no
                // analytics event is sent, but the popup still closes.
                String url = settings.getString("fb_reader_menu_item_url");
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getActivity().startActivity(intent);

                    Bundle b = new Bundle();
                    b.putString("name", "fb_reader_menu_item_tap");
                    RsSystemContext.getInstance().analytics.logEvent(AnalyticsEvents.MENU_SELECT, b);
                }
            } else if (itemId == MENU_DISCOUNT_SALE) {
                PurchaseHelper.openPurchase(host.getActivity(), false);
            } else if (itemId == MENU_OVERFLOW_NOTIFICATION) {
                // Same pattern as the item above, except that a URL no activity can handle
                // produces a translated "Error" toast instead of an exception.
                String url = settings.getString("overflow_notification_url");
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), Platform.translate("Error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (itemId == MENU_TEST) {
                OverflowMenu.this.host.getLandscapeFeatureController().test();
            }

            if (itemId == MENU_DEBUG) {
                showDebugDialog();
            }
            dismissMenu();
        }

        // Runs as the preview's open callback. It stores the time passed in, which drives both the
        // next day-countdown step and the half-hour ad gap, and then opens the radar.
        private void setRadarLastShown(long now) {
            AppPreferences.setRadarLastShownTime(now);
            host.openRadarActivity();
        }

        // Declared to return kotlin.Unit so it can serve as the body of the function posted to the
        // thread controller.
        private kotlin.Unit prepareVideoCapture(MainApp app) {
            app.getVideoCapture().start();
            return null;
        }
    };

	/**
	 * Closes the popup when the orientation really changes. buildItems depends on orientation (the
	 * Locations row exists only in landscape on tablets), so a popup built for the old orientation
	 * would show the wrong rows.
	 */
	private rs.lib.event.EventListener orientationListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(Object event) {
			onConfigurationChange((rs.lib.event.Event)event);
		}

		private void onConfigurationChange(rs.lib.event.Event event) {
			ConfigurationChangeEvent configurationEvent = (ConfigurationChangeEvent) event;
			if (orientation != configurationEvent.configuration.orientation) {
				orientation = configurationEvent.configuration.orientation;
				if (popupWindow != null) {
					dismissMenu();
				}
			}
		}
	};

	/**
	 * Only registers for configuration events. attach must be called separately before the cloud
	 * state or any posted work is available.
	 */
	public OverflowMenu(MainFragment host) {
		this.host = host;
		host.getMainActivity().configurationEvent.add(orientationListener);
	}
	
	/**
	 * Listeners are removed while host is still set, because reaching the moment model goes
	 * through host. Clearing threadController afterwards turns an already posted subscribeClouds
	 * into a no-op.
	 */
	public void dispose() {
		host.getMainActivity().configurationEvent.remove(orientationListener);
		if (cloudSubscribed) {
		    cloudSubscribed = false;
            host.getAppController().getModel().getMomentModel().onChange.remove(cloudListener);
        }
        threadController = null;
		host = null;
	}

	public void attach() {
	    // Must run before any menu action that posts work, because those actions dereference
	    // threadController without a null check.
	    threadController = (rs.lib.thread.BaseThreadController) host.getAppController().getThreadController();
	    threadController.post(() -> subscribeClouds());
    }

    /**
     * Runs on the thread controller. It computes the current cloud mode first, so amelieEnabled is
     * correct before the first change event arrives, and then starts listening.
     */
    private kotlin.Unit subscribeClouds () {
	    // The controller or this menu may be disposed between post and run; then nothing is
	    // subscribed and cloudSubscribed stays false.
	    if (host == null || threadController == null || threadController.isDisposed()) return null;
        updateCloudMode();
	    cloudSubscribed = true;
	    host.getAppController().getModel().getMomentModel().onChange.add(cloudListener);
	    return null;
    }

	/**
	 * Opens the popup at the top corner of the main content. It must run on the dispatcher thread
	 * that checkThread verifies. The item list is rebuilt on every call, so settings changes show
	 * up the next time the menu opens.
	 */
	public void showMenu() {
		buildItems();
		if (popupWindow != null) {
			Logger.failWithStack("Popup menu is already open");
			return;
		}

        RsSystemContext.getInstance().dispatcher.checkThread();

		// Inflated with no parent, because the view becomes the PopupWindow's content rather than
		// a child of an existing layout.
		LayoutInflater inflater = (LayoutInflater)host.getActivity().getBaseContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupMenuView = inflater.inflate(R.layout.overflow_menu_layout, null);
		popupMenuView.findViewById(R.id.refresh).setOnClickListener(this);
		popupMenuView.findViewById(R.id.alarm).setOnClickListener(this);
        popupMenuView.findViewById(R.id.surprise).setOnClickListener(this);
		menuList = (ListView)popupMenuView.findViewById(R.id.overflow_menu_list);
		MenuAdapter adapter = new MenuAdapter();
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(itemClickListener);

		// The same adapter instance is measured and then shown. Example: the widest row measures
		// 400 px, so the list gets 420 px, leaving a 5 % margin.
		int biggestItemWidth = measureMaxItemWidth(host.getActivity(), adapter);
		menuList.getLayoutParams().width = (int)(biggestItemWidth * 1.05F);

		// Launching the popup
		popupWindow = new PopupWindow(host.getActivity());
		popupWindow.setContentView(popupMenuView);
		// The fixed 500 sizes are followed by setWindowLayoutMode below, which asks for
		// wrap-content in both directions.
		popupWindow.setWidth(500);
		popupWindow.setHeight(500);
		// Focusable together with outside-touchable lets a touch outside the popup, or the back
		// key, dismiss it.
		popupWindow.setFocusable(true);
        Drawable background = host.getActivity().getResources().getDrawable(R.drawable.overflow_rect);
		popupWindow.setBackgroundDrawable(background);
        popupWindow.setOutsideTouchable(true);
        PopupUtil.setElevation(popupWindow, 8.0F);
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any dismissal, including one started by the framework, goes through dismissMenu, so
		// popupWindow is cleared and the system UI is refreshed.
		popupWindow.setOnDismissListener(() -> onPopupDismissed());
		final View mainContent = host.getActivity().findViewById(R.id.main_content);

		// The offset from the edges is 4 dp scaled by the stage's dpiScale. Example: a dpiScale of
		// 2.0 places the popup 8 px from the top and from the side.
		int distance = (int)(host.getAppController().getView().getStage().getUiManager().dpiScale * 4);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// A failure to show the popup is only logged. popupWindow then stays non-null, so a later
		// showMenu call reports the popup as already open until dismissMenu runs.
		try {
			// top corner at the end of the reading direction
			int gravity = Gravity.TOP | (Platform.isRtl ? Gravity.LEFT : Gravity.RIGHT);
			popupWindow.showAtLocation(mainContent, gravity, distance, distance);
		} catch (Exception e) {
			Logger.error(e);
		}

		// For free licenses, except on API level 26, the ads are loaded in advance while the menu
		// is open, so the owners the radar preview may receive can already be loaded. An owner
		// that is loading or already loaded is left alone.
		if (HostApp.getInstance().getModel().getLicenseManager().isFree() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			RewardedVideoOwner rewarded = host.getAppController().getRewardedVideoOwner();
			if (!rewarded.isLoading() && !rewarded.isLoaded()) {
				rewarded.load();
			}
			InterstitialOwner interstitialOwner = host.getAppController().getInterstitialOwner();
			if (!interstitialOwner.isLoading() && !interstitialOwner.isLoaded()) {
				interstitialOwner.load();
			}
		}
	}

	private void onPopupDismissed() {
		dismissMenu();
	}

	/**
	 * The order of the add calls is the display order. The list always gets Weather, Options, a
	 * separator, Share and Problem?, so it is never empty.
	 */
	private void buildItems() {
		int orientation = host.getActivity().getResources().getConfiguration().orientation;
		MenuItem2 item;
        items = new ArrayList<MenuItem2>();
		HostSettings hostSettings = HostApp.getInstance().getSettings();
        if (HostApp.getInstance().getModel().getLicenseManager().isFree()) {
			// Example: a discount of 30 formats "Sale! {0}% off" into "Sale! 30% off", and that
			// formatted text is then passed to translate. A discount of 0 hides the row.
			long discount = hostSettings.getSaleDiscount();
			if (discount != 0) {
				String text = Platform.format("Sale! {0}% off", "" + discount);
				item = new MenuItem2(MENU_DISCOUNT_SALE, MenuAdapter.SALE, R.drawable.ic_yowindow_24, Platform.translate(text));
				item.summary = Platform.translate("Get Full Version");
				items.add(item);
			}

		}
        // Test and Debug rows appear under the same condition: a debug build or a beta.
        if (Logger.debug || DebugOptions.isBeta()) {
            items.add(new MenuItem2(MENU_TEST, R.drawable.ic_yowindow_24, "Test"));
        }
		if (DebugOptions.isBeta() || Logger.debug) {
		    // add Debug menu for beta users
			items.add(new MenuItem2(MENU_DEBUG, -1, "Debug"));
		}
		if (Logger.internal) {
			if (Logger.storeShots) {
                String title = Platform.translate("Store shots");
                items.add(new MenuItem2(MENU_STORE_SHOTS, -1, title));
            }
            if (Logger.videoCapture) {
                String title = Platform.translate("Video capture");
                items.add(new MenuItem2(MENU_VIDEO_CAPTURE, -1, title));
            }
		}
        // The Locations row is offered only on tablets held in landscape. This is also why
        // orientationListener closes the popup when the orientation changes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceMetrics.isTablet) {
            item = new MenuItem2(MENU_LOCATIONS, R.drawable.ic_location_city_grey_24dp, Platform.translate("Locations"));
            items.add(item);
        }

		if (hostSettings.getBoolean("show_landscape_menu_item")) {
			item = new MenuItem2(MENU_LANDSCAPE, R.drawable.ic_landscape_gray600_24dp, Platform.translate("Landscape"));
			items.add(item);
		}

		item = new MenuItem2(MENU_WEATHER, R.drawable.ic_cloud_queue_grey_24dp, Platform.translate("Weather"));
		items.add(item);

		LocationInfo locationInfo = host.getCurrentLocationInfo();
		boolean isUsa = locationInfo != null && locationInfo.isUsa();
		// The map row is shown for a US location, or for any location when the remote
		// "foreca_radar_enabled" flag is on.
		boolean mapEnabled = isUsa;
		if (hostSettings.getBoolean("foreca_radar_enabled")) mapEnabled = true;
		int icon = R.drawable.ic_map_grey600_24dp;
		String title = Platform.translate("Map");

		// The row is titled Radar, with the radar icon, for US locations and for countries in the
		// LocationConstants radar list; otherwise it is Map. Example: the flag is on and the
		// location's country is not in the list, so a "Map" row is added.
		boolean radarCountry = isUsa || locationInfo != null && LocationConstants.isForecaRadarCountry(locationInfo.getCountryId());
		if (radarCountry) {
			icon = R.drawable.ic_radar_grey600_24dp;
			title = Platform.translate("Radar");
		}
        if (mapEnabled) {
            item = new MenuItem2(MENU_RADAR, icon, title);
            items.add(item);
        }

        String optionsLabel = Platform.translate("Options");
        // When translate returns the key unchanged, the row reads "Settings" instead of "Options".
        if(optionsLabel.equals("Options")) {
        	optionsLabel = "Settings";
        }
        item = new MenuItem2(MENU_OPTIONS, R.drawable.ic_settings_vector_grey600_24dp, optionsLabel);
		items.add(item);
		items.add(MenuItem2.separator());
		item = new MenuItem2(MENU_SHARE, R.drawable.ic_share_grey600_24dp, Platform.translate("Share"));
		items.add(item);
		// The wallpaper row requires API 16 or higher and is never built for one excluded store.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
		&& HostInfo.store != HostModel.Store.AMAZON) {
            WallpaperManager manager = WallpaperManager.getInstance(host.getActivity());
            if (manager != null) {
                WallpaperInfo info = null;
                // An exception here leaves info as null, which counts as "our wallpaper is not
                // selected".
                try {
                    info = manager.getWallpaperInfo();
                } catch (Exception e) {
                    // ignored
                }
                // The row is hidden when the app's own wallpaper service is already the current
                // live wallpaper and is running.
                boolean isWallpaperSelected = info != null && "yo.wallpaper.Wallpaper".equals(info.getServiceName()) && HostApp.getInstance().isWallpaperRunning();
                ComponentName wallpaperComponent = new ComponentName(host.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
                Intent wallpaperIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                wallpaperIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaperComponent);
                // Checks whether the system can resolve the live-wallpaper change intent aimed at
                // the app's wallpaper component; if it cannot, the row is hidden.
                boolean isLiveWallpaperAvailable = DeviceInfo.isIntentAvailable(host.getActivity(), wallpaperIntent);
                boolean isSetWallpaperVisible = !isWallpaperSelected && isLiveWallpaperAvailable;
                // On N and above, a policy that forbids setting the wallpaper hides the row; on M
                // and above, a device without wallpaper support hides it too. If either call
                // throws, the value set before the try is kept.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.isSetWallpaperAllowed()) {
                        isSetWallpaperVisible = false;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported()) {
                        isSetWallpaperVisible = false;
                    }
                } catch (Exception e) {
                    // just ignore
                }
                if (isSetWallpaperVisible)
                    items.add(new MenuItem2(MENU_SET_AS_WALLPAPER, R.drawable.ic_now_wallpaper_grey600_24dp, Platform.translate("Set As Wallpaper")));
            }
		}
		// The rate row needs a launch count of at least 25, the app not yet rated, and rating not
		// disabled in HostModel.
		if (!HostModel.rateDisabled && !AppPreferences.isRated() && AppPreferences.getLaunchCount() >= 25) {
			String title2 = Platform.translate("Rate YoWindow");
			item = new MenuItem2(MENU_RATE, R.drawable.ic_heart_outline_grey600_24dp, title2);
			items.add(item);
		}

		items.add(new MenuItem2(MENU_PROBLEM, R.drawable.ic_ambulance, Platform.translate("Problem?")));

		// True when either of the two named packages is installed on the device.
		boolean hasFbReaderApp = DeviceInfo.isPackageInstalled(getActivity(), "org.geometerplus.zlibrary.ui.android")
				|| DeviceInfo.isPackageInstalled(getActivity(), "com.fbreader");
        LicenseManager hostSettings2 = HostApp.getInstance().getModel().getLicenseManager();
        // Shown only to free, non-trial users, and never during store shots or video capture.
        // Internal builds always get it; other builds need the package to be absent, the remote
        // flag on, and a store other than the one excluded here. A separator is placed above it.
        if (hostSettings2.isFree()
		&& !hostSettings2.isTrial()
		&& (Logger.internal || !hasFbReaderApp && hostSettings.getBoolean("fb_reader_show_menu_item") && HostInfo.store != HostModel.Store.HUAWEI)
		&& !Logger.storeShots && !Logger.videoCapture)
		{
			String title2 = hostSettings.getString("fb_reader_menu_item_text");
			items.add(MenuItem2.separator());
			item = new MenuItem2(MENU_FB_READER, MenuAdapter.FB_READER, R.drawable.ic_fb_reader, title2);
			items.add(item);
		}
		// The row is added only when the remote settings hold text for it; that text is translated
		// before display.
		String title2 = hostSettings.getString("overflow_notification_text");
		if (!"".equals(title2)) {
		    title2 = Platform.translate(title2);
            items.add(new MenuItem2(MENU_OVERFLOW_NOTIFICATION, R.drawable.ic_yowindow_24, title2));
        }
	}

	/**
	 * Handles the three header buttons of the popup. Each one closes the popup before acting, so a
	 * dialog or activity does not open on top of a still-visible menu.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.alarm) {
			dismissMenu();
            AlarmListActivity.start(getActivity());
		} else if (id == R.id.refresh) {
			dismissMenu();
			updateWeather();
		} else if (id == R.id.surprise) {
			dismissMenu();
			showSurpriseDialog();
		}
	}

	/**
	 * Logs the analytics event first, then lets the host fragment show its sharing dialog.
	 */
	private void share() {
		Bundle b = new Bundle();
		b.putString("name", "menu_share");
		RsSystemContext.getInstance().analytics.logEvent(AnalyticsEvents.MENU_SELECT, b);

		host.showSharingDialog();
	}

	private void updateWeather() {
		Bundle b = new Bundle();
		b.putString("name", "menu_update_weather");
		RsSystemContext.getInstance().analytics.logEvent(AnalyticsEvents.MENU_SELECT, b);
		host.getAppController().reloadWeather();
	}

	/**
	 * Calling it with no popup open does nothing, so repeated calls and calls from the dismiss
	 * listener are harmless. The system UI is refreshed after every real dismissal.
	 */
	public void dismissMenu() {
		if(popupWindow == null) return;
		popupWindow.dismiss();
		popupWindow = null;
		host.updateSystemUi();
	}

	/**
	 * One row of the menu. id holds one of the MENU_ constants, type holds one of the MenuAdapter
	 * type constants, and an iconRes of -1 means the row has no icon.
	 */
	private static class MenuItem2 {
		public int id;
		public int type = 0;
		public int iconRes = -1;
		public String title;
		public String summary;

		public MenuItem2(int id, int iconRes, String title) {
			this(id, MenuAdapter.TEXT, iconRes, title);
		}

		public MenuItem2(int id, int type, int iconRes, String title) {
			this.id = id;
			this.type = type;
			this.iconRes = iconRes;
			this.title = title;
		}

		/**
		 * Id 0 matches none of the MENU_ constants. Separator rows are also filtered by type in
		 * the click listener, so the id is never used to act on them.
		 */
		public static MenuItem2 separator() {
			MenuItem2 result = new MenuItem2(0, 0, "separator");
			result.type = MenuAdapter.SEPARATOR;
			return result;
		}
	}

	/**
	 * Inner class, so it reads the live items list of the enclosing menu. The type constants 0 to
	 * 3 choose the row layout, and getViewTypeCount returns 4 because the ListView needs every
	 * type value to stay below that count when it recycles rows.
	 */
	private class MenuAdapter extends BaseAdapter {
		static final int SEPARATOR = 1, TEXT = 0, FB_READER = 2, SALE = 3;

		LayoutInflater inflater;

		public MenuAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			int type = items.get(position).type;
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem2 item = items.get(position);
            int type = item.type;
            View itemView = convertView;
            if (itemView == null) {
                itemView = createItemView(parent, type);
            }
            boolean textType = type == TEXT || type == FB_READER || type == SALE;
            if (textType) {
                TextView title = (TextView)itemView.findViewById(R.id.title);
                TextView summary = (TextView)itemView.findViewById(R.id.summary);
                ImageView icon = (ImageView)itemView.findViewById(R.id.icon);

                title.setText(item.title);
                // Only some row layouts contain a summary view, hence the null check. Rows without
                // a summary simply leave it unset.
                if (summary != null) {
                    summary.setText(item.summary);
                }
                if (type == FB_READER) {
                    TextView adMark = (TextView)itemView.findViewById(R.id.ad_mark);
                    if (adMark != null) {
                        String adMarkText = Platform.translate("Advertising");
                        // When "Advertising" has no translation, the shorter "Ad" is shown in its
                        // place.
                        if ("Advertising".equals(adMarkText)) adMarkText = "Ad";
                        adMark.setText(adMarkText);
                    }
                }
                if (item.iconRes != -1) {
                    // Only plain text rows have their icon tinted to the default icon color, and
                    // the Test row is excepted. FB_READER and SALE rows keep the icon's own
                    // colors.
                    boolean tintIcon = type == TEXT && item.id != MENU_TEST;
                    if (tintIcon) {
                        icon.setImageDrawable(DrawableUtil.getTintedDrawable(getActivity(), item.iconRes, R.color.default_icon_color));
                    }
                    else {
                        icon.setImageResource(item.iconRes);
                    }
                } else {
                    // A recycled row may still show the previous row's icon, so it is cleared
                    // explicitly.
                    icon.setImageDrawable(null);
                }
            }
            return itemView;
        }

        private View createItemView(ViewGroup parent, int type) {
            View view;
            // Any unknown type value falls to the default label and gets the plain text row
            // layout.
            switch(type) {
                case SEPARATOR:
                    view = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
                    break;
                default:
                case TEXT:
                    view = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                    break;
                case FB_READER:
                    view = inflater.inflate(R.layout.fb_reader_menu_list_item, parent, false);
                    break;
                case SALE:
                    view = inflater.inflate(R.layout.discount_sale_menu_list_item, parent, false);
                    break;
            }
            return view;
        }

		@Override
		public int getViewTypeCount() {
			return 4;
		}
	}

	/**
	 * Returns the widest measured width among the adapter's rows, or 0 when the adapter is empty.
	 * One view is passed back in as convertView on each step, so the adapter can reuse it, and
	 * measure(0, 0) measures each row with an unspecified size in both directions.
	 */
	public static int measureMaxItemWidth(final Context context, final Adapter adapter) {
	    final FrameLayout parent = new FrameLayout(context);
	    int biggestOne = 0;

	    View view = null;
	    for (int idx = 0, size = adapter.getCount(); idx < size; idx++) {
	        view = adapter.getView(idx, view, parent);
	        view.measure(0, 0);
	        final int currWidth = view.getMeasuredWidth();
	        if (currWidth > biggestOne) biggestOne = currWidth;
	    }

	    return biggestOne;
	}

	/**
	 * The surprise list is rebuilt on every call, and the Amelie row is placed first only while
	 * amelieEnabled is true. The first call builds and stores the dialog; later calls refill the
	 * existing adapter so that the Amelie toggle is reflected.
	 */
	private void showSurpriseDialog() {
        ArrayList<CommandListAdapter.Item> surprises = new ArrayList<CommandListAdapter.Item>(Arrays.asList(
                new CommandListAdapter.Item("\u26BD " + Platform.translate("Football"), "football"),
                new CommandListAdapter.Item("\uD83C\uDF88 " + Platform.translate("Fiesta"), "fiesta")
        ));
        if (amelieEnabled) surprises.add(0, new CommandListAdapter.Item("\u2601 " + Platform.translate("Amelie"), "amelie"));

        if (surpriseDialog == null) {
            final Context context = getActivity();
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.surprise_list_layout, null);
            TextView tv = (TextView)v.findViewById(R.id.textView);
            tv.setText(Platform.translate("Surprises"));
            ListView list = (ListView)v.findViewById(R.id.list);
            surpriseAdapter = new CommandListAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, surprises);
            list.setAdapter(surpriseAdapter);
            final ListView surpriseListView = list;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Captured once, when the dialog is first built, and reused by every later tap.
                private final App app = host.getAppController();

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The command is read back from the adapter at the tapped position, so it
                    // follows the current content after a refill.
                    String command = ((CommandListAdapter.Item)surpriseListView.getAdapter().getItem(position)).command;
                    if (command != null) {
                        Bundle b = new Bundle();
                        b.putString("name", "menu_surprise");
                        RsSystemContext.getInstance().analytics.logEvent(AnalyticsEvents.MENU_SELECT, b);
                    }
                    if (command.equals("amelie")) {
                        playAmelie();
                    }
                    else if (command.equals("football")) {
                        playFootball();
                    }
                    else if (command.equals("fiesta")) {
                        playFiesta();
                    }
                    // The dialog closes after any tap, whatever the command.
                    surpriseDialog.dismiss();
                }

                private void playAmelie() {
                    threadController.post(() -> amelieSpecial());
                }

                // Runs on the thread controller and does nothing when the controller has been
                // disposed since the post.
                private kotlin.Unit amelieSpecial() {
                    if (threadController.isDisposed()) return null;
                    app.getView().stageHost.stage.getLandscape().specialEvent("amelie");
                    return null;
                }

                private void playFootball() {
                    threadController.post(() -> footballSpecial());
                }

                private kotlin.Unit footballSpecial() {
                    if (threadController.isDisposed()) return null;
                    AppViewController appViewController = app.getController();
                    // A football special starts only when no special is already active, so
                    // repeated taps do not stack specials.
                    if (appViewController.getSpecial() == null) {
                        appViewController.startSpecial(new FootballSpecial(app));
                    }
                    return null;
                }

                private void playFiesta() {
                    threadController.post(() -> fiestaSpecial());
                }

                // Posted the same way as the other two specials and sends the "fiesta" event to
                // the landscape.
                private kotlin.Unit fiestaSpecial() {
                    app.getView().stageHost.stage.getLandscape().specialEvent("fiesta");
                    return null;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(v);
            surpriseDialog = builder.create();
        } else {
            surpriseAdapter.clear();
            surpriseAdapter.addAll(surprises);
            surpriseAdapter.notifyDataSetChanged();
        }

        surpriseDialog.show();
    }

	/**
	 * The debug dialog is built once, and its command list is fixed at that moment. A server row
	 * is placed first when server selection is enabled, and debug builds get two extra rows at the
	 * end.
	 */
	private void showDebugDialog() {
		if (debugDialog == null) {
			final Context context = getActivity();
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.simple_list_layout, null);
			ArrayList<CommandListAdapter.Item> list = new ArrayList<CommandListAdapter.Item>(Arrays.asList(
					new CommandListAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
                    new CommandListAdapter.Item("Dump memory", "dumpMemory"),
					new CommandListAdapter.Item("Dump Options", "dumpOptions"),
                    new CommandListAdapter.Item("Call garbage collector", "gc"),
                    new CommandListAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
                    new CommandListAdapter.Item("New landscapes guide", "newLandscapesGuide"),
                    new CommandListAdapter.Item("Check showcase updates", "checkShowcaseUpdates"),
                    new CommandListAdapter.Item("Test 2", "test2")
			));
			if (Logger.serverSelection) {
				list.add(0, new CommandListAdapter.Item("Server", "server"));
			}
			if (Logger.debug) {
                list.add(new CommandListAdapter.Item("Umbrella reminder", "umbrellaReminder"));
                list.add(new CommandListAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"));
            }
			final ListView list1 = (ListView)v.findViewById(R.id.list);
			list1.setAdapter(new CommandListAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, list.toArray(new CommandListAdapter.Item[0])));
			list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					String command = ((CommandListAdapter.Item) list1.getAdapter().getItem(position)).command;
					// The server and time-swipe checks stand apart from the else-if chain below.
					// Their commands match none of the chain's strings, so a tap still runs at
					// most one action.
					if (command.equals("server")) {
						showServerUrlDialog();
						debugDialog.dismiss();
					}
					if (command.equals("timeSwipeTutorial")) {
                        // The tutorial starts on the thread controller, and the dialog is
                        // dismissed from that posted call.
                        threadController.post(() -> showTimeSwipeTutorial());
                    }
					if (command.equals("dumpSpriteTree")) {
						dumpSpriteTree();
					} else if (command.equals("dumpMemory")) {
                        dumpMemory();
                    } else if (command.equals("dumpOptions")) {
						dumpOptions();
                    } else if (command.equals("gc")) {
                        // The dump and gc commands leave the dialog open, so they can be run
                        // several times in a row.
                        Runtime.getRuntime().gc();
                    } else if (command.equals("cleanLandscapeCache")) {
                        cleanLandscapeCache();
                        debugDialog.dismiss();
                    } else if (command.equals("umbrellaReminder")) {
                        showUmbrellaReminder();
                        debugDialog.dismiss();
					} else if (command.equals("newLandscapesGuide")) {
                        debugDialog.dismiss();
                        host.getLandscapeFeatureController().showNewLandscapesGuide();
                    }
                    else if (command.equals("checkShowcaseUpdates")) {
					    // Queues the showcase version check to run after 1000 ms, using the
					    // application context.
					    CheckShowcaseVersionWorker.enqueueDelayed(1000L, HostApp.getInstance().getContext());
					    debugDialog.dismiss();
					} else if (command.equals("test2")) {
					    host.getLandscapeFeatureController().test2();
					    debugDialog.dismiss();
					}
				}

				private kotlin.Unit showTimeSwipeTutorial() {
					host.getAppController().getController().getTutorial().startTimeSwipe();
					debugDialog.dismiss();
					return null;
				}

				private void dumpSpriteTree() {
					threadController.post(() -> dumpSpriteTree2());
				}

				// The sprite tree is walked on the thread controller, where the stage is accessed
				// elsewhere in this code.
				private kotlin.Unit dumpSpriteTree2() {
					Logger.log(rs.lib.gl.util.ObjectDumper.dump(host.getAppController().getView().getStage()));
					return null;
				}

				private void dumpMemory() {
                    // A collection is requested first, so the logged memory figures are taken
                    // after it.
                    System.gc();
                    String info = Logger.getMemoryInfo();
                    Logger.log(info);
                }

                private void dumpOptions() {
					threadController.post(() -> dumpOptions2());
				}

				private kotlin.Unit dumpOptions2() {
					Logger.log(Options.getRead().toString());
					return null;
				}

            });
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(v);
			debugDialog = builder.create();
		}
		debugDialog.show();
	}

	/**
	 * Deletes the landscape directory that LandscapeServer resolves, then the "appdata"
	 * directories under both the internal and the external files directories. Only the first
	 * deletion result is logged, and the toast appears whatever the outcome.
	 */
	private void cleanLandscapeCache () {
        Context context = RsSystemContext.getInstance().getContext();
        File dir = LandscapeServer.resolveFile("landscape");
        boolean result = FileUtil.deleteDirectory(dir);
        Logger.log("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result);

        String path = "appdata";
        File locationDir = new File(context.getFilesDir(), path);
        FileUtil.deleteDirectory(locationDir);
        File gmtDirFile = new File(DeviceInfo.getExternalFilesDir(context), path);
        FileUtil.deleteDirectory(gmtDirFile);

        Toast.makeText(getActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show();
    }
    /**
     * Runs a test check of the rain notification controller; it is used by the debug umbrella
     * reminder command.
     */
    private void showUmbrellaReminder() {
        Host.geti().getRainNotificationController().runTestCheck();
	}

	/**
	 * The input is prefilled with the stored override, or with the current server URL when there
	 * is no override.
	 */
	private void showServerUrlDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Server URL");

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        String s = DebugOptions.getServerUrl();
        if (s == null) {
            String url = YoServer.geti().getServerUrl();
            s = url;
        }
        input.setText(s);
        int length = s.length();
        int k;
        // The cursor is placed where the domain suffix starts, so the part in front of it can be
        // edited at once. Example: if the suffix begins at index 11, the cursor goes to 11;
        // without the suffix it goes to the end of the text.
        k = s.indexOf(".weather-app.example");
        if (k == -1) k = length;
        input.setSelection(k);
        alert.setView(input);

        alert.setPositiveButton("OK", (dialog, whichButton) -> onServerUrlConfirmed(input,dialog, whichButton));

        alert.setNegativeButton(Platform.translate("Cancel"), (dialog, whichButton) -> cancelDialog(dialog, whichButton));

		AlertDialog dialog = alert.create();

		// Asks for the soft keyboard to be visible as soon as the dialog window appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

        // The listener is set after show and before requestFocus, so the focus gained here already
        // triggers the keyboard toggle.
        input.setOnFocusChangeListener((v, hasFocus) -> onServerUrlFocusChanged(v, hasFocus));
		input.requestFocus();
    }

    private void onServerUrlConfirmed(EditText input, DialogInterface dialog, int whichButton) {
        applyServerUrl(input.getText().toString());
    }

    private static void cancelDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private void onServerUrlFocusChanged(View v, boolean hasFocus) {
        // Posting to the view delays the keyboard call until the current focus change has
        // finished.
        v.post(() -> toggleKeyboard(hasFocus, v));
    }

    /**
     * Shows the keyboard for the view when it gains focus, and hides it using the view's window
     * token when focus is lost.
     */
    private void toggleKeyboard(boolean hasFocus, View v1) {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(hasFocus) {
            imm.showSoftInput(v1, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(v1.getWindowToken(), 0);
        }

    }
    /**
     * Empty text stores null, which removes the override; the app is then pointed at its built-in
     * default server URL. Any other text is both stored and applied.
     */
    private void applyServerUrl(String url) {
        String serverUrl = null;
        if (!"".equals(url)) serverUrl = url;
        DebugOptions.setServerUrl(serverUrl);
        serverUrl = serverUrl != null ? serverUrl : "http://android1.weather-app.example";
        HostApp.applyServerUrl(serverUrl);
    }

    /**
     * Every moment-model change triggers a fresh read of the cloud value.
     */
    private void onCloudChange (rs.lib.event.Event event) {
	    updateCloudMode();
    }

    /**
     * Enables Amelie for the cloud values "partlyCloudy", "fair" and "mostlyCloudy", and disables
     * it for any other value. The result is written through the dispatcher, the same thread
     * showMenu checks for, so amelieEnabled is only changed there.
     */
    private void updateCloudMode () {
	    // Skips the work when attach has not run yet, or when the controller has been disposed.
	    if (threadController == null || threadController.isDisposed()) return;
        String clouds = host.getAppController().getView().stageHost.stage.getStageModel().momentModel.weather.sky.clouds.getValue();
        boolean isAmelieEnabled = rs.lib.util.Utils.equal(clouds, "partlyCloudy") ||
                rs.lib.util.Utils.equal(clouds, "fair") ||
                rs.lib.util.Utils.equal(clouds, "mostlyCloudy");
        RsSystemContext.getInstance().dispatcher.post(() -> setAmelie(isAmelieEnabled));
    }

    private kotlin.Unit setAmelie(boolean enabled) {
	    amelieEnabled = enabled;
	    return null;
    }

    /**
     * Delegates to host, so it fails once dispose has cleared host.
     */
    private MainActivity getActivity() {
		return host.getMainActivity();
	}

	/**
	 * Item ids. They only need to differ from each other and from the separator's id 0; their
	 * numeric values carry no other meaning in this code.
	 */
	private static final int MENU_REFRESH = 4;
    private static final int MENU_OPTIONS = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_RADAR = 12;
    private static final int MENU_SET_AS_WALLPAPER = 5;
    private static final int MENU_RATE = 10;
    private static final int MENU_PROBLEM = 11;
    private static final int MENU_DEBUG = 102;
    private static final int MENU_FB_READER = 18;
    private static final int MENU_LANDSCAPE = 17;
    private static final int MENU_LOCATIONS = 21;
    private static final int MENU_TEST = 101;
    private static final int MENU_WEATHER = 20;
    private static final int MENU_STORE_SHOTS = 14;
    private static final int MENU_DISCOUNT_SALE = 19;
    private static final int MENU_VIDEO_CAPTURE = 15;
    private static final int MENU_OVERFLOW_NOTIFICATION = 16;

}
