/*
 * Shows an animated weather radar over a Google map. It reads location, region and server settings
 * from the host intent, draws the legend and time controls, and once the map is ready hands it to
 * a TileOverlayController that loads and plays radar tile moments. When the controller reports
 * capabilities with more than one moment, the fragment builds the seek bar from those moments,
 * loads current and forecast weather through a CompositeTask, and fills a row of weather icon
 * cells aligned with the timeline. The controller's load events switch the content between loading
 * and main scenes, and dataReady keeps a finished tile load from returning to main before weather
 * data is in. onDestroyView cancels the queue and destroys the controller, and isDestroyed stops
 * pending callbacks.
 */
package yo.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.SimpleTask;
import rs.lib.time.TimeUtils;
import rs.lib.util.ScreenUtil;
import rs.lib.util.StringUtil;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.LicenseManager;
import yo.host.ui.PurchaseLauncher;
import yo.lib.android.BaseFragment;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.radar.log.LogConfig;
import yo.radar.log.RadarLog;
import yo.radar.tile.ForecaType;
import yo.radar.tile.RadarSettings;
import yo.radar.tile.TileOverlayController;
import yo.radar.tile.TileOverlayListener;
import yo.radar.tile.TimeMoment;
import yo.radar.tile.geo.RegionGroup;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarPlayButton;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.SeekBarValue;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCell;
import yo.radar.tile.view.WeatherCellsBar;
import yo.skyeraser.ui.util.ViewUtil;
import yo.widget.WidgetIcons;

public class RadarFragment extends BaseFragment {
    private final static String TAG = LogConfig.TAG + "::RadarFragment";
    private SupportMapFragment mapFragment;
    private View touchInterceptor;
    private ViewGroup contentView;
    private MapTouchInterceptView interceptView;
    private List<WeatherCell> weatherCells;
    private GoogleMap map;
    private boolean mapReady;
    private TextView memInfoText;
    private Button retryButton;
    private Button buyButton;
    private boolean isLandscape;
    /**
     * Starts at -1, which matches no MODE constant, so the first setMode(MODE_MAIN) in
     * doCreateView is not skipped by the same-mode check.
     */
    private int currentMode = -1;
    /**
     * Set in onDestroyView; the one-second info refreshers, the cell-preparation task, the weather
     * finish handler and tile progress callbacks check it and stop once the views are gone.
     */
    private boolean isDestroyed;

    /**
     * Becomes true only when the weather queue finishes; until then onLoadingFinished leaves the
     * loading scene in place.
     */
    private boolean dataReady;
    private TextView tileInfoText;
    /**
     * Runs when the controller signals capabilitiesLoaded; it turns a ready tile controller into a
     * usable timeline and starts the weather load.
     */
    private EventListener tileListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            Utils.assertNotNull(tileController, "myTileOverlayController is null already");
            // If the controller was already released by onDestroyView, this records an
            // IllegalStateException noting whether the call came on the main thread, then returns
            // without touching it.
            if (tileController == null) {
                String message = String.format("%s, isMain=%b", "myTileOverlayController is null already", RsSystemContext.getInstance().isOnMainThread());
                Logger.recordException(new IllegalStateException(message));
                return;
            }
            // At least two moments are required: updateSeekBar and buildTimeRanges divide by
            // moments.size() - 1, which would be zero for one moment.
            if (tileController.getMoments().size() <= 1) return;
            LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
            // A fresh Location with the id from the intent is made here and disposed in
            // onDestroyView; loadWeather, the cell preparation and the time-zone lookups all read
            // it, so it must exist before the calls below.
            location = new Location(locationManager, "radar");
            location.setId(locationId);
            setMode(MODE_MAIN);
            updateSeekBar();
            showLegendAnimation();
            // The weather load comes last; it captures the same moment list the seek bar was just
            // built from.
            loadWeather();
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private Handler handler = new Handler();

    private TextView timeBadge;
    private SeekBar seekBar;
    private TileOverlayController tileController;
    private boolean userSeeking = false;
    private Location location;
    private String locationId;
    /**
     * Used when the intent carries no extra_loc_cat; passed to TileOverlayController and logged.
     */
    private RegionGroup.Region locationCategory = RegionGroup.Region.UNITED_STATES;
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    private String baseUrl = null;
    private String networkId = null;
    private String contentProviderId = null;
    private int apiVersion = 1;
    private RadarTimeControlBar controlBar;
    private View legendView;
    /**
     * Non-null only while a weather load is in flight; cleared in onWeatherLoadFinished and
     * cancelled in onDestroyView.
     */
    private CompositeTask loadQueue;
    /**
     * Starts as the portrait top button; updateSeekBar swaps it for the control bar's button in
     * landscape when playback is available, and isOutsidePlayButton tests touches against
     * whichever one is current.
     */
    private RadarPlayButton playButton;
    private RadarPlayButton portraitPlayButton;

    {
        setRetainInstance(false);
        setLogTag("RadarFragment");
    }

