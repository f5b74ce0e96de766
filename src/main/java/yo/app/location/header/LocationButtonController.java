/*
 * Creates the header location button and keeps its text, icons and colours in step with the
 * selected location and the theme. refreshLocationInfo reads the selected location, decides
 * whether the geo icon shows, and sets either a search hint or a title with an optional subtitle.
 * It runs at construction, after each location manager change (posted through the container's
 * thread controller), and when initial search starts or ends. Raw motion events become the pressed
 * state and a click. A click first ends any initial-search highlight, then dispatches onClick.
 * dispose removes the three listeners.
 */
package yo.app.location.header;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.Image;
import rs.lib.display.MotionEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.ui.ButtonSkin;
import rs.lib.gl.ui.UiManager;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

import yo.app.App;
import yo.host.HostApp;
import yo.host.HostSettings;
import yo.lib.gl.GlThread;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationButtonController {
    private App activity;
    private LocationContext container;
    private HeaderLocationButton locationButton;
    private Image geoLocationIcon;
    private Image searchIcon;
    private EventListener colorChangeListener = (EventListener<Event>) e -> onThemeChanged(e);
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            postLocationRefresh((Event)event);
        }

        public void postLocationRefresh(final Event e) {
            // The refresh is posted through the container's thread controller rather than run
            // inside the location manager's signal.
            container.getThreadController().post(() -> refreshLocation());
        }
        private kotlin.Unit refreshLocation() {
            refreshLocationInfo();
            return null;
        }
    };

    private EventListener motionListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onMotion((Event) e);
        }

        public void onMotion(Event e_) {
            MotionEvent e = (MotionEvent)e_;
            // Motion is ignored while the button is not interactive.
            if (!locationButton.isInteractive()) return;
            if (e.isDown()) {
                onPressDown(e);
            }
            else if (e.isMove()) {
                onPressMove(e);
            }
            else if (e.isUp()) {
                onPressUp(e);
            }
        }
    };

    public Signal onClick = new Signal();
    private boolean initialSearchActive = false;

    public LocationButtonController(App activity, LocationContext container) {
        UiManager uiTree = activity.getView().getStage().getUiManager();
        float dp = uiTree.density;
        this.activity = activity;
        this.container = container;
        rs.lib.gl.spritetree.SpriteTree treeTexture = GlThread.geti().uiSpriteTree;
        HeaderLocationButton locationButton = new HeaderLocationButton(this.container);
        this.locationButton = locationButton;
        locationButton.name = "location-button";
        locationButton.setInteractive(true);
        locationButton.supportsRtl = true;
        // Example at density 2: 104 pixels on tablets, 72 elsewhere.
        locationButton.paddingLeft = rs.lib.DeviceMetrics.isTablet ? (int)(52 * dp) : (int)(36 * dp);
        Image geoLocationImage = new Image(treeTexture.getTexture("geo-location-arrow"));
        locationButton.addChild(locationButton.geoLocationIcon = this.geoLocationIcon = geoLocationImage);
        // A placeholder hint shown until refreshLocationInfo sets the real text.
        locationButton.setHintText("?");

        // The search icon is created only when the role is 1; otherwise it stays null and the
        // button's layout skips it.
        if (activity.getRole() == 1) {
            Image searchIcon = new Image(treeTexture.getTexture("search"));
            this.locationButton.addChild(searchIcon);
            this.locationButton.searchIcon = this.searchIcon = searchIcon;
        }

        HostApp.geti().getModel().getLocationManager().onChange.add(locationChangeListener);
        // The first refresh runs after the change listener is registered, so no change is missed.
        refreshLocationInfo();
        locationButton.onMotion.add(motionListener);
        uiTree.onChange.add(colorChangeListener);
    }

    public void dispose() {
        HostApp.geti().getModel().getLocationManager().onChange.remove(locationChangeListener);
        locationButton.onMotion.remove(motionListener);
        activity.getView().getStage().getUiManager().onChange.remove(colorChangeListener);
    }

    private void onPressDown(MotionEvent e) {
        locationButton.setPressed(true);
    }

    private void onPressMove(MotionEvent e) {
        // While dragging, the pressed look follows whether the pointer is still over the button.
        locationButton.setPressed(locationButton.isHit());
    }

    private void onPressUp(MotionEvent e) {
        locationButton.setPressed(false);
        // Releasing outside the button cancels the click.
        if (!locationButton.isHit()) {
            return;
        }
        onButtonClick();
    }

    private void refreshLocationInfo() {
        LocationManager locations = HostApp.geti().getModel().getLocationManager();
        String selectedId = locations.getSelectedId();
        String id = locations.resolveId(selectedId);
        LocationInfo info = LocationInfoCollection.geti().get(id);
        // Every resolved id must have an entry in LocationInfoCollection; a missing one throws.
        if (info == null) {
            throw new RuntimeException("info missing for locationId="+id);
        }

        boolean geoLocationIconVisible;

        boolean isForecastVisible;
        boolean isLocationPermissionGranted = true;
        // Runtime permissions exist only from API 23; below it the permission is treated as
        // granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = this.activity.getContext();
            isLocationPermissionGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        isForecastVisible = Location.ID_HOME.equals(selectedId);
        // The geo icon shows only for the home location, with geolocation enabled in the app and
        // on the device, and with fine location permission granted.
        geoLocationIconVisible = isForecastVisible && locations.isGeoLocationEnabled() && locations.isAndroidGeoLocationEnabled() && isLocationPermissionGranted;

        this.geoLocationIcon.setVisible(geoLocationIconVisible);
        if(locations.getFixedHomeId() == null) {
            // Without a fixed home, the search hint replaces any title and subtitle, since
            // setHintText clears them.
            this.locationButton.setHintText(Platform.translate("Tap to search for a location"));
        }
        else {
            String title = info.formatTitle();
            String subtitle = info.formatSubtitle();
            HostSettings hostSettings = HostApp.geti().getSettings();

            boolean hideSubtitle = false;
            // For a geolocated home, the subtitle follows the "show_region_in_header" setting. It
            // is always hidden for a district whose feature code passes isPlaceFeature.
            if (isForecastVisible && locations.isGeoLocationEnabled()) {
                hideSubtitle = !hostSettings.getBoolean("show_region_in_header");
                if (info.getServerInfo().isDistrict() && isPlaceFeature(info)) {
                    hideSubtitle = true;
                }
            }
            if (hideSubtitle) {
                subtitle = null;
            }

            if (title == null) {
                Logger.logAnalyticsEvent("HeaderLocationButton, title is null", "id=" + info.getId() + ", name=" + info.getName());
                // An empty string rather than null, because setTitle clears a pending hint only
                // for a non-null title.
                title = "";
            }

            this.locationButton.setTitle(title);
            this.locationButton.setSubtitle(subtitle);
        }

        this.updateColors();
        this.locationButton.invalidate();
        this.container.invalidate();
    }

    private void updateColors() {
        // Without a stage the text fields may not exist yet, so colours are applied by a later
        // refresh or theme change.
        if(this.locationButton.stage == null) return;
        this.locationButton.applyColors();
        UiManager uiTree = this.locationButton.stage.getUiManager();
        int color = uiTree.getInt("color");
        float alpha = uiTree.getFloat("alpha");
        Image geoIcon = this.geoLocationIcon;
        geoIcon.setColor(color);
        // The geo icon uses 70% of the theme alpha, for example 0.7 when alpha is 1.
        geoIcon.setAlpha(0.7f * alpha);
        Image searchIcon = this.searchIcon;
        if(searchIcon != null) {
            searchIcon.setColor(color);
            searchIcon.setAlpha(alpha);
        }
    }

    /**
     * Logs the event, highlights the button skin, then refreshes the text.
     */
    public void startInitialSearch() {
        Bundle b = new Bundle();
        RsSystemContext.getInstance().analytics.logEvent("enter_initial_search", b);
        this.initialSearchActive = true;
        ButtonSkin skin = (ButtonSkin)this.locationButton.getDefaultSkin();
        skin.startHighlight();
        refreshLocationInfo();
    }

    private void endInitialSearch() {
        Bundle b = new Bundle();
        RsSystemContext.getInstance().analytics.logEvent("exit_initial_search", b);
        // The exit event is logged even when no initial search is active.
        if (!this.initialSearchActive) {
            Logger.logSevere("Not in highlight state");
            return;
        }
        this.initialSearchActive = false;
        ButtonSkin skin = (ButtonSkin)this.locationButton.getDefaultSkin();
        skin.stopHighlight();
        refreshLocationInfo();
    }

    private void onThemeChanged(Event event) {
        this.updateColors();
    }

    private void onButtonClick() {
        // A click ends the initial-search highlight before listeners receive onClick.
        if (this.initialSearchActive) {
            this.endInitialSearch();
        }
        this.onClick.dispatch(null);
    }

    public HeaderLocationButton getLocationButton() {
        return this.locationButton;
    }

    private boolean isPlaceFeature(LocationInfo info) {
        // Feature codes for which the region subtitle is dropped
        String featureCode = info.getServerInfo().getFeatureCode();
        if(featureCode == null) return false;
        // "PPLX" must match exactly, while codes starting with "ADM" match by prefix.
        return Utils.equal(featureCode, "PPLX") || featureCode.indexOf("ADM") == 0;
    }
}
