/*
 * Runs a location search panel inside a fragment: opening inflates or adopts a LocationSearchView,
 * binds its listeners, builds a list of the home row plus recent locations and plays a reveal
 * animation, and closing undoes this in reverse. Typed text is debounced into a server suggestion
 * download, while text shorter than the minimum length filters the local list instead. Picking a
 * row selects it at once when its info is cached; otherwise the info is downloaded first, then the
 * panel closes and selectionEvents fires. The home row can be set by one-shot geo detection, by
 * persistent geo tracking after a permission flow, or by a separate search activity launched
 * through ActivityLauncher. isOpen and isAnimating guard open and close, and the task fields for
 * suggestions, info, geo and the pending search are cancelled on close and on release.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.android.device.DeviceInfo;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.android.PermissionUtil;
import rs.lib.android.VoiceUtil;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtils;
import rs.lib.locale.Platform;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtils;
import rs.lib.util.Utils;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import yo.app.ActivityLauncher;
import yo.app.LocationInfo2;
import yo.app.R;
import yo.host.HostApp;
import yo.host.download.AbstractGeoLocationMonitor;
import yo.host.download.LocationRequestTask;
import yo.host.model.options.SearchOptions;
import yo.host.ui.location.organizer.event.CodedEvent;
import yo.host.ui.location.organizer.event.LocationListEvent;
import yo.skyeraser.ui.animation.RevealAnimator;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

public class LocationSearchController {
    /**
     * Bundle key for isHomeSearchStarted, so a home search launched before the host is recreated
     * is still handled as a home pick when its result arrives.
     */
    private static final String KEY_HOME_SEARCH_STARTED = "KEY_HOME_SEARCH_STARTED";
    /**
     * When true, buildLocationList shows only the IP-based location, updateLocationFlags never
     * offers the current-location action, and closeWithLocation reports any non-null pick as home.
     */
    private boolean ipMode;
    /**
     * Query that the next SearchTask will run; cleared on every text change and set again only
     * when the text is long enough to search, and also used for the "Nothing was found" message.
     */
    private String lastQuery;
    private LocationSearchView searchView;
    private View anchorView;
    private androidx.fragment.app.Fragment host;
    private ActivityLauncher activityLauncher;
    private Handler handler = new Handler();
    /**
     * The most recent debounced search; an older one is stopped through its cancelled flag rather
     * than being removed from the handler.
     */
    private SearchTask pendingSearch;
    /**
     * Debounce for typed text; text set through setSearchText is posted with no delay.
     */
    private long searchDelayMs = 500;
    private JsonDownloadTask suggestionsTask;
    /**
     * Rows from the last successful suggestion download; while this is non-empty, startSearch does
     * not switch the view to the progress state.
     */
    private List<LocationItem> searchResults;
    private LocationRequestTask geoTask;
    /**
     * isOpen flips at the start of open and close; isAnimating stays true until onRevealFinished
     * or finishClose, and the open and close entry points return early while it is set.
     */
    private boolean isOpen;
    private boolean isAnimating;
    /**
     * Orientation seen at open time and updated on touches and configuration changes, compared in
     * onConfigurationChanged to detect a rotation.
     */
    private int orientation;
    private RevealAnimator revealAnimator;
    /**
     * Set by favorite toggles and recent removals, reset on each open, and carried out in
     * LocationSelectedEvent.changed.
     */
    private boolean hasChanges;
    private LocationInfoDownloadTask infoTask;
    /**
     * loadedTask and loadError are recorded by the error handlers; restoreLoadedTask needs both to
     * call the task's retryCallback.
     */
    private rs.lib.task.TaskEvent loadedTask;
    private AppException loadError;
    /**
     * Row whose info is being downloaded; infoFinishListener selects it once the download ends
     * without cancellation.
     */
    private LocationItem pendingLocation;
    /**
     * shownEvents fires when the reveal ends, hiddenEvents after the panel is removed,
     * selectionEvents with a LocationSelectedEvent, permissionEvents with a LocationListEvent
     * whose callback receives grant results, and propertiesEvents with a CodedEvent carrying the
     * location extras.
     */
    public Signal shownEvents = new Signal();
    public Signal hiddenEvents = new Signal();
    public Signal selectionEvents = new Signal();
    public Signal permissionEvents = new Signal();
    public Signal propertiesEvents = new Signal();
    /**
     * Created once and reused for every showHomeMenu call; cancelled and dropped in release.
     */
    private ChoiceDialog actionMenu;
    /**
     * True between launching the search activity to pick a home and receiving its result, so
     * onLocationSearchResult sets a fixed home instead of closing with a selection.
     */
    private boolean isHomeSearchStarted;
    /**
     * When true and geo is not effectively on, the home row shows a "Use current location" action,
     * or "Change" without permission.
     */
    private boolean showCurrentLocation;
    /**
     * Set once tracking is enabled in this session; buildLocationList then shows the geo icon and
     * the last geo location for home and disables the home icon. Cleared when geo tracking is
     * found off after the properties screen.
     */
    private boolean homeFixed = false;
    /**
     * homeLocationId and homeSelected are what a back or outside-tap close reports; both are reset
     * on every close, so a session that never set home closes with a null selection.
     */
    private String homeLocationId;
    private boolean homeSelected;
    /**
     * Strips edit, remove and favorite controls from every row; setSelectOnly also turns favorites
     * off.
     */
    private boolean selectOnly;
    /**
     * Mirrors the saved keyboard-open option: read on open to decide whether to show the keyboard,
     * and written on close from the view's keyboard state.
     */
    private boolean voiceEnabled = true;
    /**
     * When false, favorite rows get no weather and openSearch skips dropping failed weather
     * results.
     */
    private boolean favoritesEnabled = true;

    /**
     * Scratch rect filled by getGlobalVisibleRect on each touch in outsideTouchListener.
     */
    private Rect visibleRect = new Rect();
    /**
     * Told about a selection before selectionEvents fires; cleared in release.
     */
    private BackStackController listener;

    /**
     * Listeners are held in fields so the exact instances added in bindListeners can be removed
     * later; searchView.clearListeners drops the view's ones in bulk, and recentMovedListener is
     * removed from locationManager by hand.
     */
    private EventListener<Event> restoreListener = this::onRestoreRequested;
    private EventListener<LocationItem> infoListener = this::onInfoRequested;
    private EventListener<LocationItem> favoriteListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem item) {
            onFavoriteChanged(item);
        }

        // A tap on the home row's icon starts detection instead of toggling. For other rows the
        // flag and icon are flipped on the item in place and persisted through locationManager;
        // unfavoriting also makes weatherLoader forget the location, since only favorites show
        // weather.
        public void onFavoriteChanged(LocationItem item) {
        if (item.isHome) {
            onHomeTapped();
            return;
        }
        hasChanges = true;
        boolean favorite = !item.isFavorite;
        item.isFavorite = favorite;
        item.iconId = favoriteIcon(favorite);
        locationManager.setFavoriteLocation(item.locationId, favorite);
        if (!favorite) {
            weatherLoader.forgetLocation(item.locationId);
        }
        }
    };
    /**
     * Shared by the toggle and by buildLocationList, so a row looks the same whether it was just
     * toggled or freshly built.
     */
    private int favoriteIcon(boolean favorite) {
        int icon = favorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
        return icon;
    }

    private EventListener<Object> cancelListener = this::onCancelRequested;
    private EventListener<String> fullSearchListener = this::onFullSearchRequested;
    private EventListener<LocationItem> infoPressedListener = this::onInfoPressed;
    private final LocationManager locationManager;
    private EventListener<LocationManager.RecentMoved> recentMovedListener = this::onRecentMoved;
    private EventListener<Integer> recentRemovedListener = new EventListener<Integer>() {
        @Override
        public void onEvent(Integer index) {
            onRecentRemoved(index);
        }

        // The index is a position in the view's list, where row 0 is home, so the row is looked up
        // there and the recent is removed by its id rather than by recents position.
        public void onRecentRemoved(Integer index) {
        LocationItem item = searchView.getItems().get(index);
        locationManager.removeRecent(item.locationId);
        hasChanges = true;
        }
    };
    private EventListener<LocationItem> suggestionListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem item) {
            onSuggestionPressed(item);
        }

        // Handles the home row's action button. Any running detection is cancelled and row 0's
        // spinner is cleared; without location permission or with system location off the choice
        // menu opens, otherwise persistent tracking starts.
        public void onSuggestionPressed(LocationItem item) {
        cancelGeoRequest();
        if (item.inProgress) {
            item.inProgress = false;
            searchView.onItemChanged(0);
        }
        if (!hasLocationPermission()) {
            showHomeMenu();
        } else {
            trackHome();
        }
        }
    };

    private EventListener geoListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onGeoRequestFinished((Event) e);
        }

        // A found location becomes home through selectHomeLocation even if the list no longer has
        // a home row. If the list has no home row the task is simply dropped; otherwise the row's
        // title and id are updated, and homeLocationId is recorded only when home is the selected
        // location.
        public void onGeoRequestFinished(Event e) {
        LocationRequestTask task = (LocationRequestTask) ((TaskEvent)e).getTask();
        LocationInfo location = task.locationInfo;
        String id = location == null ? null : location.getId();
        log("onGeoLocationRequestFinished: location=%s", id);
        if (location != null) {
            locationManager.selectHomeLocation(location);
        }
        List<LocationItem> locations = searchView.getItems();
        // buildLocationList adds the home row first and filtering keeps order, so home can only be
        // at index 0; a cleared or filtered list may have no home row.
        LocationItem homeItem = locations.isEmpty() || !locations.get(0).isHome ? null : locations.get(0);
        if (homeItem == null) {
            cancelGeoRequest();
            return;
        }
        if (location != null) {
            homeItem.title = homePrefix() + location.formatTitle();
            homeItem.locationId = location.getId();
            if (Location.ID_HOME.equals(locationManager.getSelectedId())) {
                homeLocationId = homeItem.locationId;
                homeSelected = true;
            }
        } else {
            // A null location with no error, or a timeout without a fix, ends silently. Only
            // another task error is shown.
            if (task.getError() != null && !"timeout".equals(task.getError().getMessage())) {
                Toast.makeText(host.getActivity(), Platform.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }
        }
        // Nulling geoTask before refreshList matters: buildLocationList marks the home row in
        // progress while geoTask is non-null.
        cancelGeoRequest();
        homeItem.inProgress = false;
        // a new home puts the old one back among the places: the rows are built again
        if (location != null) {
            refreshList();
        } else {
            searchView.onItemChanged(0);
        }
        }
    };

    private EventListener infoErrorListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onInfoError((Event) e);
        }

        // Marks the event handled, switches the view to its error state and keeps the event and
        // error so the retry button can restart the download through restoreLoadedTask.
        public void onInfoError(Event e) {
        rs.lib.task.TaskEvent te = (rs.lib.task.TaskEvent)e;
        AppException error = infoTask.getError();
        te.markHandled();
        showError();
        loadedTask = te;
        loadError = error;
    }};

    private EventListener infoFinishListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onInfoFinish((Event) e);
        }

        // The finish listener was added once; the error listener is removed here. A cancelled task
        // is just dropped; otherwise the progress state ends and the pending row is selected,
        // which closes the panel.
        public void onInfoFinish(Event e) {
        log("onInfoLoadFinish");
        boolean debug = Logger.debugLogging;
        infoTask.onErrorSignal.remove(infoErrorListener);

        if (infoTask.isCancelled()) {
            infoTask = null;
            return;
        }
        hideProgress();
        infoTask = null;
        // The same normalization selectSuggestion applies to cached hits, so both paths hand
        // closeWithLocation the id in one form.
        pendingLocation.locationId = LocationUtil.normalizeId(pendingLocation.locationId);
        selectLocationItem(pendingLocation);
    }};

    private WeatherLoadController weatherLoader;

    private EventListener<String> weatherListener = this::postWeatherUpdate;
    private EventListener hideListener = (EventListener<Event>) this::onHideRequested;
    private EventListener voiceListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            launchVoiceSearch((Event) o);
        }

        // Ignored while the panel animates. The result listener is added once, just before the
        // launch, so the next launcher result is taken as this recognition's result.
        private void launchVoiceSearch(Event e) {
        if (isAnimating) return;
        Intent intent = VoiceUtil.createRecognizeIntent();
        activityLauncher.onResult.addOnce(result -> onVoiceResult(result));
        activityLauncher.launch(host, intent);
        }

        // A failed launch or an empty result list does nothing; otherwise the first candidate goes
        // through setSearchText, so its search is posted without the debounce delay.
        private void onVoiceResult(ActivityLauncher.Result result) {
        if (!result.success) {
            return;
        }
        Intent intent = result.data;
        List<String> list = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (list == null || list.isEmpty()) {
            return;
        }

        String query = list.get(0);
        setSearchText(query);
        }
    };

    /**
     * Reads lastQuery when it runs, not when posted; a newer text change nulls or replaces
     * lastQuery and flags this task cancelled.
     */
    private class SearchTask implements Runnable {

        public boolean cancelled;

        @Override
        public void run() {
            if (cancelled) return;
            startSearch(lastQuery);
        }

    }

    /**
     * True only while setSearchText calls searchView.setText; a text change seen in that window
     * posts its search without the debounce delay.
     */
    private boolean isSettingText;

    private EventListener<String> textListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onTextChanged((String) o);
        }

        // Three cases after trimming: empty text restores the full list; text shorter than the
        // minimum filters the local list; longer text clears the list and posts a search. Example:
        // "Pa" (2 chars, min 3) filters locally, "Par" searches after 500 ms, and a single CJK
        // character already searches because its minimum is 1.
        public void onTextChanged(String value) {
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }
        log("onSearchTextChanged: %s", value);
        // Cleared first so that, unless this text starts a new search, a late suggestion result
        // shows no "Nothing was found" message for an older query.
        lastQuery = null;
        if (pendingSearch != null) {
            pendingSearch.cancelled = true;
        }
        int minQueryLength = minQueryLength(value);
        if (value.length() == 0) {
            refreshList();
        } else if (value.length() < minQueryLength) {
            // filter manually
            clearSearchResults();
            filterLocations(value);
        } else {
            clearList();
            lastQuery = value;
            pendingSearch = new SearchTask();
            if (isSettingText) {
                handler.post(pendingSearch);
            } else {
                handler.postDelayed(pendingSearch, searchDelayMs);
            }
        }
        }

    };

    private EventListener suggestionErrorListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onSuggestionError((Event) o);
        }

        // Leaves suggestionsTask set, which restoreLoadedTask requires before it will retry, then
        // shows the error state and records the event and error.
        public void onSuggestionError(Event event) {
            JsonDownloadTask task = suggestionsTask;
        hideProgress();
        AppException errorEvent = task.getError();
        TaskEvent te = (TaskEvent)event;
        te.markHandled();
        showError();
        loadError = errorEvent;
        loadedTask = te;
    }};

    private EventListener suggestionFinishListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            onSuggestionFinish((Event) o);
        }

        // Turns the JSON array into non-editable rows whose index is the array position, whose
        // title is the value field and whose id is geoname_id. An empty array shows "Nothing was
        // found" only while lastQuery is set.
        public void onSuggestionFinish(Event event) {
        JsonDownloadTask task = suggestionsTask;
        hideProgress();
        suggestionsTask.onErrorSignal.remove(suggestionErrorListener);
        AppException error = task.getError();
        boolean success = error == null;
        log("onSuggestionsLoadFinish: success=%b", success);
        // On error this returns before clearing suggestionsTask, so the failed task stays
        // available for the retry button.
        if (!success) {
            return;
        }
        suggestionsTask = null;
        // suggestionsTask is already cleared here, so a cancelled task leaves no state behind.
        if (task.isCancelled()) return;
        JSONArray array = task.getJsonArray();
        log("onSuggestionsLoadFinish: size=%d", array.length());
        if (array.length() == 0) {
            if (lastQuery != null) {
                String text = Platform.translateFormat("Nothing was found for \"{0}\"", lastQuery);
                searchView.showNoResults(text);
            }
            return;
        }
        List<LocationItem> items = new ArrayList<LocationItem>(array.length());
        try {
            for (int i = 0, n = array.length(); i < n; i++) {
                JSONObject o = (JSONObject)array.get(i);
                String id = o.getString("geoname_id");
                String text = o.getString("value");
                // The name field is also read with getString, so a missing name throws
                // JSONException like a missing id or value; the loop then stops and the rows
                // parsed so far are still shown.
                JsonUtils.parseId(o);
                String name = o.getString("name");
                LocationItem item = new LocationItem();
                item.index = i;
                item.title = text;
                item.locationId = id;
                item.editable = false;
                items.add(item);
            }
        }
        catch (JSONException e) {
            Logger.logException(e);
        }
        catch (Exception e) {
            // Other failures are rethrown with the search URL only in strict mode; otherwise they
            // are swallowed and the partial list is shown.
            if (Logger.strictMode) {
                RuntimeException exception = new RuntimeException("searchUrl=" + task.getUrl());
                exception.initCause(e);
                throw exception;
            }
        }
        // Kept so the next startSearch leaves the current rows in place instead of switching to
        // the progress state.
        searchResults = items;
        showSuggestions(items);
        }

    };

    
    /**
     * Only wiring happens here: locationManager comes from the app model, and the weather loader
     * is subscribed for the controller's lifetime; views are not touched until an open call.
     */
    public LocationSearchController(androidx.fragment.app.Fragment host) {
        this.host = host;
        this.locationManager = HostApp.get().getModel().getLocationManager();
        weatherLoader = new WeatherLoadController();

        weatherLoader.getWeatherLoadedSignal().add(weatherListener);
    }

    /**
     * Call last: host is cleared first and every open path reads host. Running tasks and listeners
     * are cancelled, pending menus are cancelled and the weather loader is disposed.
     */
    public void release() {
        Utils.flushWorkerQueue();
        host = null;
        if (isOpen) {
            detachListeners();
        }
        cancelInfoLoad();
        cancelGeoRequest();
        cancelSearch();
        if (searchView != null) {
            searchView.clearListeners();            
        }
        permissionEvents.removeAll();
        if (actionMenu != null) {
            actionMenu.cancel();
            actionMenu = null;
        }
        listener = null;
        weatherLoader.dispose();
    }

    /**
     * The anchor's touch listener catches taps outside the panel, and a supplied view is
     * initialized lazily. The voice button is shown only when speech recognition is available.
     * recentMovedListener is the one subscription not owned by the view, which is why
     * detachListeners removes it separately.
     */
    private void bindListeners(View anchorView) {
        this.anchorView = anchorView;
        this.anchorView.setOnTouchListener(outsideTouchListener);

        if (!searchView.isInitialized()) {
            searchView.initViews();
        }

        searchView.backClicked.add(reopenListener);
        searchView.textChanged.add(textListener);
        searchView.clearClicked.add(cancelListener);
        searchView.searchSubmitted.add(fullSearchListener);
        searchView.voiceClicked.add(voiceListener);

        boolean showVoiceButton = VoiceUtil.isRecognitionAvailable(host.getContext());
        searchView.itemClicked.add(infoListener);
        searchView.infoClicked.add(infoPressedListener);
        searchView.retryClicked.add(restoreListener);
        searchView.iconClicked.add(favoriteListener);
        searchView.setVoiceEnabled(showVoiceButton);
        searchView.itemRemoved.add(recentRemovedListener);
        locationManager.onRecentMoved.add(recentMovedListener);
        searchView.useCurrentClicked.add(suggestionListener);
    }

    /**
     * Pairs with restoreState; only the home-search flag survives recreation.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_HOME_SEARCH_STARTED, isHomeSearchStarted);
    }

    public void restoreState(Bundle savedInstanceState) {
        isHomeSearchStarted = savedInstanceState.getBoolean(KEY_HOME_SEARCH_STARTED);
        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", isHomeSearchStarted);
    }

    public void setListener(BackStackController listener) {
        this.listener = listener;
    }

    /**
     * Also turns favorites off, so in select-only mode favorite rows get no weather; rows are
     * built on open, so set this before opening.
     */
    public void setSelectOnly(boolean selectOnly) {
        this.selectOnly = selectOnly;
        setFavoritesEnabled(!selectOnly);
    }

    /**
     * Back from the view closes with the session's home fields; with no home picked these are null
     * and false, so the panel closes at once with a null selection.
     */
    private EventListener reopenListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event o) {
            closeWithLocation(homeLocationId, homeSelected);
        }        
    };

    /**
     * The retry button lands here.
     */
    private void onRestoreRequested(Event event) {
        restoreLoadedTask();
    }        

    private void onInfoRequested(LocationItem value) {
        cancelGeoRequest();
        selectSuggestion(value);
    }        

    private void onCancelRequested(Object value) {
        cancelSearch();
    }        

    private void onFullSearchRequested(String text) {
        performFullSearch(text);
    }        

    private void onInfoPressed(LocationItem item) {
        showLocationInfo(item);
    }

    private void onRecentMoved(LocationManager.RecentMoved event) {
        onRecentsReordered(event.from, event.to);
    }

    /**
     * Clears the home row's spinner without rebuilding the list; nothing happens when row 0 is not
     * home.
     */
    private void resetHomeItem() {
        Utils.flushWorkerQueue();

        List<LocationItem> list = searchView.getItems();
        LocationItem homeItem = null;
        if (!list.isEmpty() && list.get(0).isHome) {
            homeItem = list.get(0);
        }
        if (homeItem == null) return;
        homeItem.inProgress = false;
        searchView.onItemChanged(0);
    }

    /**
     * Two choices with a parallel icon array, where 0 means no icon; choice 0 starts persistent
     * tracking and any other opens the search activity to pick a home.
     */
    private void showHomeMenu() {
        CharSequence[] items = {
            Platform.translate("Use current location"),
            Platform.translate("Select location"),
        };

        int[] iconIds = {
            R.drawable.ic_near_me_grey_24dp,
            0
        };

        // The dialog is reused; it drops its listeners after each pick or cancel, so the selection
        // listener is added again on every show.
        if (actionMenu == null) {
            actionMenu = new ChoiceDialog();
        }
        actionMenu.selection.add(item -> {
            onHomeMenuSelected(item);
        });

        actionMenu.show(host.getActivity(), items, iconIds);
    }

    private void onHomeMenuSelected(Integer item) {
        if (item == 0) {
            trackHome();
        } else {
            openLocationSearch();
        }
    }

    private void onHomeTapped() {
        detectHome();
    }

    /**
     * One-shot detection. System location off opens location settings; a denied permission on API
     * 23+ shows the settings dialog; a missing grant sends a permission request through
     * permissionEvents, adding background location on API 29+; with everything in place detection
     * starts at once.
     */
    private void detectHome() {
        log("detectHome()");

        boolean androidGeoEnabled = locationManager.isAndroidGeoLocationEnabled();
        if (!androidGeoEnabled) {
            DeviceInfo.openLocationSettings(getHostActivity());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean denied = DeviceInfo.isPermissionDenied(host.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (denied) {
                showLocationDeniedDialog();
                return;
            }

            boolean granted = PermissionUtil.isGranted(host.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (!granted) {
                String[] permissions = { android.Manifest.permission.ACCESS_FINE_LOCATION };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION };
                }
                LocationListEvent event = new LocationListEvent(permissions, new LocationInfo2() {
                    @Override
                    public void onPermissionResult(int[] grantResult) {
                        // Only the first result is checked, which is fine location since it is
                        // first in the array; an empty array, as from an interrupted request,
                        // counts as a refusal and opens the search activity instead.
                        boolean granted = grantResult.length != 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED;
                        if (granted) {
                            startGeoDetection();
                        } else {
                            openLocationSearch();
                        }
                    }
                });
                permissionEvents.dispatch(event);
                return;
            }
        }

        startGeoDetection();
    }

    /**
     * Expects a home row, which buildLocationList always adds outside IP mode. The row shows a
     * spinner and its action while the request runs; geoListener handles the result, and after
     * 10000 ms the task ends with a "timeout" error that is not shown to the user.
     */
    private void startGeoDetection() {
        LocationItem homeItem = searchView.getHomeItem();
        homeItem.inProgress = true;
        homeItem.showAction = true;
        searchView.onItemChanged(0);
        AbstractGeoLocationMonitor monitor = (AbstractGeoLocationMonitor) locationManager.getGeoLocationMonitor();
        geoTask = new LocationRequestTask(monitor);
        geoTask.onFinishSignal.add(geoListener);
        geoTask.timeoutMillis = 10000;
        geoTask.start();
    }

    /**
     * Same permission flow as detectHome, but on success it turns on persistent geo tracking
     * instead of a one-shot request.
     */
    private void trackHome() {
        // Unlike detectHome, a grant leads to enableGeoTracking, and a refusal opens the search
        // activity.
        log("trackHome()");

        boolean androidGeoEnabled = locationManager.isAndroidGeoLocationEnabled();
        if (!androidGeoEnabled) {
            DeviceInfo.openLocationSettings(getHostActivity());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean denied = DeviceInfo.isPermissionDenied(host.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (denied) {
                showLocationDeniedDialog();
                return;
            }

            boolean granted = PermissionUtil.isGranted(host.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (!granted) {
                String[] permissions = { android.Manifest.permission.ACCESS_FINE_LOCATION };
                boolean requestBackgroundLocationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                if (requestBackgroundLocationPermission) {
                    permissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION };                    
                }
                LocationListEvent event = new LocationListEvent(permissions, new LocationInfo2() {
                    @Override
                    public void onPermissionResult(int[] grantResult) {
                        boolean granted = grantResult.length != 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED;
                        if (granted) {
                            enableGeoTracking();
                        } else {
                            openLocationSearch();
                        }
                    }
                });
                permissionEvents.dispatch(event);
                return;
            }
        }

        enableGeoTracking();
    }

    /**
     * Hiding the current-location action and setting homeFixed makes the rebuilt home row show the
     * geo icon and the last geo location. homeLocationId is read after the rebuild and can be null
     * before any fix, in which case a back-close reports no selection.
     */
    private void enableGeoTracking() {
        locationManager.setGeoLocationEnabled(true);
        showCurrentLocation = false;
        homeFixed = true;
        refreshList();
        homeLocationId = locationManager.getLastGeoLocationId();
        homeSelected = true;
    }

    /**
     * The only button opens the app's system settings; the dialog is otherwise dismissed without
     * action.
     */
    private void showLocationDeniedDialog() {
        Activity activity = getHostActivity();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setMessage(Platform.translate("YoWindow was denied location access.") + " " + Platform.translate("Enable location access in YoWindow system settings."));
        builder.setPositiveButton(Platform.translateFormat("Open {0}", Platform.getAppName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeniedDialogClicked(dialog, which);
            }
        });
        builder.create().show();
    }

    private void onDeniedDialogClicked(DialogInterface dialog, int which) {
        openAppSettings();
    }

    private void openAppSettings() {
        Intent intent = DeviceInfo.createAppSettingsIntent(host.getActivity());
        activityLauncher.onResult.addOnce(result -> onSettingsResult(result));
        activityLauncher.launch(host, intent);
    }

    /**
     * Permissions may have changed in settings, so the flags and rows are recomputed, but only
     * while the panel is still open.
     */
    private void onSettingsResult(ActivityLauncher.Result result) {
        if (isSearchOpen()) {
            refreshLocations();
        }
    }

    /**
     * Launches the search activity with an empty query to pick a home. MainFragment blocking
     * started here is ended in onPickResult when the result's first argument is true;
     * isHomeSearchStarted routes the result to the fixed-home path.
     */
    private void openLocationSearch() {
        Intent intent = MainFragment.createLocationSearchIntent(host.getActivity(), "", true);
        if (intent == null) return;

        androidx.fragment.app.Fragment host = this.host;
        if (host instanceof MainFragment) {
            ((MainFragment)host).beginBlocking();
        }
        activityLauncher.onResult.addOnce(result -> onPickResult(intent, result));
        activityLauncher.launch(this.host, intent);
        isHomeSearchStarted = true;
    }

    /**
     * Recents positions are shifted by one in the view because row 0 is home; e.g. a recent moved
     * from 2 to 0 redraws view row 3 and then moves it to row 1.
     */
    private void onRecentsReordered(int i, int n) {
        log("handleRecentMoved: %d -> %d", i, n);
        List<LocationItem> list = buildLocationList();
        searchView.setItems(list);
        searchView.onItemChanged(i + 1);
        if (i != n) {
            searchView.moveItem(i + 1, n + 1);
        }
    }

    /**
     * Returns the view to its normal state and retries only when a task and its recorded error are
     * both present; the suggestion download is checked before the info download.
     */
    private void restoreLoadedTask() {
        searchView.setState(0);
        if (suggestionsTask != null && loadedTask != null && loadError != null) {
            showProgress();
            loadedTask.retryCallback.call(true, true);
        }
        else if (infoTask != null && loadedTask != null && loadError != null) {
            showProgress();
            loadedTask.retryCallback.call(true, true);
        }
    }

    /**
     * The home row sends the home alias id and other rows their own id; an empty id throws. The
     * extras go out on propertiesEvents as a CodedEvent with code 9.
     */
    private void showLocationInfo(LocationItem item) {
        log("onInfoPressed: %s", item);
        resetHomeItem();
        cancelGeoRequest();
        String locationId = null;
        if (item.isHome) {
            locationId = Location.ID_HOME;
        } else {
            locationId = item.locationId;
        }
        if (TextUtils.isEmpty(locationId)) throw new RuntimeException("locationId can't be null");

        Bundle bundle = new Bundle();
        bundle.putString("extra_location_id", locationId);
        bundle.putBoolean("extra_is_home", item.isHome);

        CodedEvent e = new CodedEvent(9, bundle);
        propertiesEvents.dispatch(e);
    }

    /**
     * A row whose info is already cached, or the home row, is selected immediately; any other row
     * is first downloaded through loadLocationInfo and selected from infoFinishListener.
     */
    private void selectSuggestion(LocationItem item) {
        log("onSuggestionSelected: %s", item);
        String geoNameId = item.locationId;
        LocationInfo info = LocationInfoCollection.geti().get(geoNameId);
        if (info == null && !item.isHome) {
            pendingLocation = item;
            loadLocationInfo(geoNameId);
        } else {
            item.locationId = LocationUtil.normalizeId(geoNameId);
            selectLocationItem(item);
        }
    }

    private void selectLocationItem(LocationItem item) {
        if (item == null) {
            closeWithLocation(null, false);
        } else {
            closeWithLocation(item.locationId, item.isHome);
        }
    }

    /**
     * A null id closes immediately without animation and dispatches a null selection. Otherwise
     * the panel closes with animation, listener is told first and selectionEvents follows; in IP
     * mode every pick is reported as home.
     */
    private void closeWithLocation(String locationId, boolean isHome) {
        log("selectLocationAndClose: id=%s, home=%b", locationId, isHome);
        cancelInfoLoad();
        if (locationId == null) {
            closeSearch(true);
            selectionEvents.dispatch(new LocationSelectedEvent(null, isHome, hasChanges));
            return;
        }
        if (ipMode) {
            isHome = true;
        }
        closeSearch(false);
        if (listener != null) {
            listener.onLocationSelect(locationId, isHome);
        }
        selectionEvents.dispatch(new LocationSelectedEvent(locationId, isHome, hasChanges));
    }

    /**
     * A null id throws in strict mode and is otherwise logged and ignored. Any earlier info
     * download is cancelled, suggestions are cleared and progress is shown before the manual,
     * retryable task starts.
     */
    private void loadLocationInfo(String id) {
        log("loadInfo: %s", id);
        if (id == null) {
            if (Logger.strictMode) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            Logger.logAnalyticsEvent("LocationSearchController.loadInfo(), locationId=null", Utils.currentStackTrace());
            return;
        }
        cancelInfoLoad();
        clearSearchResults();
        showProgress();

        boolean testTimeout = Logger.debugLogging;

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
        request.clientItem = "LocationSearchController";
        infoTask = new LocationInfoDownloadTask(request, locationManager);
        infoTask.userCanRetryAfterError = true;
        infoTask.onErrorSignal.add(infoErrorListener);
        infoTask.onFinishSignal.addOnce(infoFinishListener);
        infoTask.manual = true;
        infoTask.start();
    }

    /**
     * Both handlers are removed before cancelling, so neither runs for the cancelled task.
     */
    private void cancelInfoLoad() {
        if (infoTask != null) {
            log("cancelInfoLoadTask: task cancelled");
            infoTask.onErrorSignal.remove(infoErrorListener);
            infoTask.onFinishSignal.remove(infoFinishListener);
            infoTask.cancel();
            infoTask = null;
        }
    }

    public boolean isSearchOpen() {
        return isOpen;
    }

    /**
     * Recomputes the location flags and rebuilds the rows, for callers whose permissions or
     * locations may have changed.
     */
    public void refreshLocations() {
        Utils.flushWorkerQueue();
        updateLocationFlags();
        refreshList();
    }

    /**
     * Handle result of location properties activity.
     * @param data {@link Intent}
     */
    public void onLocationPropertiesResult(Intent data) {
        Utils.flushWorkerQueue();
        String locationId = data.getStringExtra("extra_location_id");
        // A home change rebuilds the whole list, while a rename rebuilds it and redraws only the
        // renamed row.
        boolean homeChanged = data.getBooleanExtra("exta_location_changed", false);
        boolean renamed = data.getBooleanExtra("extra_location_renamed", false);
        log("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, homeChanged, renamed);
        if (homeChanged) {
            homeSelected = true;
        }
        if (homeChanged) {
            updateLocationFlags();
        }
        // With geo tracking off, homeFixed no longer forces the geo icon and last geo location on
        // the home row.
        if (!locationManager.isGeoLocationEnabled()) {
            homeFixed = false;
        }

        if (homeChanged) {
            refreshList();
            return;
        }
        if (renamed) {
            List<LocationItem> items = buildLocationList();
            final String theLocationId = locationId;
        
            int i = CollectionUtil.indexOf(items, new CollectionUtil.Condition<LocationItem>() {
                @Override
                protected boolean condition() {
                    return theLocationId.equals(((LocationItem) item).locationId);
                }                
            });
            searchView.setItems(items);
            searchView.onItemChanged(i);
        }
    }

    /**
     * A failed result rebuilds the list only when closeOnFail is set, as on the home-pick path; an
     * empty id is ignored. A home pick becomes the fixed home with geo tracking off and the panel
     * stays open; any other pick closes the panel as a non-home selection.
     */
    public void onLocationSearchResult(boolean ok, boolean closeOnFail, Intent data) {
        log("onLocationSearchResult");

        Utils.flushWorkerQueue();

        if (!ok) {
            if (closeOnFail) {
                refreshList();
            }
            return;
        }

        String locationId = data.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(locationId)) return;

        log("onLocationSearchResult: %s", locationId);
        if (isHomeSearchStarted) {
            isHomeSearchStarted = false;
            homeSelected = true;
            homeLocationId = locationId;
            locationManager.setFixedHomeId(locationId);
            locationManager.setGeoLocationEnabled(false);
            refreshList();
            return;
        }
        closeWithLocation(locationId, false);
    }

    /**
     * Runs on submit. Empty text does nothing and short non-CJK text shows a hint; e.g. "Pa" shows
     * "Enter at least 3 characters". Otherwise the search activity opens with the text, and its
     * result goes through onSearchActivityResult with closeOnFail false.
     */
    private void performFullSearch(String text) {
        cancelGeoRequest();
        resetHomeItem();
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
        }
        log("onFullSearch: %s", text);
        if (pendingSearch != null) {
            pendingSearch.cancelled = true;
        }
        int minQueryLength = minQueryLength(text);
        int len = text.length();
        if (len == 0) return;
        boolean cjk = StringUtils.containsCjk(text);
        if (len < minQueryLength && !cjk) {
            searchView.showHint(Platform.translate("Enter at least 3 characters"));
            return;
        }
        Intent intent = MainFragment.createLocationSearchIntent(host.getActivity(), text, false);
        if (intent == null) return;

        androidx.fragment.app.Fragment fragment = this.host;
        if (fragment instanceof MainFragment) {
            ((MainFragment)fragment).beginBlocking();
        }
        activityLauncher.onResult.addOnce(result -> onSearchActivityResult(result));
        activityLauncher.launch(host, intent);
    }

    /**
     * A result arriving after the panel closed is ignored, including the blocking hand-off;
     * otherwise the result is applied and MainFragment blocking ends when the first result
     * argument is true.
     */
    private void onPickResult(Intent intent, ActivityLauncher.Result result) {
        if (!isSearchOpen()) {
            return;
        }
        onLocationSearchResult(result.success, true, result.data);
        androidx.fragment.app.Fragment host = this.host;
        if (host instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment)host;
            Object[] results = result.args;
            if ((Boolean)results[0]) {
                mainFragment.endBlocking();
            }
        }
    }

    /**
     * Same as onPickResult, but a failed search leaves the list as it is.
     */
    private void onSearchActivityResult(ActivityLauncher.Result result) {
        if (!isSearchOpen()) {
            return;
        }
        onLocationSearchResult(result.success, false, result.data);

        androidx.fragment.app.Fragment host = this.host;
        if (host instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment)host;
            Object[] results = result.args;
            if ((Boolean)results[0]) {
                mainFragment.endBlocking();
            }
        }
    }

    /**
     * The flag is set only for the duration of setText, so the text change it raises searches
     * immediately.
     */
    public void setSearchText(String text) {
        rs.lib.util.Utils.assertNotNull(searchView, "Search view NULL");
        if (searchView == null) {
            Logger.reportAssert("Search view NULL");                                                            
            return;
        }
        isSettingText = true;
        searchView.setText(text);
        isSettingText = false;
    }

    /**
     * Nulling searchResults makes the next search show progress again; the view returns to its
     * normal state.
     */
    private void clearSearchResults() {
        searchResults = null;
        cancelSearch();
        searchView.hideSuggestions();
        searchView.setState(0);
    }

    /**
     * All finish listeners are removed before cancelling, and the pending debounced search is
     * flagged cancelled; safe to call with nothing running.
     */
    private void cancelSearch() {
        if (suggestionsTask != null) {
            log("cancelSearch: task canceled");
            suggestionsTask.onFinishSignal.removeAll();
            suggestionsTask.cancel();
        }
        suggestionsTask = null;
        if (pendingSearch != null) {
            pendingSearch.cancelled = true;
        }
        pendingSearch = null;
    }

    /**
     * A null query stops after cancelling. Progress is shown only when the query is below the
     * minimum length or there are no previous results; otherwise the view stays in its current
     * state while the download runs.
     */
    private void startSearch(String text) {
        boolean normalSearch = true;
        log("search: %s", text);
        cancelSearch();
        if (text == null) return;

        YoServer server = YoServer.geti();
        String serverUrl = server.locationServerUrl;
        String language = Platform.getLanguage(Platform.getLocale());
        String searchUrl = LocationServer.geti().composeLocationSearchUrl(serverUrl, text, language, 30, "search");
        Utils.assertNotNull(searchUrl, "searchUrl null");
        if (searchUrl == null) return;

        int minQueryLength = minQueryLength(text); 
        if (text.length() < minQueryLength) {
            normalSearch = false;
        }
        if (searchResults == null || searchResults.isEmpty()) {
            normalSearch = false;
        }
        if (!normalSearch) {
            showProgress();                         
        }

        JsonDownloadTask task = new JsonDownloadTask(searchUrl);
        task.userCanRetryAfterError = true;
        task.onErrorSignal.add(suggestionErrorListener);
        task.onFinishSignal.addOnce(suggestionFinishListener);
        suggestionsTask = task;
        task.start();
    }

    /**
     * Any CJK character lowers the minimum to 1; e.g. "東" needs 1 character and "Pa" needs 3.
     */
    public static int minQueryLength(String text) {
        return StringUtils.containsCjk(text) ? 1 : 3;
    }

    private void showProgress() {
        log("showProgress");
        searchView.setState(1);        
    }

    private void log(String message, Object... args) {
        Logger.logFormatted("LocationSearchController", message, args);
    }

    /**
     * Defers the row update to the looper of the thread that created the controller, where handler
     * was built.
     */
    private void postWeatherUpdate(final String locationId) {
        handler.post(() -> {
            updateWeatherItem(locationId);
        });
    }

    /**
     * Looks up the row by location id; if it is absent nothing happens. Otherwise its weather
     * fields are recomputed through recentWeather and the row is redrawn.
     */
    private void updateWeatherItem(final String id) {
        Logger.logFormattedIfDebug("LocationSearchController", "onWeatherLoadingFinished: %s", id);
        if (searchView == null) return;

        List<LocationItem> items = searchView.getItems();
        int i = CollectionUtil.indexOf(items, new CollectionUtil.Condition<LocationItem>() {
            @Override
            protected boolean condition() {
                return id.equals(((LocationItem) item).locationId);
            }                
        });
        if (i == -1) return;

        LocationItem item = items.get(i);
        recentWeather(item);
        searchView.onItemChanged(i);
    }

    /**
     * Rebuilds every row from the model and shows them.
     */
    private void refreshList() {
        List<LocationItem> items = buildLocationList();
        searchView.showSuggestions(items, true);
    }

    /**
     * Case-insensitive prefix match on row titles, with the home prefix stripped from the home row
     * first; e.g. "lo" matches "London" and also "Home: London". Matching rows lose their icons
     * and actions in this view.
     */
    private void filterLocations(String query) {
        List<LocationItem> list = buildLocationList();
        List<LocationItem> result = new ArrayList<>();
        query = query.toLowerCase();
        for (int i = 0, n = list.size(); i < n; i++) {
            LocationItem item = list.get(i);
            String name = item.title;
            if (item.isHome) {
                name = name.replace(homePrefix(), "");
            }
            item.iconId = 0;
            item.showAction = false;
            if (name.toLowerCase().startsWith(query)) {
                result.add(item);
            }
        }
        searchView.showSuggestions(result, true);
    }

    private void clearList() {
        searchView.showSuggestions(Collections.EMPTY_LIST, true);        
    }
    
    private Activity getHostActivity() {
        return host.getActivity();
    }

    private View findViewInHost(int id) {
        return host.getActivity().findViewById(id);
    }

    /**
     * Closes with the session's home fields and returns true only when the panel was open.
     */
    public boolean reopenIfOpen() {
        if (isOpen) {
            closeWithLocation(homeLocationId, homeSelected);
            return true;
        }
        return false;
    }

    /**
     * Adopts a caller-supplied view instead of inflating one, with no width adjustment. searchView
     * is replaced before the animation check, so it changes even when the call is ignored;
     * keyboard focus is applied 200 ms after the reveal starts.
     */
    public void openWithView(LocationSearchView locationSearchView, ViewGroup anchorView) {
        Utils.flushWorkerQueue();
        ipMode = false;
        hasChanges = false;

        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, isOpen);

        searchView = locationSearchView;

        if (isAnimating) return;

        Utils.assertTrue(!isOpen, "illegal state");

        updateLocationFlags();

        isOpen = true;
        isAnimating = true;

        bindListeners(anchorView);

        refreshList();

        View suggestionsSection = searchView.findViewById(R.id.suggestions_section);

        revealAnimator = new RevealAnimator(this.anchorView);
        revealAnimator.onStart.add((EventListener<Event>) (Event event) -> {
            onShowStarted(event);
        });
        revealAnimator.onFinish.add((EventListener<Event>) (Event event) -> {
            onOpenRevealFinished2(event);
        });
        revealAnimator.reveal(suggestionsSection);

        // Deferred so focus and the keyboard are requested after the reveal has begun.
        this.anchorView.postDelayed(() -> updateVoice(), 200);
    }

    private void onShowStarted(Event event) {
        anchorView.setVisibility(View.VISIBLE);
    }

    private void onOpenRevealFinished2(Event e) {
        onRevealFinished();
    }

    /**
     * The keyboard is shown only when it was open at the last close.
     */
    private void updateVoice() {
        voiceEnabled = SearchOptions.isSearchKeyboardOpen();
        searchView.requestEditorFocus(true);
        if (voiceEnabled) {
            searchView.showKeyboard();
        }
    }

    /**
     * Inflates a new view into search_container and throws if the panel is open or the container
     * already has a child. On large screens or in landscape the panel is 420 dp wide; otherwise it
     * keeps the layout's width.
     */
    public void openSearch(boolean ipMode) {
        Utils.flushWorkerQueue();
        this.ipMode = ipMode;
        hasChanges = false;

        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, isOpen);

        if (isAnimating) return;

        ViewGroup container = (ViewGroup) findViewInHost(R.id.search_container);
        if (isOpen) {
            throw new IllegalStateException("Already shown");
        }

        if (searchView != null || container.getChildCount() > 0) {
            throw new IllegalStateException("SearchView already added");
        }
        LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchView = (LocationSearchView)inflater.inflate(R.layout.location_search_view, container, false);

        boolean largeScreen = host.getResources().getBoolean(R.bool.large_screen);
        orientation = host.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (largeScreen || isLandscape) {
            ViewGroup.LayoutParams lp = searchView.getLayoutParams();
            lp.width = DisplayUtil.dpToPx(host.getContext(), 420);
            searchView.setLayoutParams(lp);
        }

        container.addView(searchView);

        updateLocationFlags();

        isOpen = true;
        isAnimating = true;

        // The container itself is the anchor, so it takes the outside-tap listener and the reveal.
        bindListeners(findViewInHost(R.id.search_container));
        // Failed weather results are dropped so favorites retry their weather on this open.
        if (favoritesEnabled) {
            weatherLoader.removeFailedResults();
        }
        refreshList();

        View suggestionsSection = searchView.findViewById(R.id.suggestions_section);
        revealAnimator = new RevealAnimator(anchorView);
        revealAnimator.onStart.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event o) {
                onOpenRevealStarted(o);
            }
        });
        revealAnimator.onFinish.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event o) {
                onOpenRevealFinished(o);
            }
        });
        revealAnimator.reveal(suggestionsSection);
        voiceEnabled = SearchOptions.isSearchKeyboardOpen();
        searchView.requestEditorFocus(true);
        if (voiceEnabled) {
            searchView.showKeyboard();
        }
    }

    private void onOpenRevealStarted(Event e) {
        anchorView.setVisibility(View.VISIBLE);
    }

    private void onOpenRevealFinished(Event e) {
        onRevealFinished();
    }
    
    /**
     * The action is offered when geo tracking is off, or when it is on but permission or system
     * location is missing; e.g. tracking on with permission revoked still shows it. In IP mode
     * only the second case applies.
     */
    private void updateLocationFlags() {
        showCurrentLocation = !ipMode && !locationManager.isGeoLocationEnabled();
        boolean permitted = PermissionUtil.isGranted(host.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean enabled = locationManager.isAndroidGeoLocationEnabled();
        
        boolean shouldChange = locationManager.isGeoLocationEnabled() && (!permitted || !enabled);
        if (shouldChange) {
            showCurrentLocation = true;
        }
    }
    
    /**
     * The keyboard state is saved before the animation check, so it is recorded even when close is
     * ignored. Closing throws when the view is gone or the panel is already closed, cancels all
     * tasks and resets the home fields; now skips the hide animation.
     */
    public void closeSearch(boolean now) {
        if (searchView == null) {
            throw new IllegalStateException("SearchView already removed");
        }
        
        voiceEnabled = searchView.isKeyboardShown();
        SearchOptions.setSearchKeyboardOpen(voiceEnabled);

        Utils.flushWorkerQueue();

        log("close: myIsAnimating=%b, myIsVisible=%b", isAnimating, isOpen);

        if (isAnimating) return;
        if (!isOpen) {
            throw new IllegalStateException("Closed already");
        }

        isOpen = false;
        isAnimating = true;

        detachListeners();                                                             

        cancelInfoLoad();
        cancelSearch();
        cancelGeoRequest();

        isHomeSearchStarted = false;
        showCurrentLocation = false;
        homeLocationId = null;
        homeSelected = false;

        if (now) {
            finishClose();
            return;
        }

        revealAnimator = new RevealAnimator(anchorView);
        revealAnimator.onFinish.add(hideListener);
        revealAnimator.hide();
    }

    /**
     * Only valid while open, and only small screens react. Rotating to landscape widens the panel
     * to 420 dp; rotating to portrait closes it at once and reopens it on the next handler turn
     * with a freshly inflated view, outside IP mode.
     */
    public void onConfigurationChanged() {
        log("onConfigurationChanged");

        if (!isOpen) {
            throw new IllegalStateException("Window NOT shown");
        }

        boolean largeScreen = host.getResources().getBoolean(R.bool.large_screen);
        int ori = host.getResources().getConfiguration().orientation;
        if (!largeScreen && orientation != ori) {
            boolean isPortrait = ori == Configuration.ORIENTATION_PORTRAIT;
            if (!isPortrait) {
                ViewGroup.LayoutParams lp = searchView.getLayoutParams();
                lp.width = DisplayUtil.dpToPx(host.getContext(), 420);
                searchView.setLayoutParams(lp);
            } else {
                closeSearch(true);
                log("onConfigurationChanged: reopening search");
                handler.post(() -> {
                    reopenAfterRotation();
                });
            }
        }
        orientation = ori;
    }

    private void reopenAfterRotation() {
        openSearch(false);
    }

    
    /**
     * Ends an open animation: isAnimating is cleared so close and touch handling work again, then
     * shownEvents fires.
     */
    private void onRevealFinished() {
        log("onShowAnimationFinished");                 
        revealAnimator = null;
        isAnimating = false;
        shownEvents.dispatch(null);
    }

    private void onHideRequested(Event event) {
        finishClose();
    }

    private void detachListeners() {
        anchorView.setOnTouchListener(null);
        if (searchView != null) {
            searchView.clearListeners();
        }
        locationManager.onRecentMoved.remove(recentMovedListener);
    }
    
    
    /**
     * Order matters: hiddenEvents fires while searchView is still set, and only then is the view
     * removed and searchView nulled.
     */
    private void finishClose() {
        anchorView.setVisibility(View.INVISIBLE);
        searchView.reset();
        isAnimating = false;
        revealAnimator = null;
        hiddenEvents.dispatch();
        removeSearchView();
    }
    
    /**
     * Nothing is removed and searchView stays set when search_container is missing or empty.
     */
    private void removeSearchView() {
        ViewGroup container = (ViewGroup) findViewInHost(R.id.search_container);
        if (container == null || container.getChildCount() == 0) return;
        if (searchView != null) {
            searchView.clearListeners();
        }
        container.removeAllViews();
        searchView = null;
    }

    
    /**
     * In IP mode the list holds at most the IP location row. Otherwise the home row comes first
     * with index -1, followed by recents in the model's order; recents without cached info are
     * logged and skipped. The home title is "Home: " plus the formatted title, or "Home ?" when no
     * info is known.
     */
    private List<LocationItem> buildLocationList() {
        if (ipMode) {
            List<LocationItem> list = new ArrayList<>();
            IpLocationInfo value = locationManager.getIpLocationInfo();
            if (value != null) {
                LocationInfo info = LocationInfoCollection.geti().get(value.getLocationId());
                LocationItem item = new LocationItem();
                item.index = 0;
                item.title = info.getName();
                item.locationId = info.getId();
                item.editable = false;
                list.add(item);
            }
            return list;
        }
        
        List<String> ids = locationManager.getRecentLocations();
        LocationInfoCollection infoCollection = LocationInfoCollection.geti();

        List<LocationItem> list = new ArrayList<>(ids.size());
        
        LocationItem homeItem = new LocationItem();
        homeItem.iconId = R.drawable.ic_my_location_grey_24dp;
        homeItem.description = Platform.translate("\"Home\" is opened on app launch");

        String homeId = locationManager.resolveId(Location.ID_HOME);
        // Geo counts as on only when tracking is enabled, fine location is granted and system
        // location is on.
        boolean gpsOn = locationManager.isGeoLocationEnabled()
                && PermissionUtil.isGranted(host.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                && locationManager.isAndroidGeoLocationEnabled();
        if (gpsOn || homeFixed) {
            String geoLocationId = locationManager.getLastGeoLocationId();
            if (geoLocationId != null) {
                homeId = geoLocationId;
            }
            homeItem.iconId = R.drawable.ic_near_me_grey_24dp;
            // Forced true so that a fixed home, like live geo, disables the icon and hides the
            // current-location action below.
            gpsOn = true;
        }
        LocationInfo homeInfo = homeId == null ? null : LocationInfoCollection.geti().get(homeId);
        String homeName = (homeInfo == null) ? null : homePrefix() + homeInfo.formatTitle();
        homeName = homeName == null ? Platform.translate("Home") + " ?" : homeName;

        homeItem.index = -1;
        homeItem.title = homeName;
        homeItem.locationId = homeInfo == null ? null : homeInfo.getId();
        homeItem.editable = !selectOnly;
        homeItem.isHome = true;
        // The home icon starts detection only while geo is not on.
        homeItem.iconEnabled = !gpsOn;
        if (homeFixed) {
            homeItem.iconEnabled = false;
        }
        // Keeps the spinner across rebuilds while a detection request is still running.
        if (!gpsOn && geoTask != null) {
            homeItem.inProgress = true;
        }
        if (!gpsOn && showCurrentLocation) {
            homeItem.showAction = true;
            homeItem.actionText = Platform.translate("Use current location");
            homeItem.actionIconId = R.drawable.ic_near_me_white_24dp_v;
            homeItem.isChangeAction = false;
            // Without permission or system location the action becomes "Change" with no icon,
            // matching the action handler, which opens the choice menu in that case.
            if (!hasLocationPermission()) {
                homeItem.actionText = Platform.translate("Change");
                homeItem.actionIconId = 0;
                homeItem.isChangeAction = true;
            }
        }
        if (selectOnly) {
            homeItem.iconEnabled = false;
            homeItem.showAction = false;
            homeItem.iconId = 0;
        }
        list.add(homeItem);

        for (int i = 0, n = ids.size(); i < n; i++) {
            String locationId = ids.get(i);
            LocationInfo info = infoCollection.get(locationId);
            if (info == null) {
                Logger.logSevere(String.format("collectRecents: info null for id %s", locationId));
                continue;
            }

            LocationItem item = new LocationItem();
            // index is the position in the recents list, so it can skip values when a recent with
            // no info is skipped.
            item.index = i;
            item.title = info.getName();
            item.locationId = locationId;
            item.editable = true;
            boolean favorite = locationManager.isFavorite(locationId); 
            item.iconId = favoriteIcon(favorite);
            item.isFavorite = favorite;
            item.iconEnabled = true;
            item.removable = true;
            // Only favorites show weather, and only while favorites are enabled.
            if (!favorite || !favoritesEnabled) {
                item.weather = null;
                item.weatherLoading = false;
            }
            else {
                recentWeather(item);
            }
            if (selectOnly) {
                item.iconId = 0;
                item.iconEnabled = false;
                item.removable = false;
                item.editable = false;
            }

            list.add(item);
        }

        return list;
    }

    /**
     * Four outcomes: loading shows a spinner; a cached value is copied; no value and no failure
     * starts a load and shows a spinner; a failed load shows nothing. Each call that finds neither
     * a value nor a failure starts a load.
     */
    private void recentWeather(LocationItem item) {
        String locationId = item.locationId;
        boolean loading = weatherLoader.isLoading(locationId);
        boolean failed = weatherLoader.isLoadFailed(locationId);
        WeatherDisplay value = weatherLoader.getWeatherInfo(locationId);

        Logger.logFormattedIfDebug("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b", locationId, loading, failed, value != null);
        item.weather = null;
        item.weatherLoading = false;
        if (loading) {
            // progress is shown
            item.weatherLoading = true;
        }
        else if (value != null) {
            item.weather = new WeatherDisplay(value.getTemperature(), value.getIconId()); 
        }
        else if (!failed) {
            item.weatherLoading = true;
            weatherLoader.loadWeather(locationId);
        }
    }

    /**
     * Any result other than denied counts as permitted; system location must also be on. Below API
     * 23 only system location is checked.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permitted = host.getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED;
            if (!permitted ) {
                return false;
            }
        }
        return locationManager.isAndroidGeoLocationEnabled();
    }

    private String homePrefix() {
        return Platform.translate("Home") + ": ";
    }

    /**
     * On a touch down below the panel's visible bottom, or anywhere the anchor receives it on a
     * landscape phone, the panel closes with the session's home fields; e.g. a panel bottom at 800
     * px and a touch at 900 px closes it. It returns false so the touch still reaches other
     * handlers.
     */
    private View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            if (isAnimating) {
                return false;
            }

            boolean visible = searchView.getGlobalVisibleRect(visibleRect);
            if (visible && event.getAction() == MotionEvent.ACTION_DOWN) {
                orientation = host.getResources().getConfiguration().orientation;
                boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                boolean bottomed = visibleRect.bottom < event.getRawY();
                boolean acceptReopen = false;
                if (bottomed || (DeviceMetrics.isPhone && isLandscape)) {
                    acceptReopen = true;
                }
                if (isSearchOpen() && acceptReopen) {
                    closeWithLocation(homeLocationId, homeSelected);
                }
            }

            return false;
        }

    };

    /**
     * The view leaves the progress or error state before the rows are shown.
     */
    private void showSuggestions(List<LocationItem> items) {
        log("showSuggestions: count %d", items.size());
        searchView.setState(0);        
        searchView.showSuggestions(items, true);
    }
    
    private void hideProgress() {
        log("hideProgress");                                                          
        searchView.setState(0);        
    }

    private void showError() {
        log("showError");                                                             
        searchView.showError(Platform.translate("Error"));
    }

    /**
     * The listener is removed before cancelling so geoListener does not run for the cancelled
     * request; a no-op when nothing runs.
     */
    private void cancelGeoRequest() {
        Utils.flushWorkerQueue();
        if (geoTask != null) {
            log("cancelGeoRequest: task cancelled");
            geoTask.onFinishSignal.remove(geoListener);
            geoTask.cancel();
            geoTask = null;
        }
    }

    public boolean isIpMode() {
        return ipMode;
    }

    /**
     * A null locationId means the panel closed without a pick; changed carries hasChanges from the
     * session.
     */
    public static class LocationSelectedEvent extends Event {
        public final boolean home;
        public final String locationId;
        public final boolean changed;

        public LocationSelectedEvent(String gid, boolean h, boolean changed) {
            super(Companion.createType());
            home = h;
            locationId = gid;
            this.changed = changed;
            }
    }

    /**
     * Takes effect on the next list build and the next openSearch.
     */
    public void setFavoritesEnabled(boolean favoritesEnabled) {
        this.favoritesEnabled = favoritesEnabled;
    }

    /**
     * Must be set before voice search, the settings screen or the search activity is launched,
     * since all of them go through it.
     */
    public void setActivityLauncher(ActivityLauncher value) {
        activityLauncher = value;
    }
}