    public RadarFragment() {
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Intent extras configure the radar: api version (default 1), resolved location id, and
        // the base URL, network id and content provider id handed to RadarSettings.
        apiVersion = getIntent().getIntExtra("extra_api", 1);
        locationId = getIntent().getStringExtra("extra_resolved_location_id");
        baseUrl = getIntent().getStringExtra("extra_base_url");
        networkId = getIntent().getStringExtra("extra_network_id");
        contentProviderId = getIntent().getStringExtra("extra_content_provider_id");
        boolean testOverride = Logger.debugLogging;
        RadarSettings.getInstance().configure(baseUrl, networkId, contentProviderId);

        // A missing region id falls back to the United States region id, which fromId then maps
        // back to a Region.
        String locationCategory = getIntent().hasExtra("extra_loc_cat") ? getIntent().getStringExtra("extra_loc_cat") : RegionGroup.Region.UNITED_STATES.getId();
        this.locationCategory = RegionGroup.Region.fromId(locationCategory);

        Logger.logToCrashlytics(StringUtil.concat(
                "radarApi=", Integer.toString(this.apiVersion),
                "locationCat=", locationCategory,
                "locationId=", locationId
        ));

        retryButton = (Button) findView(R.id.retry_button);
        retryButton.setText(Platform.translate("Retry"));
        retryButton.setOnClickListener(this::onRetryClick);

        buyButton = (Button) findView(R.id.buy_button);
        // The buy button is shown and wired only for users without the full version; otherwise it
        // keeps its layout visibility.
        if (!HostApp.getInstance().getModel().getLicenseManager().isFullVersion()) {
            buyButton.setText(Platform.translate("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(this::onBuyClick);
        }

        mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        contentView = (ViewGroup) findView(R.id.content);
        interceptView = (MapTouchInterceptView) findView(R.id.map_toch_intercept_view);
        RadarLog.enabled = true;
        RadarLog.debug(TAG, "onCreate: base url: %s", baseUrl);

        //for debug apk display memory info
        if (Logger.debugLogging) {
            findView(R.id.debug_info).setVisibility(View.VISIBLE);

            //mem info
            memInfoText = (TextView) findView(R.id.tv_meminfo);
            showMemInfo();

            //tile info
            tileInfoText = (TextView) findView(R.id.tv_tile_info);
            showTileInfo();
        }

        setMode(MODE_MAIN);

        portraitPlayButton = (RadarPlayButton) findView(R.id.top_button);
        playButton = portraitPlayButton;
        legendView = findView(R.id.control_bar_legend);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape uses the top legend, or from API 29 (Q) the bottom legend, and hides the
        // portrait play button.
        if (isLandscape) {
            legendView = findView(R.id.landscape_mode_top_legend);
            if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                legendView = findView(R.id.landscape_mode_bottom_legend);
            }
            portraitPlayButton.setVisibility(View.GONE);
        }

        // show legend
        View legendValueView = legendView.findViewById(R.id.legend_drawable);
        // Gradient stops for the legend bar, drawn left to right, so the first entry sits under
        // the left title (Rain) and the last under the right title (Snow).
        int[] colors = {
                0xFF00E182,//1
                0xFF00C855,//2
                0xFF00A541,//3
                0xFF008737,//4
                0xFF006E32,//5
                0xFF005F28,//6
                0xFFFFEB00,//7
                0xFFF56400,//8
                0xFFEB008C,//9
                0xFF7C007C,//10
                0xFFE6A0C8,//11
                0xFFE191BE,//12
                0xFFDC82B4,//13
                0xFF37A0CD,//14
                0xFF37AFD7,//15
                0xFF37BEDC,//16
                0xFF37CDE6,//17
                0xFF3CDCF0,//18
                0xFF3CF0FA//19
        };
        boolean rtl = getResources().getBoolean(R.bool.is_rtl);
        // Right-to-left layouts reverse the stops in place: with 19 colors the loop swaps indices
        // 0..8 with 18..10 and leaves index 9 in the middle.
        if (rtl) {
            for (int i = 0; i < colors.length / 2; i++) {
                int t = colors[colors.length - 1 - i];
                colors[colors.length - 1 - i] = colors[i];
                colors[i] = t;
            }
        }
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
        legendValueView.setBackground(gradientDrawable);

        TextView title = legendView.findViewById(R.id.left_legend_title);
        title.setText(Platform.translate("Rain"));

        title = legendView.findViewById(R.id.right_legend_title);
        title.setText(Platform.translate("Snow"));

        // time control bar
        controlBar = (RadarTimeControlBar) findView(R.id.control_bar);
        bottomSection = findView(R.id.bottom_section);
        seekBar = controlBar.getSeekBar().getSeekBar();
        // Portrait and landscape layouts each have their own badge; in landscape the landscape one
        // replaces the portrait one here.
        timeBadge = (TextView) findView(R.id.portrait_time_badge);
        if (isLandscape) timeBadge = (TextView) findView(R.id.landscape_time_badge);

        // time badge
        tintBackground(timeBadge,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect),
                ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));


