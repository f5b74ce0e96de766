/*
 * Shows an animated radar layer on a Google Map as a stack of tile overlays, one per time moment,
 * and plays them in a loop. showOverlays loads or reuses the layer's capabilities. setupMoments
 * then picks the current moment, setupOverlays adds one hidden overlay per picked moment, and
 * onReady starts the first tile requests. Tile callbacks arrive in applyTile, which marks a tile
 * pending on its moment's wrapper, and in onTileDataLoaded, which clears it, redraws the overlay
 * and starts the next load. Shared state is the timestamp-sorted moments list, the overlays map
 * keyed by momentKey, and currentMoment, which most paths require to be present in moments. A
 * 2-second idle check asks for high-quality tiles; playback steps every 350 ms; destroy ends it
 * all, and the tile callbacks check destroyed.
 */
package yo.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.app.R;

import yo.radar.foreca.model.Capabilities;
import yo.radar.foreca.model.ForecastEntry;
import yo.radar.tile.debug.DebugTileProvider;
import yo.radar.tile.geo.RegionGroup;
import yo.radar.tile.geo.TileBounds;
import yo.radar.tile.geo.TileCoord;
import yo.radar.tile.geo.TileMath;
import yo.radar.tile.repository.TileCache;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileDownloader;
import yo.radar.tile.repository.TileListener;
import yo.radar.tile.repository.TileLoader;
import yo.radar.tile.repository.TileRepository;
import yo.radar.tile.request.TileCapabilitiesRequest;
import yo.radar.tile.request.TileRequestFactory;
import yo.radar.tile.request.TileResponseCache;
import yo.radar.tile.view.OverlayView;
import yo.radar.log.LogConfig;
import yo.radar.util.RadarIcon;
import yo.radar.log.RadarLog;