        TimeLineSeekBar seekBarView = controlBar.getSeekBar();
        touchInterceptor = findView(R.id.touch_interceptor);
        // This view over the control area forwards drags to the timeline seek bar, so the whole
        // strip acts as a scrub area; showLegendAnimation sets its height.
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            private boolean touching;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once a gesture was declined at ACTION_DOWN, its later events are declined too
                // until the next down.
                if (event.getAction() != MotionEvent.ACTION_DOWN && !touching) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Presses on the play button return false so the button beneath this view
                        // receives them.
                        boolean outsidePlayButton = isOutsidePlayButton(event);
                        if (!outsidePlayButton) return false;
                        touching = true;
                        // startTouch and endTouch must pair up: touching stays true from an
                        // accepted down until the matching up.
                        seekBarView.startTouch();
                        seekBarView.handleTouch(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        seekBarView.handleTouch(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        seekBarView.endTouch();
                        break;
                }
                return true;
            }
        });
        return null;
    }

    /**
     * Asks the controller to show its overlays again after a load error; the loadError and
     * overlayChanged handlers then drive the scene.
     */
    private void onRetryClick(View view) {
        tileController.showOverlays();
    }

    private void onBuyClick(View view) {
        PurchaseLauncher.launch(getActivity(), 3);
    }

    @Override
    public void onDestroyView() {
        // Teardown order: set the flag first so queued callbacks bail out, cancel the weather
        // queue, unsubscribe tileListener before destroying the controller, detach the map touch
        // listener that calls the controller, then clear the map and dispose the location.
        RadarLog.info(TAG, "onDestroyView");
        isDestroyed = true;
        Crashlytics.setBool("myIsDestroyed", true);
        if (loadQueue != null) {
            loadQueue.cancel();
            loadQueue = null;
        }
        if (tileController != null) {
            tileController.capabilitiesLoaded.remove(tileListener);
            tileController.destroy();
            tileController = null;
        }
        interceptView.setMapTouchInterceptionListener(null);
        if (map != null) map.clear();
        map = null;
        mapReady = false;
        if (location != null) {
            location.dispose();
            location = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean playServicesAvailable = isPlayServicesAvailable();
        // The map is only requested while mapReady is false, so a restart after setup does not
        // build a second controller.
        if (mapReady || !playServicesAvailable) return;
        // getMapAsync delivers the map through a callback to onMapReady, which builds the tile
        // controller.
        mapFragment.getMapAsync((googleMap) -> onMapReadyInternal(googleMap));
    }


    private void onMapReadyInternal(GoogleMap googleMap) {
        this.onMapReady(googleMap);
    }

    @Override
    public void onStop() {
        // Stopping the fragment stops playback and puts the play button back into action state 0.
        if (tileController != null) tileController.onStopClick();
        if (controlBar != null) playButton.setActionState(0);
        super.onStop();
    }

    private static void tintBackground(View view, Drawable drawable, int color) {
        // newDrawable().mutate() gives this view its own drawable state, so setting the color
        // leaves other users of the same resource unchanged. A drawable that is not a
        // GradientDrawable is not applied, and the view keeps its current background.
        drawable = drawable.getConstantState().newDrawable().mutate();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
            view.setBackground(drawable);
        }
    }

    /**
     * One seek bar segment between two neighbouring moments: start and end are positions on the
     * 0..1 timeline, and startMoment and endMoment give the timestamps at those ends.
     */
    private static class TimeRange {
        public TimeMoment startMoment;
        public TimeMoment endMoment;
        public float start;
        public float end;

        public long timeAt(float pos) {
            // Interpolates linearly, snapped to whole percent. Example: start 0.25, end 0.5, pos
            // 0.3 gives 0.2, so percent 20; with moments 600000 ms apart the delta is 120000 ms
            // after startMoment. A pos outside the range gives a percent below 0 or above 100.
            float linearPos = (pos - start) / (end - start);
            int percentInt = Math.round(linearPos * 100f);
            long timeDiff = endMoment.getTimestamp() - startMoment.getTimestamp();
            long timeDelta = timeDiff * (percentInt) / 100;
            return startMoment.getTimestamp() + timeDelta;
        }

        public boolean containsRange(float start, float end) {
            // True when either endpoint of the given span lies inside this range, ends included; a
            // span covering the whole range with both endpoints outside it does not count.
            return inRange(start, this.start, this.end) || inRange(end, this.start, this.end);
        }

        @Override
        public String toString() {
            return String.format("[%s,%s,%s,%s]", Float.toString(start), Float.toString(end), startMoment.getHourText(), endMoment.getHourText());
        }

        /**
         * Closed interval, so a boundary value matches both neighbouring ranges.
         */
        public static final boolean inRange(float value, float min, float max) {
            return value >= min && value <= max;
        }
    }

    private boolean isOutsidePlayButton(MotionEvent event) {
        // Compares screen coordinates: the button's global visible rect against the raw event
        // position.
        Rect outRect = new Rect();
        playButton.getGlobalVisibleRect(outRect);
        return !outRect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private void setMode(int mode) {
        // Re-entering the current mode does nothing, so repeated load events do not replay the
        // scene transition.
        if (mode == currentMode) return;
        currentMode = mode;
        // MODE_NONE and any unknown mode map to layout 0.
        int sceneLayoutId = layoutForMode(mode);
        Scene newScene = Scene.getSceneForLayout(contentView, sceneLayoutId, getActivity());
        enterScene(mode, newScene);
    }

    private int layoutForMode(int mode) {
        switch (mode) {
            case MODE_LOADING:
                return R.layout.scene_map_loading;
            case MODE_MAIN:
                return R.layout.scene_map_main;
            case MODE_DEMO:
                return R.layout.scene_demo;
            default:
                return 0;
        }
    }

    private void enterScene(final int mode, Scene scene) {
        // The exit action registered here runs when this scene is later replaced, and the enter
        // action runs when it becomes current.
        scene.setExitAction(() -> exitMode(mode));
        scene.setEnterAction(() -> enterMode(mode));
        scene.enter();
    }

    private void exitMode(int mode) {
        onModeNone(mode);
    }

    private void enterMode(int mode) {
        applyMode(mode);
    }

    private void applyMode(int mode) {
        switch (mode) {
            // Main calls the empty onSceneEnd hook; loading hides the retry button and tints the
            // progress bar of the entered scene.
            case MODE_MAIN:
                onSceneEnd();
                break;
            case MODE_LOADING:
                retryButton.setVisibility(View.GONE);
                showProgress();
                break;
            case MODE_DEMO:
                showDemo();
                break;
        }
    }

    private void showDemo() {
        throw new Error("NOT implemented");
    }

    private void showProgress() {
        ProgressBar progressBar = (ProgressBar) findView(R.id.progress_bar);
        int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        // Both the indeterminate and the progress drawable get the same SRC_IN filter, so the bar
        // shows this color in either mode.
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void showMemInfo() {
        // Reports maxMemory and totalMemory in whole megabytes (integer division by 1048576) and
        // reposts itself every second through the handler.
        String text = "Memmory stats.\nTotal: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB\nConsumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB\nAcme support team.";
        memInfoText.setText(text);
        handler.postDelayed(() -> refreshMemInfo(), 1000);
    }

    private void refreshMemInfo() {
        // Ends the one-second loop once the view is destroyed.
        if (isDestroyed) return;
        showMemInfo();
    }

    private void showTileInfo() {
        // Counts read as 0 until the controller exists and after it has been released.
        int tilesCount = tileController == null ? 0 : tileController.getTileCount();
        int requestCount = tileController == null ? 0 : tileController.getActiveRequests();
        String text = "Tiles stats.\n"
                + "total count: " + tilesCount + "\n"
                + "request count: " + requestCount;
        tileInfoText.setText(text);
        handler.postDelayed(() -> refreshTileInfo(), 1000);
    }

    private void refreshTileInfo() {
        if (isDestroyed) return;
        showTileInfo();
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (status == ConnectionResult.SUCCESS) return true;
        // On any status other than SUCCESS, the Play services error dialog is shown with request
        // code 11.
        googleApiAvailability.showErrorDialogFragment(getActivity(), status, 11, (DialogInterface di) -> onDialogDismiss(di));
        return true;
    }

    private static void onDialogDismiss(DialogInterface di) {
    }

    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The map's own zoom buttons are off; the fragment's zoom_in and zoom_out views call the
        // controller instead.
        map.getUiSettings().setZoomControlsEnabled(false);


        boolean darkTheme = getResources().getBoolean(R.bool.isNightMode);
        MapStyleOptions options = null;
        // Night mode loads the raw night style; otherwise a null style leaves the map with its
        // default look.
        if (darkTheme) {
            options = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night);
        }
        map.setMapStyle(options);

        // Without an intent the map stays unconfigured and mapReady stays false.
        if (getIntent() == null) return;
        // Coordinates fall back to fixed values when the extras are missing; the camera centres
        // there at zoom 6, and a blue marker at 0.9 alpha marks the same point.
        double lat = getIntent().getDoubleExtra("extra_lat", 40.705311);
        double lon = getIntent().getDoubleExtra("extra_long", -74.2581954);
        LatLng center = new LatLng(lat, lon);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(center)
                .zoom(6)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        RadarLog.info(TAG, "onMapReady: locationCat=%s", locationCategory);
        mapReady = true;
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_blue);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.alpha(0.9f);
        markerOptions.position(new LatLng(center.latitude, center.longitude));
        markerOptions.icon(icon);
        map.addMarker(markerOptions);


        TileOverlayListener overlayListener = new TileOverlayListener() {

            @Override
            public void onUpdate() {
                onTileListenerUpdate();

            }

            @Override
            public void onProgress(TimeMoment m, int index, int count) {
                onTileProgress(m, index, count);
            }
        };
        // The controller owns tile loading and playback; all of its signals are wired before
        // showOverlays starts the first load.
        tileController = new TileOverlayController(getActivity(), map, overlayListener, locationCategory, apiVersion);
        tileController.playStopped.add((Event e) -> onPlayStopped(e));
        tileController.playStarted.add((Event e) -> onPlayStarted(e));
        // While the user touches the map, the controller's idle processing is suspended, and it is
        // resumed on release.
        interceptView.setMapTouchInterceptionListener(touching -> { if (touching) tileController.suspendIdle(); else tileController.resumeIdle(); });

        tileController.loadError.add((Event e) -> onLoadError(e));
        // overlayChanged is treated as the start of loading and switches to the loading scene.
        tileController.overlayChanged.add((Event e) -> onLoadingStarted(e));
        tileController.loadingFinished.add((Event e) -> onLoadingFinished(e));

        // capabilitiesLoaded drives the rest of the setup through tileListener.
        tileController.capabilitiesLoaded.add(tileListener);

        findView(R.id.reset_tiles).setOnClickListener((View v) -> onResetTilesClick(v));
        findView(R.id.show_debug_tiles).setOnClickListener((View v) -> onShowDebugClick(v));

        findView(R.id.zoom_in).setOnClickListener((View v) -> onZoomInClick(v));
        findView(R.id.zoom_out).setOnClickListener((View v) -> onZoomOutClick(v));

        tileController.showOverlays();
    }

    private void onPlayStopped(Event e) {
        hideTimeBadge();
        // Returns the play button to state 0 when playback stops, as onStop and a user seek also
        // do.
        if (controlBar != null) playButton.setActionState(0);
    }

    private void onPlayStarted(Event e) {
        // As playback begins, the badge shows the moment under the current seek bar position.
        int progress = controlBar.getSeekBar().getSeekBar().getProgress();
        showTimeBadge(progress);
    }

    private void onLoadError(Event e) {
        // A load error can arrive after the fragment is detached; then nothing is touched.
        if (getActivity() == null) return;
        setMode(MODE_MAIN);
        Toast.makeText(getActivity(), Platform.translate("Network error"), Toast.LENGTH_LONG).show();
        retryButton.setVisibility(View.VISIBLE);
    }

    private void onLoadingStarted(Event event) {
        RadarLog.debug(TAG, "onLoadingStarted");
        setMode(MODE_LOADING);
    }

    private void onLoadingFinished(Event event) {
        RadarLog.debug(TAG, "onLoadingFinished");
        // Until the weather queue finishes, the end of a tile load keeps the loading scene;
        // onWeatherLoadFinished switches to main itself.
        if (!dataReady) return;
        setMode(MODE_MAIN);
    }

    private void onResetTilesClick(View v) {
        tileController.resetCurrentTile();
    }

    private void onShowDebugClick(View v) {
        tileController.toggleDebugOverlay();
    }

    private void onZoomInClick(View v) {
        tileController.zoomIn();
    }

    private void onZoomOutClick(View v) {
        tileController.zoomOut();
    }

    public void onTileListenerUpdate() {
    }

    public void onTileProgress(TimeMoment m, int tileIndex, int progress) {
        // Ignored after teardown; otherwise the third argument from the controller's onProgress is
        // written to the seek bar.
        if (isDestroyed) return;
        if (controlBar != null) controlBar.getSeekBar().setProgress(progress);
    }

    private void onPlayPressed(Event event) {
        tileController.play();
    }

    private void onPausePressed(Event event) {
        tileController.onPauseClick();
    }

    private void loadWeather() {
        RadarLog.debug(TAG, "loadWeather: %s", locationId);
        CurrentWeather currentWeather = location.weather.current;
        ForecastWeather forecastWeather = location.weather.forecast;

        // Current weather uses the nowcasting provider id and forecast the regular one; the two
        // load tasks are added with the parallel label and the cell task with the successive
        // label, in that order.
        currentWeather.setProviderId("foreca-nowcasting");
        forecastWeather.setProviderId("foreca");

        loadQueue = new CompositeTask();

        WeatherRequest currentWeatherRequest = currentWeather.createRequest();
        WeatherLoadTask currentTask = new WeatherLoadTask(currentWeatherRequest);
        loadQueue.add(currentTask, true, "parallel");

        WeatherRequest forecastWeatherRequest = forecastWeather.createRequest();
        WeatherLoadTask forecastTask = new WeatherLoadTask(forecastWeatherRequest);
        loadQueue.add(forecastTask, true, "parallel");

        // The moment list is captured now and used whenever the task runs.
        List<TimeMoment> moments = tileController.getMoments();
        SimpleTask o = new SimpleTask<Object>() {
            @Override
            protected void doRun() {
                RadarLog.debug(TAG, "prepareWeatherCellsData: doRun");
                // The task can run after teardown; then it prepares nothing.
                if (isDestroyed) return;
                prepareWeatherCellsData(moments);
            }
        };

        loadQueue.add(o, false, "successive");
        loadQueue.onFinishSignal.add(event -> onWeatherLoadFinished(event));

        loadQueue.start();
    }

    private void onWeatherLoadFinished(Event event) {
        // Success is only logged: a failed or cancelled load still marks data ready, shows the
        // main scene and pushes whatever cells were prepared.
        boolean success = !loadQueue.isCancelled() && loadQueue.isSuccess();
        // Cleared before the destroyed check, so the field never keeps pointing at a finished
        // queue.
        loadQueue = null;
        RadarLog.info(TAG, "preparing data finished: success=%b", success);
        if (isDestroyed) return;
        dataReady = true;
        setMode(MODE_MAIN);
        updateWeatherCells();
    }

    private void showLegendAnimation() {
        // Portrait shows the legend before the controls slide up; landscape shows it only when the
        // animation ends.
        if (!isLandscape) {
            legendView.setVisibility(View.VISIBLE);
        }
        bottomSection.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View controlWrapper = findView(R.id.control_wrapper);


                // At animation start the interceptor takes the control wrapper's current height,
                // so it covers the controls it forwards touches for.
                ViewGroup.LayoutParams lp = touchInterceptor.getLayoutParams();
                lp.height = controlWrapper.getHeight();
                touchInterceptor.setLayoutParams(lp);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isLandscape) {
                    legendView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bottomSection.startAnimation(animation);
    }

    private View bottomSection;

    private void updateSeekBar() {
        LicenseManager supporter = HostApp.getInstance().getModel().getLicenseManager();
        // Playback controls are available with debug logging or the full version.
        boolean supported = Logger.debugLogging || supporter.isFullVersion();

        // In landscape with playback available, the control bar's play button becomes playButton;
        // portrait shows the top button instead. Without playback neither is visible, and
        // playButton remains the hidden portrait one.
        boolean controlAnimated = isLandscape && supported;
        controlBar.setPlayVisible(controlAnimated);
        if(controlAnimated)
            playButton = controlBar.getPlayButton();

        portraitPlayButton.setVisibility(!isLandscape && supported ? View.VISIBLE : View.GONE);

        TimeLineSeekBar timeLine = controlBar.getSeekBar();
        ForecaType provider = tileController.getLayer();
        // The four radar layers listed get rounding mode 0; other layers keep the timeline's own
        // setting.
        switch (provider) {
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
            case FORECA_JAPAN_RADAR:
                timeLine.setRoundingMode(0);
                break;
            default:
                break;
        }
        // Timeline labels and the time badge use the location's time zone.
        timeLine.setTimeZone(location.getInfo().getTimeZone());
        List<TimeMoment> moments = tileController.getMoments();
        if (moments.isEmpty()) return;

        final String liveText = Platform.translate("LIVE");

        // Index of the moment flagged as now; the timeline starts there.
        int nowIndex = CollectionUtil.indexOf(moments, new CollectionUtil.Condition<TimeMoment>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });

        // One seek bar step per moment: max is size - 1, so progress values index moments
        // directly.
        timeLine.setMax(moments.size() - 1);
        final List<SeekBarValue> values = new ArrayList<>();


        CollectionUtil.forEach(moments, new CollectionUtil.ForEachCallback<TimeMoment>() {
            @Override
            public void run() {
                String valueText = item.isNow ? liveText : TimeLineSeekBar.formatTime(TimeUtils.toLocalTime(item.getTimestamp(), location.getInfo().getTimeZone()));
                // Labels are spread evenly: with 5 moments the positions are 0, 0.25, 0.5, 0.75
                // and 1. The now moment is labelled LIVE instead of a clock time.
                float position = (float) index / (moments.size() - 1);
                values.add(new SeekBarValue(valueText, item.isNow, item.getTimestamp(), position));
            }
        });

        timeLine.setValues(values);
        timeLine.setProgress(nowIndex);

        // Play and pause signals go straight to the controller.
        playButton.playSignal.add((Event e) -> onPlayPressed(e));
        playButton.pauseSignal.add((Event e) -> onPausePressed(e));

        timeLine.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                RadarFragment.this.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RadarFragment.this.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RadarFragment.this.onStopTrackingTouch(seekBar);
            }
        });


        // Width and padding come from computeCellSizing, the same sizing cellCount uses, so the
        // bar's pixel cells match the number of prepared cells.
        CellSizing sizing = computeCellSizing();
        WeatherCellsBar weatheCellsBar = timeLine.getWeatheCellsBar();
        weatheCellsBar.setCellWidth((int) sizing.cellWidth);
        weatheCellsBar.setCellHorizontalPadding((int) sizing.cellPadding);

        View contentWrapper = findView(R.id.control_wrapper);
        // Relayout so the wrapper picks up the new values and cell sizes.
        contentWrapper.requestLayout();
    }

    private void prepareWeatherCellsData(List<TimeMoment> moments) {
        // Splits the 0..1 timeline into cellCount equal cells. Each cell's endpoints become
        // timestamps through the moment ranges, the heaviest forecast interval in that span picks
        // the icon, and the cell holding now may use current weather instead.
        int count = cellCount();
        List<WeatherCell> cells = new ArrayList<>(count);
        // Example: 10 cells give a width of 0.1, with cell i covering i*0.1 to i*0.1+0.1.
        float cellWidth = 1f / count;
        TimeMoment nowMoment = CollectionUtil.find(moments, new CollectionUtil.Condition<TimeMoment>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });

        LocationWeather weather = location.weather;
        CurrentWeather currentWeather = weather.current;
        ForecastWeather forecastWeather = weather.forecast;
        forecastWeather.getForecastIntervals();
        List<TimeRange> timeRanges = buildTimeRanges(moments);

        String msg = StringUtil.concat("cellCount=",
                Integer.toString(count),
                "iconWidth=",
                Float.toString(cellWidth),
                "timeRanges=",
                Integer.toString(timeRanges.size()));
        RadarLog.info(TAG, "prepareWeatherCellsData: %s", msg);
        for (int i = 0; i < count; i++) {
            float cellStart = cellWidth * i;
            float cellEnd = cellStart + cellWidth;
            // Float sums can land just off 1.0 for the last cell; forcing exactly 1 puts its end
            // in the last range.
            if (i == count - 1 && cellEnd != 1) {
                RadarLog.info(TAG, "prepareWeatherCellsData: setting cellEnd to 1.0 instead of %f", cellEnd);
                cellEnd = 1f;
            }
            // The ranges touching this cell, in timeline order; start and end are each resolved
            // against the first of them that contains the position.
            RangeGroup group = findRangeGroup(cellStart, cellEnd, timeRanges);
            long startTime = group.timeOf(cellStart);
            long endTime = group.timeOf(cellEnd);
            // A cell end that no range covers stops the whole preparation: with failFast it
            // throws, otherwise it returns before weatherCells is assigned.
            if (endTime == -1) {
                if (Logger.failFast){
                    throw new IllegalStateException("Range sequences does NOT contain value");
                }
                return;
            }
            WeatherCell cell = new WeatherCell();

            // Half-open check: now belongs to the cell whose span starts at or before it and ends
            // after it.
            boolean nowInRange = nowMoment.getTimestamp() >= startTime && nowMoment.getTimestamp() < endTime;

            // find maximum forecast weather for time range
            WeatherInterval heaviestInterval = yo.radar.RadarFragment.heaviestInterval(forecastWeather.findForecastIntervals(startTime, endTime));
            if (heaviestInterval != null) {
                cell.iconId = iconForWeather(heaviestInterval.getWeather());
            }

            cell.isNow = nowInRange;
            if (nowInRange) {
                // if now weather is heavier
                MomentWeather momentWeather = currentWeather.weather;
                // Current weather is only considered when it has data.
                boolean useCurrent = momentWeather.have;
                if (useCurrent) {
                    String currentPrecipMode = momentWeather.sky.precipitation.mode;
                    String forecastPrecipMode = heaviestInterval == null ? null : heaviestInterval.getWeather().sky.precipitation.mode;


                    // Current wins when it has a precipitation mode and the forecast either has
                    // none or has a priority no higher than it, so equal priority goes to current.
                    useCurrent = currentPrecipMode != null & (forecastPrecipMode == null ||
                                    (currentPrecipMode != null && Cwf.getPrecipPriority(forecastPrecipMode) <= Cwf.getPrecipPriority(currentPrecipMode)));

                    // A missing precipitation mode on either side is reported to Crashlytics with
                    // the weather text attached; the cell is still built.
                    if(currentPrecipMode == null){
                        String content= currentWeather == null ? null : currentWeather.toString();
                        Crashlytics.setString("currentWeather", content);
                        Crashlytics.logException(new IllegalStateException("Current precip mode is null"));
                    }
                    if(heaviestInterval != null && forecastPrecipMode == null){
                        String content=  heaviestInterval == null ? null : heaviestInterval.toString();
                        Crashlytics.setString("forecastInterval", content);
                        Crashlytics.logException(new IllegalStateException("Forecast precip mode is null"));
                    }
                }

                if (useCurrent) {
                    cell.iconId = iconForWeather(momentWeather);
                }
            }
            cells.add(cell);
        }

        // Verbose logging reports whether any cell ended up non-empty.
        if (Logger.verbose) {
            boolean nonEmpty = CollectionUtil.find(cells, new CollectionUtil.Condition<WeatherCell>() {
                @Override
                protected boolean condition() {
                    return !getItem().isEmpty();
                }
            }) != null;
            Logger.logFormatted(TAG, "prepareWeatherCellsData: nonEmpty=%b", nonEmpty);
        }
        // Assigned only when every cell was built; updateWeatherCells hands this list to the bar.
        weatherCells = cells;
    }

    /**
     * Holds the ranges that touch one cell and maps a timeline position to a timestamp through the
     * first of them that contains it.
     */
    private static class RangeGroup {
        private List<TimeRange> ranges = new ArrayList<>();

        public RangeGroup() {
        }

        public void add(TimeRange range) {
            ranges.add(range);
        }

        /**
         * Returns -1 when no range contains pos. A position on a shared boundary goes to the
         * earlier range at percent 100, which is the same moment the next range starts from.
         */
        public long timeOf(float pos) {
            TimeRange range = findRange(pos, ranges);
            if (range == null) return -1;
            return range.timeAt(pos);
        }

        public static TimeRange findRange(float pos, List<TimeRange> ranges) {
            for (int i = 0; i < ranges.size(); i++) {
                TimeRange range = ranges.get(i);
                if (TimeRange.inRange(pos, range.start, range.end)) {
                    return range;
                }
            }
            return null;
        }

    }

    private RangeGroup findRangeGroup(float start, float end, List<TimeRange> ranges) {
        // Returns null when no range touches the span.
        RangeGroup group = null;
        for (int i = 0; i < ranges.size(); i++) {
            TimeRange range = ranges.get(i);
            if (range.containsRange(start, end)) {
                if (group == null) group = new RangeGroup();
                group.add(range);
            }
        }
        return group;
    }


    private List<TimeRange> buildTimeRanges(List<TimeMoment> moments) {
        ArrayList<TimeRange> list = new ArrayList<TimeRange>();
        // Builds n - 1 ranges for n moments. Example: 5 moments give step 0.25 and ranges
        // [0,0.25], [0.25,0.5], [0.5,0.75] and [0.75,1], matching the seek bar label positions.
        float step = 1f / (float) (moments.size() - 1);
        for (int i = 0; i <= moments.size() - 2; i++) {
            TimeRange r = new TimeRange();
            r.startMoment = moments.get(i);
            r.endMoment = moments.get(i + 1);
            r.start = step * i;
            r.end = r.start + step;
            list.add(r);
        }
        return list;
    }

    private int cellCount() {
        CellSizing sizing = computeCellSizing();
        float length = availableWidth(false);
        // Number of cells that fit the available width: 1000 px with a 100 px span gives 10. It
        // uses the same width computeCellSizing measures.
        int v = Math.round((float) length / ((float) sizing.cellSpan()));
        return v;
    }

    private void updateWeatherCells() {
        WeatherCellsBar bar = controlBar.getSeekBar().getWeatheCellsBar();
        bar.setWeatherCells(this.weatherCells);
    }

    /**
     * Pixel width of one icon cell and the padding beside it; cellSpan is the horizontal room one
     * cell takes.
     */
    private class CellSizing {
        private final float cellWidth;
        private final float cellPadding;

        public CellSizing(float cellWidth, float cellPadding) {
            this.cellWidth = cellWidth;
            this.cellPadding = cellPadding;
        }

        public float cellSpan() {
            return this.cellWidth + this.cellPadding;
        }
    }

    private CellSizing computeCellSizing() {
        // The base width is a tenth of the width from screenCellWidth; portrait always uses it
        // without padding.
        float cellWidth = screenCellWidth() / 10f;
        CellSizing sizing = new CellSizing(cellWidth, 0);
        if (!isLandscape) return sizing;

        float width = availableWidth(false);
        // Landscape with room for more than ten cells spreads the extra space. Example, cell 100
        // px: a width of 1200 rounds to 12 cells, and the 200 px left over gives padding 20, a
        // fraction of 0.2 of the cell, so (100, 20) is used.
        int cellCountFloor = Math.round((float) width / cellWidth);
        if (cellCountFloor <= 10) return sizing;

        float dummyWidth = width - (cellWidth * 10f);
        float padding = dummyWidth / 10f;
        float fraction = padding / cellWidth;
        if (fraction <= .3f) {
            return new CellSizing(cellWidth, padding);
        }

        // Too much left over for a tenth split: padding becomes 20% of the cell and the remainder
        // is spread over the cells. Example, cell 100 px, width 1500: the first try gives padding
        // 50 (fraction 0.5); span 120, remainder 1500 % 120 = 60, cells round(12.5) = 13, padding
        // 20 + 60/13 ≈ 24.6.
        padding = cellWidth * .2f;
        float spanWidth = cellWidth + padding;
        float cellPart = width % spanWidth;
        int cells = Math.round((float) width / (float) spanWidth);
        float compensation = cellPart / (float) cells;
        padding += compensation;
        return new CellSizing(cellWidth, padding);
    }

    private float screenCellWidth() {
        Context context = RsSystemContext.getInstance().getContext();
        int[] screenSize = ScreenUtil.getScreenSize(context);
        float shortSide = Math.min(screenSize[0], screenSize[1]);

        float buttonMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float buttonWidth = DisplayUtil.dpToPx(context, 48);
        float leftMargin = DisplayUtil.dpToPx(context, 9.5f);
        float rightMargin = DisplayUtil.dpToPx(context, 16f);
        // Short side minus twice the 9.5 dp and 16 dp margins, so the result is the same in both
        // orientations.
        float width = shortSide - 0 - (leftMargin + rightMargin) * 2f;
        return width;
    }

    private float availableWidth(boolean useShortSide) {
        Context context = RsSystemContext.getInstance().getContext();
        int[] screenSize = ScreenUtil.getScreenSize(context);
        // Starts from the first screen dimension, or from the short side when asked.
        float length = screenSize[0];
        if (useShortSide) {
            length = Math.min(screenSize[0], screenSize[1]);
        } else {
            // In landscape with the navigation bar reported at position 2, the bar's width is
            // taken off the length.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                int position = DeviceInfo.getNavigationBarPosition(context);
                if (position == 2) {
                    int navigationBarWidth = DeviceInfo.getNavigationBarWidth(context);
                    length -= navigationBarWidth;
                }
            }
        }
        float buttonMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float buttonWidth = DisplayUtil.dpToPx(context, 48);
        float leftMargin = DisplayUtil.dpToPx(context, 9.5f);
        float rightMargin = DisplayUtil.dpToPx(context, 16f);

        // The landscape layout also reserves the action button margin plus the 48 dp button, using
        // the orientation captured in doCreateView.
        if (isLandscape) {
            length = length - buttonMargin - buttonWidth;
        }
        // Both margins are removed twice, as in screenCellWidth.
        length -= (leftMargin + rightMargin) * 2f;
        return length;
    }

    private int iconForWeather(MomentWeather weather) {
        // The icon id is the WidgetIcons offset for the shape set plus the picker's day-time index
        // for this weather.
        int iconId = WidgetIcons.getIconOffset("shape") + iconPicker.pickForDayTime(weather, false);
        // the color variant of icon 15 is replaced by the plain large one
        if (iconId == R.drawable.weather_icons_color_large_15) iconId = R.drawable.weather_icons_large_15;
        return iconId;
    }

    private static WeatherInterval heaviestInterval(List<WeatherInterval> intervals) {
        // Keeps the first interval with the strictly highest precipitation priority, so ties go to
        // the earlier one; an empty list gives null.
        WeatherInterval heaviest = intervals.isEmpty() ? null : intervals.get(0);
        if (intervals.size() == 0) return heaviest;
        for (int i = 0; i < intervals.size(); i++) {
            WeatherInterval interval = intervals.get(i);
            int p1 = Cwf.getPrecipPriority(interval.getWeather().sky.precipitation.mode);
            int p2 = Cwf.getPrecipPriority(heaviest.getWeather().sky.precipitation.mode);
            if (p1 > p2) heaviest = interval;
        }
        return heaviest;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        RadarLog.debug(TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        if (isDestroyed) return;
        // A user move shows the moment at that index right away and resets the play button to
        // state 0.
        if (fromUser) {
            userSeeking = false;
            List<TimeMoment> moments = tileController.getMoments();
            TimeMoment currentMoment = moments.get(progress);
            tileController.showMoment(currentMoment);
            playButton.setActionState(0);

        }
        if (tileController == null) return;
        // The badge follows the seek bar during playback and user seeking; other changes, such as
        // setProgress from updateSeekBar, leave it alone.
        boolean show = tileController.isPlaying() || fromUser;
        if (show) showTimeBadge(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        RadarLog.debug(TAG, "onStartTackingTouch");
        // Controller idle processing pauses while the seek bar is dragged and resumes on release,
        // as with map touches.
        tileController.suspendIdle();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        RadarLog.debug(TAG, "onStopTrackingTouch");
        hideTimeBadge();
        tileController.resumeIdle();
    }

    private void hideTimeBadge() {
        // Hidden through ViewUtil only when currently visible.
        if (timeBadge.getVisibility() == View.VISIBLE) ViewUtil.hide(timeBadge);
    }

    private void showTimeBadge(int progress) {
        List<TimeMoment> moments = tileController.getMoments();
        TimeMoment moment = moments.get(progress);
        String text = TimeLineSeekBar.formatTime(TimeUtils.toLocalTime(moment.getTimestamp(), location.getInfo().getTimeZone()));

        // Any layer other than the NWS radar labels the now moment LIVE instead of its clock time.
        boolean replaceWithLive = tileController.getLayer() != ForecaType.NWS_RADAR && moment.isNow;
        if (replaceWithLive) text = Platform.translate("LIVE");
        timeBadge.setText(text);
        timeBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Hook run by a scene's exit action with the mode being left; its body is empty.
     */
    private void onModeNone(int which) {
    }

    private void onSceneEnd() {
    }

    /**
     * Scene modes: setMode compares against these, and layoutForMode maps them to scene layouts.
     */
    private final static int MODE_NONE = 0;
    private final static int MODE_MAIN = 1;
    private final static int MODE_LOADING = 3;
    private final static int MODE_DEMO = 4;

    {
        // Instance initializers run in source order, so this sets initialMode to 0 before
        // pendingMode below copies it; the later declaration of initialMode has no initializer and
        // does not reset it.
        initialMode = MODE_NONE;
    }

    private int initialMode;
    private int pendingMode = initialMode;

    private final int maxCells = 10;
    private int maxZoom = 9;
    private int minZoom = 1;
}