/**
 * Becomes the map's camera listener only after setupOverlays succeeds; destroy unregisters it.
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener {
    private static final String tag = LogConfig.TAG_PREFIX + "::TileOverlayController";

    public static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    private GoogleMap map;

    private TileOverlayListener listener;

    /**
     * One wrapper per moment, keyed by momentKey (the moment's toString), so two moments with
     * equal text would share an entry. It is a concurrent map, and removeOverlays deletes entries
     * through its iterator.
     */
    private Map<String, TileOverlayWrapper> overlays;

    /**
     * Available time moments, sorted by timestamp.
     */
    private List<TimeMoment> moments;

    /**
     * The moment for the current time
     */
    private TimeMoment latestMoment;

    private final TileMapView view;

    private DebugTileProvider debugTileProvider;

    private TileOverlay debugOverlay;

    /**
     * Wall-clock time of the last camera move, moment switch, pause or tile arrival; the idle
     * check waits until 2000 ms have passed since then.
     */
    private long lastActivityTime;

    private final MomentSwitcher switchTask;

    private boolean playing;

    private TimeMoment currentMoment;

    /**
     * Tile zoom level, not the camera's float zoom; visible tile coordinates are computed at this
     * level, and tiles loaded for any other level do not trigger a redraw.
     */
    private int zoom;

    private WeakReference<Activity> activityRef;

    private final TileRepository tileManager;

    private Handler handler;

    private final TileCache tileStore;

    private final TileDownloader tileLoader;

    private final RegionGroup.Region region;

    private final int variant;

    /**
     * Makes applyTile dispatch overlayChanged only for the first tile of a loading round;
     * onTileDataLoaded clears it once no tiles are pending.
     */
    private boolean loadStarted;

    /**
     * Lazily rendered refresh icon bytes, shared by the repository's empty-tile image and every
     * RadarTileProvider.
     */
    private byte[] refreshIcon;

    private boolean destroyed;

    /**
     * True while requestTimeMomentTiles is still handing tiles to the repository, so
     * onTileDataLoaded does not report loading finished too early; stopPlayback also clears it.
     */
    private boolean requestingTiles;

    @Deprecated
    private boolean highResRequested;

    private Timer idleTimer;

    /**
     * Set by suspendIdle; while true, timer ticks skip the idle work but the timer keeps running.
     */
    private boolean idleSuspended;

    /**
     * Runs on every idle-timer tick; the actual idle work is posted to handler, so it runs on the
     * handler's thread.
     */
    private EventListener<Event> idleListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            Utils.assertNotNull(idleTimer, "Timer null");
            // Covers a tick arriving after cancelIdleTimer has already cleared the field.
            if (idleTimer == null) return;
            long delta = System.currentTimeMillis() - lastActivityTime;

            // Fewer than 2000 ms since the last activity: not idle yet, so the timer keeps
            // ticking.
            if (delta < 2000) return;
            if (idleSuspended) return;
            // While any overlay has pending tiles the timer is stopped; onTileDataLoaded restarts
            // it through ensureIdleTimer once loading ends outside playback.
            if (isAnyLoading()) {
                cancelIdleTimer();
                return;
            }
            handler.post(() -> {
                runIdleCheck();
            });
        }

        private void runIdleCheck() {
            performWhenIdle();
        }
    };

    /**
     * Notifies that we are ready to show the overlay
     */
    public Signal<Object> capabilitiesLoaded = new Signal<>();

    /**
     * Overlay view change
     */
    public Signal<Event> overlayChanged = new Signal<>();

    public Signal<Event> loadingFinished = new Signal<>();
    public Signal<Event> loadError = new Signal<>();
    public Signal<Event> playStarted = new Signal<>();
    public Signal<Event> playStopped = new Signal<>();

    /**
     * Loaded tile data by tile key
     */
    private Map<String, TileData> loadedTiles = new HashMap<>();

    /**
     * Setup order matters: the activity must be set before the icon bytes are rendered, and
     * handler must be assigned before any tile callback fires, because the callbacks read the
     * field at that time.
     */
    public TileOverlayController(Activity activity, GoogleMap map, TileOverlayListener listener, RegionGroup.Region region, int variant) {
        LogConfig.init(activity.getApplicationContext());
        setListener(listener);
        setActivity(activity);
        setMap(map);
        this.region = region;
        this.variant = variant;

        // Static counter shared by all instances; getActiveRequests reports it, and it starts from
        // zero for each new controller.
        TileCapabilitiesRequest.activeCount.set(0);

        moments = new ArrayList<TimeMoment>();
        overlays = new ConcurrentHashMap<>();

        // Initial tile zoom comes from the current camera; onCameraChange and zoomIn/zoomOut keep
        // it updated afterwards.
        zoom = TileMath.toTileZoom(map.getCameraPosition().zoom);

        tileManager = new TileRepository();
        // Tiles with no data are drawn with the refresh icon; tiles still loading are drawn with
        // the plain radar icon.
        tileManager.setEmptyBytes(getRefreshIcon());
        tileManager.setLoadingBytes(getIcon());

        tileStore = TileCache.getInstance();
        // The cache is a process-wide singleton; cancelClear stops a clear that an earlier
        // controller's destroy may have scheduled.
        tileStore.cancelClear();
        tileManager.setCache(tileStore);

        // A single response cache is shared by the downloader and the request factory, so both
        // read and write the same cached responses.
        TileDownloader loader = new TileDownloader();
        TileResponseCache cache = new TileResponseCache();
        cache.setEnabled(true);
        loader.setCache(cache);
        TileRequestFactory requestFactory = new TileRequestFactory();
        requestFactory.setHandler(new Handler());
        requestFactory.setResponseCache(cache);
        loader.setLayerType(getLayer());
        loader.setProvider(requestFactory);
        tileLoader = loader;

        tileManager.setDownloader(tileLoader);
        tileManager.setLoader(new TileLoader());
        // Repository-wide listener. Both callbacks are posted to handler instead of running where
        // the repository calls them, so applyTile and onTileDataLoaded run on the handler's
        // thread.
        tileManager.setTileListener(new TileListener() {
            @Override
            public void onTileRequested(Tile2 tile) {
                handler.post(()->{
                    applyTileLater(tile);
                });
            }

            @Override
            public void onTileLoaded(TileData tileData) {
                handler.post(()->{
                    applyTileDataLater(tileData);
                });
            }

            private void applyTileLater(Tile2 tile) {
                applyTile(tile);
            }

            private void applyTileDataLater(TileData tileData) {
                onTileDataLoaded(tileData);
            }
        });

        handler = new Handler();

        // Rotation is turned off, presumably so that the visible region stays axis-aligned for
        // tile coordinate math.
        map.getUiSettings().setRotateGesturesEnabled(false);

        // Resolves a map point to its tile at the current zoom for a given moment. It returns null
        // when the point has no tile coordinate or the repository has no data for that tile;
        // otherwise it returns the tile with its load status.
        view = new TileMapView(map, (latLng, moment, visibleRegion) -> {
            TileCoord tileCoord = TileMath.tileCoord(latLng, visibleRegion, zoom);
            if (tileCoord == null)
            {
                return null;
            }
            Tile tile = new Tile(tileCoord, moment, getLayer());
            TileData tileData = tileManager.peekTile(tile);
            if (tileData != null) {
                TileParams tileParams = new TileParams(tile, tileData.status);
                return tileParams;
            }
            return null;
        });
        // Each tile change reported by the view goes through reloadTile, which evicts in-progress
        // tiles and resets that moment's overlay.
        view.setChangeListener(params -> onTileChanged(params));
        // init default tile storage parameters
        tileStore.setKeepTime(TileDefaults.KEEP_TIME);
        // Init time doubles as the timestamp of the placeholder moment below, which stays current
        // until setupMoments replaces it with the capabilities' current time.
        tileStore.setInitTime(System.currentTimeMillis());

        // init latest moment
        TimeMoment moment = new TimeMoment(tileStore.getInitTime());
        // The placeholder moment is put into moments so that currentMoment is found in the list
        // before capabilities arrive; showOverlays clears the list again.
        moment.type = getLayer();
        moments.add(moment);
        setCurrentMoment(moment);
        latestMoment = moment;

        switchTask = new MomentSwitcher();
        RadarLog.debug(tag, "init: %s", getLayer());
        RegionGroup.setRegion(this.region);
    }

    private void onTileChanged(TileParams tileParams) {
        reloadTile(tileParams);
    }

    /**
     * Posted from the repository listener or called directly by per-request listeners; it only
     * records the tile as pending on its moment's overlay wrapper.
     */
    private void applyTile(Tile2 tile) {
        Utils.flushWorkerQueue();
        if (!loadStarted) {
            overlayChanged.dispatch(null);
            loadStarted = true;
        }
        // obtain proper overlay
        TileOverlayWrapper overlayWrapper = overlays.get(momentKey(tile.getMoment()));
        // The wrapper is looked up by the tile's own moment, not the current one, so tiles
        // requested for moments ahead of playback are tracked on their own overlays.
        Utils.assertNotNull(overlayWrapper, String.format("Overlay null for %s", tile));
        if (overlayWrapper == null) return;
        overlayWrapper.addTile(tile);
    }

    /**
     * True if any moment's wrapper still holds tiles; they are added on request and removed in
     * onTileDataLoaded. With no overlays it returns false.
     */
    private boolean isAnyLoading() {
        for (String key : overlays.keySet()) {
            if (overlays.get(key).hasTiles()) return true;
        }
        return false;
    }

    /**
     * Keeps the field and the view in step; the view uses the moment to answer tile lookups.
     */
    private void setCurrentMoment(TimeMoment moment) {
        Utils.assertNotNull(moment, "Current moment can't be null");
        currentMoment = moment;
        view.setMoment(currentMoment);
    }

    public OverlayView getView() {
        return view;
    }

    /**
     * Rendered once and cached; getIcon, by contrast, renders new bytes on each call.
     */
    private byte[] getRefreshIcon() {
        if (refreshIcon != null) return refreshIcon;
        refreshIcon = renderIcon(true);
        return refreshIcon;
    }

    private byte[] getIcon() {
        return renderIcon(false);
    }

    /**
     * Draws the radar icon into a square ARGB bitmap of LogConfig.iconSize and returns it as PNG
     * bytes. When the activity has been collected it returns an empty array.
     */
    private byte[] renderIcon(boolean isRefresh) {
        Activity activity = activityRef.get();
        if (activity == null) return new byte[]{};

        RadarIcon rimIcon = new RadarIcon(32);
        Bitmap bitmap = Bitmap.createBitmap(LogConfig.iconSize, LogConfig.iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rimIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        rimIcon.draw(canvas);
        if (isRefresh) {

            Drawable refreshIcon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
            // Translucent white tint, alpha 0x70, so the refresh arrows lighten the radar icon
            // drawn under them.
            int overColor = 0x70ffffff;
            DrawableCompat.setTint(refreshIcon, overColor);

            if (refreshIcon != null) {

                // The refresh glyph is inset by iconPadding on every side of the bitmap.
                refreshIcon.setBounds(LogConfig.iconPadding, LogConfig.iconPadding, canvas.getWidth() - LogConfig.iconPadding, canvas.getHeight() - LogConfig.iconPadding);
                refreshIcon.draw(canvas);
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 70 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
        return stream.toByteArray();
    }

    public void setListener(TileOverlayListener listener) {
        this.listener = listener;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Held weakly so the controller does not keep a finished activity alive; readers must handle
     * get() returning null.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Shows the requested time moment overlay and hides the current one.
     */
    public void showMoment(TimeMoment newMoment) {
        RadarLog.debug(tag, "showOverlayForTimeMoment: moment=%s, currentMoment=%s", newMoment, currentMoment);
        // Playback stops even if the requested moment is already shown, so a tap on the current
        // moment still pauses.
        stopPlayback();

        // Don't try to show already visible moment
        if (newMoment.equals(currentMoment)) return;

        // Hide current overlay
        hideOverlay(currentMoment);

        // Switch to new overlay
        setCurrentMoment(newMoment);

        // Show it
        showOverlay(newMoment);

        // A manual switch counts as activity and delays the idle high-quality request by 2 s.
        lastActivityTime = System.currentTimeMillis();
        ensureIdleTimer();
    }

    /**
     * Shows the overlay of the given moment.
     */
    private void showOverlay(TimeMoment moment) {
        // Before showing, a wrapper whose cacheEmpty flag is false gets it set to true if every
        // visible tile is already available; isReady and findNextMomentToLoad require that flag.
        RadarLog.debug(tag, "showOverlay: moment=%s", moment);
        TileOverlayWrapper overlay = overlays.get(momentKey(moment));
        if (overlay == null) {
            RadarLog.debug(tag, "showOverlay: overlay NOT found!!!");
            return;
        }
        if (!overlay.getCacheEmpty() && isFullyLoaded(moment))
        {
            overlay.setCacheEmpty(true);
        }
        overlay.show();
    }

    /**
     * Checks every visible tile at the current zoom for this moment and stops at the first one
     * missing. Example: with 6 visible tiles and the 4th not available, it returns false after 4
     * checks. With no visible tiles it returns true.
     */
    private boolean isFullyLoaded(TimeMoment moment) {

        // check if tiles are loaded in cache
        List<TileCoord> tileCoords = getVisibleTiles();
        boolean isAvailable = true;
        for (int i = 0; i < tileCoords.size(); i++)
        {
            Tile tile = new Tile(tileCoords.get(i), moment, getLayer());
            isAvailable = tileManager.isTileAvailable(tile);
            if (!isAvailable) break;
        }
        return isAvailable;
    }

    public void showOverlays()
    {
        RadarLog.debug(tag, "showOverlays");
        Utils.flushWorkerQueue();
        // First call: capabilities are not loaded yet, so overlayChanged is signalled and the
        // overlays are built asynchronously in onCapabilitiesLoaded.
        if (getLayer().hasCapabilities() && tileManager.getCapabilities() == null)
        {
            overlayChanged.dispatch(null);
            tileManager.loadCapabilities(capabilities -> {
                onCapabilitiesLoaded(capabilities);
            });
        }
        else if (getLayer().hasCapabilities())
        {
            // Later calls reuse the loaded capabilities but rebuild everything: old overlays come
            // off the map and the moment list is rebuilt from scratch.
            Capabilities caps = tileManager.getCapabilities();
            // remove overlays of the previous setup from the map
            removeOverlays();
            // update all moments
            moments.clear();
            if (!setupMoments(caps))
            {
                loadError.dispatch(null);
                return;
            }
            if (setupOverlays(caps))
            {
                onReady();
            }
        }
        else
        {
            // Layers without capabilities are not supported; this path only reports an error.
            onUnsupported();
        }
    }

    /**
     * Signals loadingFinished first, ending the wait that began with the overlayChanged dispatch
     * in showOverlays, and then builds moments and overlays as the synchronous path does.
     */
    private void onCapabilitiesLoaded(Capabilities caps) {
        loadingFinished.dispatch(null);

        // update all moments
        moments.clear();
        if (!setupMoments(caps))
        {
            loadError.dispatch(null);
            return;
        }
        boolean ok = setupOverlays(caps);
        RadarLog.debug(tag, "onCapabilitiesLoaded: ok=%b", ok);
        if (ok)
        {
            onReady();
        }

    }

    /**
     * Order: the idle timer starts, tile requests for the current and later moments go out, and
     * only then are listeners told the overlay is ready.
     */
    private void onReady() {
        ensureIdleTimer();
        loadInitialTiles();
        capabilitiesLoaded.fire();
    }

    /**
     * Validates the capabilities for this layer and makes the timeline's current entry the current
     * and latest moment. It does not add that moment to moments; setupOverlays adds the picked
     * moments, and later lookups assume one of them equals this one.
     */
    private boolean setupMoments(Capabilities caps)
    {
        if (caps == null) {
            RadarLog.warn(tag, "onCapabilitiesLoaded: caps null");
            loadError.dispatch(null);
            return false;
        }
        ForecaType layer = getLayer();
        ForecastEntry imageData = caps.getForecast(layer.getLayerId());
        if (imageData == null)
        {
            RadarLog.warn(tag, "onCapabilitiesLoaded: no image data for layer %d", layer.getLayerId());
            loadError.dispatch(null);
            return false;
        }
        if (imageData.timeline.getCurrentTime() == null)
        {
            RadarLog.warn(tag, "onCapabilitiesLoaded: current time null");
            loadError.dispatch(null);
            return false;
        }
        // currentIndex picks the timeline label that counts as now; a date that cannot be
        // resolved, or an index past the last label, fails setup without dispatching loadError.
        int currentPos = imageData.timeline.currentIndex;
        Date date = imageData.timeline.getDate(currentPos);
        Utils.assertNotNull(date, "date null for " + imageData.timeline.labels.get(currentPos));
        if (date == null)
        {
            RadarLog.warn(tag, "onCapabilitiesLoaded: imageData date null for current time position");
            return false;
        }
        if (currentPos > imageData.timeline.labels.size() - 1)
        {
            RadarLog.warn(tag, "onCapabilitiesLoaded: imageData date null for future positions");
            return false;
        }

        // Marked isNow and kept as latestMoment, the moment that removeOverlayData falls back to.
        TimeMoment moment = new TimeMoment(date.getTime());
        moment.type = layer;
        moment.isNow = true;
        latestMoment = moment;
        setCurrentMoment(latestMoment);
        return true;
    }

    /**
     * Applies the layer's zoom range to the map, then adds one hidden overlay per moment chosen by
     * TimeMomentPicker and shows the current one. Returns false on invalid capabilities, when an
     * overlay cannot be added, or when no moments were picked.
     */
    private boolean setupOverlays(Capabilities caps) {
        if (caps == null) {
            RadarLog.warn(tag, "onCapabilitiesLoaded: caps null");
            loadError.dispatch(null);
            return false;
        }
        ForecaType layer = getLayer();
        ForecastEntry imageData = caps.getForecast(layer.getLayerId());
        if (imageData == null)
        {
            RadarLog.warn(tag, "onCapabilitiesLoaded: no image data");
            loadError.dispatch(null);
            return false;
        }
        if (imageData.timeline.getCurrentTime() == null)
        {
            RadarLog.warn(tag, "onCapabilitiesLoaded: current time null");
            loadError.dispatch(null);
            return false;
        }

        int maxZoom = imageData.zoomRange.maxZoom;
        int minZoom = imageData.zoomRange.minZoom;
        RadarLog.debug(tag, "onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d", maxZoom, minZoom);

        // The map's zoom range follows the layer's zoom range, e.g. minZoom 3 and maxZoom 7 limit
        // zoomIn/zoomOut and pinch zoom to 3..7.
        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        boolean added = true;
        List<TimeMoment> timeMoments = TimeMomentPicker.pickMomentsFromCapabilities(layer, caps);
        for (TimeMoment timeMoment : timeMoments)
        {
            // Passing false creates each overlay invisible, because the flag goes straight to
            // TileOverlayOptions.visible; only showOverlay makes one visible.
            added = addOverlay(timeMoment, false);
            if (added == false) break;
        }
        if (added == false)
        {
            // Adding stops at the first overlay the map refuses, and the whole setup counts as
            // failed.
            loadError.fire();
            return false;
        }
        String report = StringUtil.concat("timeMoments=", Integer.toString(moments.size()), "times=", Integer.toString(imageData.timeline.labels.size()), "current=", Integer.toString(imageData.timeline.currentIndex));
        RadarLog.info(tag, "onCapabilitiesLoaded: %s", report);
        // The current moment's overlay is shown only after all overlays exist, and camera events
        // are handled only from here on.
        showOverlay(currentMoment);
        map.setOnCameraChangeListener(this);

        addDebugOverlay();
        return timeMoments.isEmpty() == false;
    }

    /**
     * Creates the map overlay for one moment, backed by a RadarTileProvider bound to that moment,
     * and inserts the moment into moments. The moment is added and sorted before the overlay
     * exists, so it stays in the list even if the map returns null.
     */
    private boolean addOverlay(TimeMoment moment, boolean hidden) {
        RadarLog.debug(tag, "addOverlay: time=%s, visible=%b, myZoom=%d", moment.getHourText(), hidden, zoom);

        // always hide overlay by default
        TileOverlayOptions options = new TileOverlayOptions();

        // setup tile provider for time moment

        RadarTileProvider provider = new RadarTileProvider(tileManager, moment, moment.type);

        // Provider gets the cached refresh icon bytes; refreshIcon was already rendered in the
        // constructor through getRefreshIcon.
        provider.setCachedBytes(refreshIcon);
        if (Logger.debugLogging)
        {
            provider.setHandler(handler);
        }

        // put it to moment list
        moments.add(moment);

        // sort moments again
        Collections.sort(moments, (m1, m2) -> {
            // Compares by the sign of the difference rather than casting the long difference to
            // int, which could overflow and flip the order.
            long delta = m1.getTimestamp() - m2.getTimestamp();
            if (delta < 0) return -1;
            if (delta > 0) return 1;
            return 0;
        });

        options.tileProvider(provider);
        // Transparent layers draw at 40% transparency; all others are fully opaque.
        options.transparency(getLayer().isOverlayTransparent() ? .4f : 0);
        options.visible(hidden);
        TileOverlay overlay = map.addTileOverlay(options);
        if (overlay == null) return false;

        TileOverlayWrapper overlayWrapper = new TileOverlayWrapper(overlay);
        // A moment whose visible tiles are all available starts with cacheEmpty true and counts as
        // ready for playback at once.
        overlayWrapper.setCacheEmpty(isFullyLoaded(moment));
        overlays.put(momentKey(moment), overlayWrapper);

        return true;
    }

    private void onUnsupported() {
        // Records a non-fatal exception for crash reporting and fires loadError so the UI can
        // react.
        Logger.recordException(new IllegalStateException("Not supported!"));
        loadError.fire();
    }

    private void addDebugOverlay() {
        // The debug overlay exists only with debug logging on, is created once, and starts hidden;
        // toggleDebugOverlay switches it.
        if (!Logger.debugLogging) return;
        if (debugTileProvider == null) {
            debugTileProvider = new DebugTileProvider();
            TileOverlayOptions options = new TileOverlayOptions();
            options.tileProvider(debugTileProvider);
            options.visible(false);
            debugOverlay = map.addTileOverlay(options);
        }
    }

    /**
     * Evicts tiles that are still in progress and resets the overlay of the params' moment.
     */
    private void reloadTile(TileParams params) {
        // Runs for every tile change the view reports, so it can evict many tiles per call.
        RadarLog.debug(tag, "reloadTile: tileParams=%s", params);

        // notify outsiders that the overlay changed
        if (listener != null) {
            // Posted rather than dispatched inline, and only when a listener is set.
            handler.post(() -> notifyOverlayChanged());
        }
        // evict tiles that are still in progress
        for (String key : loadedTiles.keySet())
        {
            TileData data = loadedTiles.get(key);
            // Only entries with status 1 or 3 are evicted from the repository; all other statuses
            // are kept. Entries stay in loadedTiles, so the same tile can be evicted again on
            // later calls.
            if (data.status != 3 && data.status != 1) continue;
            tileManager.evictTile(data.tile);
        }

        // reset tile on current overlay
        resetTileOverlay(params.getMoment());
    }

    private void notifyOverlayChanged() {
        overlayChanged.dispatch(null);
    }

    private void hideOverlay(TimeMoment moment) {
        RadarLog.debug(tag, "hideOverlay: moment=%s", moment);
        TileOverlayWrapper overlay = overlays.get(momentKey(moment));
        if (overlay == null) {
            RadarLog.debug(tag, "hideOverlay: overlay NOT found!!!");
            return;
        }
        overlay.setVisible(false);
    }

    public void zoomIn() {
        // Rounds the map's float maximum before clamping. Example: zoom 7 with a max of 7.6 gives
        // min(8, 8) = 8; at zoom 8 it stays 8.
        int nextZoom = Math.min(zoom + 1, Math.round(map.getMaxZoomLevel()));
        RadarLog.debug(tag, "zoomIn: zoom to %d", nextZoom);
        // zoom is updated before the camera moves, so the onCameraChange that follows compares
        // against the new value.
        this.zoom = nextZoom;
        CameraPosition position = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, nextZoom));
    }

    public void zoomOut() {
        int nextZoom = Math.max(zoom - 1, Math.round(map.getMinZoomLevel()));
        RadarLog.debug(tag, "zoomOut: zoom to %d", nextZoom);
        this.zoom = nextZoom;
        CameraPosition position = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, nextZoom));
    }

    /**
     * Converts the camera zoom to a tile zoom. A change of tile zoom stops playback and re-reports
     * the current moment to the listener; a pan during playback marks every overlay not ready
     * instead.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        int newZoom = TileMath.toTileZoom(position.zoom);
        boolean zoomChanged = newZoom != zoom;
        RadarLog.debug(tag, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", zoom, newZoom, position.zoom, zoomChanged);

        if (zoomChanged) {
            Logger.logToCrashlytics(String.format("zoomChanged: %d", newZoom));
            zoom = newZoom;
            stopPlayback();
            if (listener != null) {
                // Throws when currentMoment is not in moments, since the listener needs a valid
                // position within the list.
                int index = moments.indexOf(currentMoment);
                if (index == -1)
                {
                    String report = StringUtil.concat("Current moment index -1", "", "currentMoment=", String.valueOf(currentMoment), "momentCount=", Integer.toString(moments.size()));
                    throw new RuntimeException(report);
                }
                listener.onMomentChanged(currentMoment, moments.size(), index);
            }
        }
        else if (playing)
        {
            // Clearing cacheEmpty on all wrappers makes isReady and findNextMomentToLoad treat
            // every moment as needing reload for the new view.
            hideAllOverlays();
        }

        // Every camera change counts as activity and restarts the 2 s idle countdown.
        lastActivityTime = System.currentTimeMillis();
        ensureIdleTimer();
    }
    /**
     * Despite the name, overlays stay visible; only their cacheEmpty flags are reset to false.
     */
    private void hideAllOverlays()
    {
        CollectionUtil.forEach(overlays.keySet(), new CollectionUtil.ItemRunnable<String>() {
            @Override
            public void run() {
                TileOverlayWrapper overlayWrapper = overlays.get(getItem());
                overlayWrapper.setCacheEmpty(false);

            }
        });
    }

    /**
     * Removes each overlay from the map and then from the map of wrappers, then empties moments,
     * leaving both collections empty.
     */
    private void removeOverlays() {
        RadarLog.debug(tag, "removeOverlays");
        for (Iterator<Map.Entry<String, TileOverlayWrapper>> iter = overlays.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, TileOverlayWrapper> entry = iter.next();
            TileOverlayWrapper overlayWrapper = entry.getValue();
            overlayWrapper.remove();
            iter.remove();
        }
        moments.clear();
    }

    /**
     * Removes overlays from memory.
     */
    private void removeOverlayData() {
        // Unlike removeOverlays, this drops the wrappers without calling remove on the map
        // overlays; destroy clears the map itself afterwards.
        RadarLog.debug(tag, "removeOverlayData");
        // hide current moment
        hideOverlay(currentMoment);

        // fall back to the latest moment
        setCurrentMoment(latestMoment);

        overlays.clear();
        moments.clear();
    }

    private void scheduleSwitch() {
        // Each playback step is scheduled 350 ms after the previous one; stopPlayback cancels the
        // pending step with removeCallbacks.
        handler.postDelayed(switchTask, 350);
    }

    /**
     * One playback step: moves to the next ready moment (or stays put if none is ready), swaps
     * visibility, reports the new index and schedules the next step. It stops rescheduling once
     * playing is false.
     */
    private class MomentSwitcher implements Runnable {

        @Override
        public void run() {
            if (!playing) {
                RadarLog.debug(tag, "scheduleTimeMomentSwitch: run: playback stopped");
                return;
            }

            int currentIndex = moments.indexOf(currentMoment);
            int newIndex = findNextMoment();
            RadarLog.debug(tag, "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, newIndex);
            hideOverlay(currentMoment);
            setCurrentMoment(moments.get(newIndex));
            showOverlay(currentMoment);
            if (listener != null) {
                listener.onMomentChanged(currentMoment, moments.size(), newIndex);
            }
            scheduleSwitch();
        }
    }

    /**
     * Cyclic search of next ready moment
     */
    private int findNextMoment() {
        // Starts just after the current index, wrapping to 0, and returns the first ready moment.
        // If none is ready it returns the current index. Example: 4 moments, current 3, none
        // ready: checks 0, 1, 2 and 3, then returns 3. This relies on currentMoment being in
        // moments.
        int index = moments.indexOf(currentMoment);
        int nextIndex = index + 1;
        if (nextIndex > moments.size() - 1) {
            nextIndex = 0;
        }

        while (true) {
            TimeMoment candidate = moments.get(nextIndex);
            if (isReady(candidate)) return nextIndex;
            if (nextIndex == index) return index;
            nextIndex = nextIndex >= moments.size() - 1 ? 0 : nextIndex + 1;
        }
    }

    private boolean isReady(TimeMoment moment) {
        // Ready means the cacheEmpty flag is set and every visible tile is available; both must
        // hold.
        TileOverlayWrapper overlayWrapper = overlays.get(momentKey(moment));
        return overlayWrapper.getCacheEmpty() && isFullyLoaded(moment);
    }

    /**
     * Teardown order: the idle timer and play signals are cleared first, so the stopPlayback below
     * notifies no listeners; then the repository and downloader are disposed, overlays are dropped
     * and the shared cache is pruned.
     */
    public void destroy() {
        cancelIdleTimer();
        playStarted.removeAll();
        playStopped.removeAll();

        stopPlayback();

        tileManager.dispose();
        tileLoader.dispose();
        // remove everything from view
        removeOverlayData();

        removeOverlays();

        // The tile cache is a singleton shared with later controllers. Only entries with status 2
        // survive; every other status is removed.
        tileStore.removeMatching(tileData -> isLoadable(tileData));

        // Remaining entries are left to expire by the keep time set in the constructor.
        tileStore.clearWhenExpired();

        map.setOnCameraChangeListener(null);
        map.clear();
        loadError.removeAll();
        capabilitiesLoaded.removeAll();
        overlayChanged.removeAll();
        loadingFinished.removeAll();

        loadedTiles.clear();

        if (debugTileProvider != null)
        {
            debugTileProvider.dispose();
        }
        // Checked by tile callbacks and performWhenIdle, so work already posted does nothing after
        // teardown.
        destroyed = true;
    }

    private static boolean isLoadable(TileData data)
    {
        return data.status != 2;
    }

    /**
     * Treats a region whose four corners all equal (0,0) as unavailable and returns null instead;
     * getVisibleTiles passes that null on to TileMath.tileBounds.
     */
    private VisibleRegion getVisibleRegion2() {
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLng maxLatLng = new LatLng(0.0, 0.0);
        boolean isMax = visibleRegion.farLeft.equals(maxLatLng) && visibleRegion.nearLeft.equals(maxLatLng) && visibleRegion.nearRight.equals(maxLatLng) && visibleRegion.farRight.equals(maxLatLng);

        visibleRegion = isMax ? null : visibleRegion;
        return visibleRegion;
    }

    public void play()
    {
        RadarLog.info(tag, "onPlayClick");
        Utils.assertFalse(playing, "Already playing");
        if (playing) return;
        String event = "play";
        logEvent(event);

        playing = true;
        cancelIdleTimer();
        playStarted.fire();
        if (listener != null) listener.onPlay();
        // Null means every moment is already ready, so playback starts without loading anything.
        TimeMoment moment = findNextMomentToLoad();
        if (moment != null)
        {
            requestTimeMomentTiles(moment);
        }
        notifyMomentShown(currentMoment);
    }

    private void ensureIdleTimer()
    {
        Utils.flushWorkerQueue();
        if (idleTimer != null) return;
        startIdleTimer();
    }

    private void startIdleTimer() {
        RadarLog.debug(tag, "startIdleTimer");
        Utils.flushWorkerQueue();
        Utils.assertNull(idleTimer, "Timer NOT null");

        // Ticks every 300 timer units; the tick handler itself enforces the 2000 ms quiet period.
        idleTimer = new Timer(300);
        idleTimer.tickEvent.add(idleListener);
        idleTimer.start();
    }

    /**
     * Stops the timer, unsubscribes the tick handler and clears the field, so the next
     * ensureIdleTimer creates a new one.
     */
    public void cancelIdleTimer() {
        Utils.flushWorkerQueue();
        if (idleTimer == null) return;
        RadarLog.debug(tag, "cancelIdleTimer");
        idleTimer.stop();
        idleTimer.tickEvent.remove(idleListener);
        idleTimer = null;
    }

    public void suspendIdle()
    {
        idleSuspended = true;
    }

    public void resumeIdle()
    {
        // Posts the idle work straight away, skipping the 2000 ms quiet check and the pending-tile
        // check that the tick handler performs.
        idleSuspended = false;
        handler.post(() -> {
            onIdleRun();
        });
    }

    private void onIdleRun()
    {
        performWhenIdle();
    }

    private void performWhenIdle()
    {
        RadarLog.debug(tag, "performWhenIdle");
        if (destroyed) return;
        if (Logger.debugLogging) Toast.makeText(activityRef.get(), "Idle ...", Toast.LENGTH_SHORT).show();
        // load the rest of the tiles
        String momentString = momentKey(currentMoment);
        TileOverlayWrapper overlayWrapper = overlays.get(momentString);
        // Tiles still pending on the current overlay postpone the idle work to a later tick, and
        // the timer keeps running.
        boolean tilesLoading = overlayWrapper.hasTiles();
        if (tilesLoading)
        {
            RadarLog.debug(tag, "performWhenIdle: tiles loading");
            return;
        }

        cancelIdleTimer();

        // request high-res tiles for current moment
        List<TileCoord> potentialTiles = getVisibleTiles();
        List<Tile> tilesToRequest = new ArrayList<>();
        boolean hasLoadingTiles = false;
        // loop tiles and see which ones need to be reloaded
        for (int i = 0; i < potentialTiles.size(); i++)
        {
            TileCoord coord = potentialTiles.get(i);
            Tile tile = new Tile(coord, currentMoment, getLayer());
            TileData data = tileManager.peekTile(tile);

            // A tile is requested again when it has no data, is not loaded or is not ready, unless
            // it is currently loading.
            if (data == null || !data.isLoaded() || !data.tile.isReady())
            {
                if (data != null && data.isLoading())
                {
                    hasLoadingTiles = true;
                }
                else
                {
                    tile.setHighQuality(true);
                    tilesToRequest.add(tile);
                }
            }
        }

        if (tilesToRequest.isEmpty())
        {
            // Nothing missing, so the idle round ends with the timer stopped until the next
            // activity.
            RadarLog.debug(tag, "performWhenIdle: nothing to load. hasLoadingTiles=%b", hasLoadingTiles);
            return;
        }

        requestHighResTiles(currentMoment, tilesToRequest);
    }

    private void requestHighResTiles(TimeMoment moment, List<Tile> tilesToRequest) {
        RadarLog.debug(tag, "requestHighResTiles: %d", tilesToRequest.size());
        // Pending tiles are tracked on the current moment's wrapper, and the request is skipped
        // while that wrapper still has pending tiles.
        String key = momentKey(currentMoment);
        TileOverlayWrapper wrapper = overlays.get(key);
        boolean isLoading = wrapper.hasTiles();
        if (isLoading)
        {
            RadarLog.debug(tag, "requestHighResTiles: overlay is loading. Skipping...");
            return;
        }
        highResRequested = true;
        CollectionUtil.forEach(tilesToRequest, new CollectionUtil.ItemRunnable<Tile>() {
            @Override
            public void run() {
                // Tiles are marked pending before delivery, so callbacks that run during
                // deliverCached find them on the wrapper.
                wrapper.addTile(getItem());
            }
        });

        // Per-request listener: unlike the constructor's listener, it calls applyTile and
        // onTileDataLoaded directly instead of posting to handler.
        TileListener TileListener = new TileListener() {
            @Override
            public void onTileRequested(Tile2 _tile) {
                if (destroyed) return;
                applyTile(_tile);
            }

            @Override
            public void onTileLoaded(TileData tileData) {
                if (destroyed) return;
                onTileDataLoaded(tileData);
            }
        };
        for (int i = 0; i < tilesToRequest.size(); i++)
        {
            tileManager.deliverCached(tilesToRequest.get(i), TileListener);
        }

    }

    public boolean isPlaying() {
        return playing;
    }

    private void logEvent(String event) {
        // Analytics event named after the layer, with the action under the "action" key.
        String layerEvent = getLayer().getEventName();
        Bundle params = new Bundle();
        params.putString("action", event);
        RsSystemContext.getInstance().analytics.logEvent(layerEvent, params);
    }

    private void loadInitialTiles() {
        // Requests tiles for the current moment and each later one, stopping at the first moment
        // that is already ready (cacheEmpty) or already has pending tiles. Requires currentMoment
        // to be in moments, otherwise the start index is -1.
        RadarLog.debug(tag, "loadInitialTiles");
        // find current moment and all future moments
        int currentIndex = moments.indexOf(currentMoment);
        int lastIndex = moments.size() - 1;

        for (int i = currentIndex; i <= lastIndex; i++) {
            TimeMoment moment = moments.get(i);
            TileOverlayWrapper overlayWrapper = overlays.get(momentKey(moment));
            if (overlayWrapper.getCacheEmpty()) break;
            if (overlayWrapper.hasTiles()) break;
            requestTimeMomentTiles(moment);
        }
    }

    /**
     * Asynchronously requests all visible tiles for specified time moment
     */
    private void requestTimeMomentTiles(final TimeMoment moment) {
        // Marks every visible tile of the moment as pending on its wrapper and hands each one to
        // the repository, which serves it from cache or loads it.
        Utils.flushWorkerQueue();
        RadarLog.debug(tag, "requestTimeMomentTiles: %s", moment);
        // find all visible tile coords
        List<TileCoord> tileCoords = getVisibleTiles();
        RadarLog.debug(tag, "requestTimeMomentTiles: visibleTiles=%d", tileCoords.size());
        // Raised for the whole delivery loop so that onTileDataLoaded does not end the loading
        // round while tiles are still being handed out.
        requestingTiles = true;

        RadarLog.debug(tag, "requestTimeMomentTiles: requesting tile load %s", moment);
        // for each tile coord prepare tile
        TileOverlayWrapper wrapper = overlays.get(momentKey(moment));
        Utils.assertNotNull(wrapper, "wrapper null for " + moment);
        if (wrapper == null) {
            Logger.logSevere("overlay wrapper null for " + moment);
            return;
        }

        CollectionUtil.forEach(tileCoords, new CollectionUtil.ItemRunnable<TileCoord>() {
            @Override
            public void run() {
                Tile tile = new Tile(getItem(), moment,getLayer());
                wrapper.addTile(tile);
            }
        });

        TileListener TileListener = new TileListener() {
            @Override
            public void onTileRequested(Tile2 _tile) {
                if (destroyed) return;
                applyTile(_tile);
            }

            @Override
            public void onTileLoaded(TileData tileData) {
                if (destroyed) return;
                onTileDataLoaded(tileData);
            }
        };

        for (int i = 0; i < tileCoords.size(); i++)
        {
            Tile tile = new Tile(tileCoords.get(i), moment, getLayer());
            // Tiles are flagged high quality only when the current zoom equals the repository's
            // base zoom.
            if (zoom == tileManager.getBaseZoom())
            {
                tile.setHighQuality(true);
            }
            // Cleared just before the last delivery, so a callback for the final tile can finish
            // the loading round. With no visible tiles the loop never runs and the flag stays set
            // until stopPlayback.
            if (i == tileCoords.size() - 1) requestingTiles = false;
            tileManager.deliverCached(tile, TileListener);
        }
    }

    private void onTileDataLoaded(TileData tileData) {
        // Central handler for a finished tile: it records the tile, clears it from pending,
        // redraws a shown and ready overlay, and decides whether loading continues.
        Utils.flushWorkerQueue();
        if (destroyed) return;
        lastActivityTime = System.currentTimeMillis();
        TimeMoment moment = tileData.tile.getMoment();
        TileOverlayWrapper overlayWrapper = overlays.get(momentKey(moment));
        Utils.assertNotNull(overlayWrapper, String.format("No such overlay %s", moment.toString()));
        if (overlayWrapper == null) return;

        // Keyed by the cache's tile key, so a repeated load of the same tile replaces the earlier
        // entry.
        loadedTiles.put(TileCache.tileKey(tileData.tile), tileData);

        overlayWrapper.removeTile(tileData.tile);
        // Checked after the removal, so the tile just finished no longer counts as loading.
        boolean hasLoadingTiles = isAnyLoading();

        // A tile for an old zoom level is still recorded and cleared from pending, but it neither
        // redraws nor advances the loading chain.
        if (tileData.tile.getZoom() != zoom) return;

        // show new tile
        if (overlayWrapper.getCacheEmpty() && overlayWrapper.getShown())
        {
            resetTileOverlay(moment);
        }

        // check if more loadings need to happen
        if (hasLoadingTiles || requestingTiles) return;

        if (playing) {
            // During playback the next moment that is not ready is loaded through a post, so it
            // starts after this callback returns; null means all moments are ready.
            TimeMoment momentToLoad = findNextMomentToLoad();
            if (momentToLoad == null) {
                RadarLog.debug(tag, "onTileDataLoaded: loading finished");
                loadingFinished.dispatch(null);
                loadStarted = false;
            } else {
                handler.post(()->{
                    loadMoment(momentToLoad);
                });
            }
        } else {
            RadarLog.debug(tag, "onTileDataLoaded: loading finished");
            // Outside playback the round ends here and the idle timer restarts, allowing an idle
            // high-quality request 2 s later.
            loadingFinished.dispatch(null);
            loadStarted = false;
            ensureIdleTimer();
            if (highResRequested)
            {
                highResRequested = false;
            }
        }

    }

    private void loadMoment(TimeMoment momentToLoad) {
        requestTimeMomentTiles(momentToLoad);
    }

    /**
     * Finds next time moment that has no loaded tiles.
     * Traverses all subsequent moments and goes to the start of the list once needed.
     *
     * @return next moment to load
     */
    private TimeMoment findNextMomentToLoad() {

        // Returns currentMoment while it is not ready. Otherwise it scans from the current index
        // to the end, then from the start up to just before the current index, for the first
        // moment that is not ready. Example: 5 moments, current 3, with 3 and 4 ready and 0 not
        // ready: returns moment 0. Returns null when all are ready, and throws if the current
        // overlay is missing.
        TileOverlayWrapper overlayWrapper = overlays.get(momentKey(currentMoment));
        if (overlayWrapper == null) {
            String report = StringUtil.concat("Current overlay can't be null", "", "overlayCount=", Integer.toString(overlays.size()), "currentMoment=", String.valueOf(currentMoment), "momentCount=", Integer.toString(moments.size()));
            throw new RuntimeException(report);
        }
        boolean loadingFinished;
        loadingFinished = overlayWrapper.getCacheEmpty() && isFullyLoaded(currentMoment);

        if (!loadingFinished) return currentMoment;

        int index = moments.indexOf(currentMoment);

        // if current moment is not the last, try to find something after it
        TimeMoment moment = null;
        if (index < moments.size() - 1) {
            // The sublist starts at index and so includes the current moment, which is already
            // ready and therefore never matches.
            moment = CollectionUtil.find(moments.subList(index, moments.size()), new CollectionUtil.ItemCondition<TimeMoment>() {
                @Override
                protected boolean condition() {
                    TileOverlayWrapper momentOverlay = overlays.get(momentKey(item));
                    boolean isLoading = !momentOverlay.getCacheEmpty() || !isFullyLoaded(item);
                    return isLoading;
                }
            });
        }
        // found nothing, try to pick something before current moment
        if (moment == null && index > 0) {

            moment = CollectionUtil.find(moments.subList(0, index), new CollectionUtil.ItemCondition<TimeMoment>() {
                @Override
                protected boolean condition() {
                    TileOverlayWrapper momentOverlay = overlays.get(momentKey(item));
                    return !momentOverlay.getCacheEmpty() || !isFullyLoaded(item);
                }
            });
        }
        return moment;
    }

    private List<TileCoord> getVisibleTiles() {
        // Enumerates every tile in the visible bounds at the current zoom. y runs from max.y to
        // min.y, so the max corner must hold the smaller y. Example: min (3,7) and max (5,5) give
        // x 3..5 and y 5..7, which is 9 tiles.
        TileBounds bounds = TileMath.tileBounds(getVisibleRegion2(),
                zoom);
        TileCoord maxCoord = bounds.getMax();
        TileCoord minCoord = bounds.getMin();

        // generate tile request list
        List<TileCoord> tileCoords = new ArrayList<>();
        for (int xi = minCoord.x; xi <= maxCoord.x; xi++) {
            for (int yi = maxCoord.y; yi <= minCoord.y; yi++) {
                tileCoords.add(new TileCoord(xi, yi, zoom));
            }
        }
        return tileCoords;
    }

    public void onPauseClick()
    {
        RadarLog.debug(tag, "onPauseClick");
        stopPlayback();
        ensureIdleTimer();
        lastActivityTime = System.currentTimeMillis();
    }

    public void onStopClick()
    {
        stopPlayback();
    }
    private void stopPlayback() {
        // playStopped is dispatched only on a real transition from playing. The pending playback
        // step and the requestingTiles flag are cleared in every case.
        RadarLog.info(tag, "stop");
        if (playing) {
            playStopped.dispatch(null);
        }
        playing = false;
        handler.removeCallbacks(switchTask);
        requestingTiles = false;
    }

    /**
     * Redraws a single overlay
     */
    private void resetTileOverlay(TimeMoment moment)
    {
        RadarLog.debug(tag, "resetTileOverlay: moment=%s", moment);
        TileOverlayWrapper momentOverlay = overlays.get(momentKey(moment));
        if (momentOverlay == null)
        {
            RadarLog.debug(tag, "resetTileOverlay: overlay NOT found!");
            return;
        }

        momentOverlay.reset();
    }


    private static final String momentKey(TimeMoment moment) {
        // Overlay identity depends only on the moment's toString, so moments that print the same
        // share one wrapper.
        return moment.toString();
    }

    private void notifyMomentShown(TimeMoment moment) {
        // Schedules the first playback step before reporting the current moment and its index to
        // the listener.
        scheduleSwitch();
        int index = moments.indexOf(moment);
        listener.onMomentChanged(moment, moments.size(), index);
    }

    public List<TimeMoment> getMoments() {
        // Returns the live, timestamp-sorted list, not a copy, so callers see later changes.
        return moments;
    }

    public int getTileCount() {
        return tileStore.size();
    }

    public ForecaType getLayer() {
        // Layer depends on region and, for the United States only, on variant: 0 selects NWS_RADAR
        // and any other value FORECA_NA_RADAR. Regions not listed get the 15-minute precipitation
        // forecast.
        switch (region) {
            case UNITED_STATES:
                return variant == 0 ? ForecaType.NWS_RADAR : ForecaType.FORECA_NA_RADAR;
            case AUSTRALIA:
                return ForecaType.FORECA_AUSTRALIA_RADAR;
            case JAPAN:
                return ForecaType.FORECA_JAPAN_RADAR;
            case EU:
                return ForecaType.FORECA_EU_RADAR;
            default:
                return ForecaType.FORECA_PRECIP_FORECAST_15MIN;
        }
    }

    public int getActiveRequests() {
        // Reads the process-wide counter that the constructor resets to zero.
        return TileCapabilitiesRequest.activeCount.get();
    }

    public void resetCurrentTile() {
        resetTileOverlay(currentMoment);
    }

    public void toggleDebugOverlay() {
        // Does nothing unless addDebugOverlay created the overlay, which only happens with debug
        // logging on.
        if (debugOverlay != null) {
            debugOverlay.setVisible(!debugOverlay.isVisible());
        }
    }
}
