/*
 * Builds the forecast info, secondary, weather state and layout panels, and stacks their visible
 * ones inside the single infoFlowLayer container. The constructor adds the panels in stacking
 * order and subscribes to each one's visibility and resize signals, so any change invalidates the
 * layer and the screen and re-checks visibility. The screen calls layoutChildren(y) to place the
 * panels top-down. On phones they are centred; otherwise each sits between the time indicator and
 * the right-hand critical panel, and drops below the weather state area or the critical panel when
 * too wide. Taps on the weather state panel open settings or an error dialog through the
 * dispatcher. dispose unsubscribes everything and disposes the panels.
 */
package yo.app.location.header;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.Panel;
import rs.lib.gl.ui.UiManager;
import rs.lib.gl.ui.layout.FlowLayout;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.host.model.options.AppPreferences;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class InfoFlowController {

    private WeatherStatePanel weatherStatePanel;
    private ScreenController container;
    private InfoPanel infoPanel;
    private LayoutPanel layoutPanel;
    private SecondaryPanel secondaryPanel;

    /**
     * Registered only when the home screen is editable. It does nothing for a geo-location whose
     * location id is not yet resolved.
     */
    private EventListener locationActionListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onLocationAction((Event)e);
        }

        public void onLocationAction(Event e) {
            Location location = container.getApp().getModel().getLocation();
            if (location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null) {
                return;
            }
            // The settings are opened later through the dispatcher, not inside the signal
            // dispatch.
            RsSystemContext.getInstance().dispatcher.post(() -> openSettings());
        }
        private kotlin.Unit openSettings() {
            // The cast relies on this listener being attached only when the fragment is a
            // MainFragment.
            MainFragment f = (MainFragment) container.getApp().getFragment();
            f.openWeatherSettings();
            return null;
        }
    };
    private EventListener errorListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            // The error is read when the event fires, before posting, so the dialog shows the
            // error current at the tap.
            AppException error = weatherStatePanel.getCurrentError();
            RsSystemContext.getInstance().dispatcher.post(() -> showErrorDialog(error));
        }

        private kotlin.Unit showErrorDialog( AppException error) {
            Activity pp = container.getApp().getActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(pp);
            b.setTitle(Platform.translate("Error"));
            String message = error.getUserMessage();
            // Falls back to the exception message when no user-facing message is set.
            if (message == null) {
                message = error.getMessage();
            }
            b.setMessage(message);
            b.create().show();
            return null;
        }
    };

    /**
     * Visibility and size changes of any panel both lead to invalidateLayout.
     */
    private EventListener visibilityListener = (EventListener<Event>) b -> onVisibleChange(b);
    private EventListener resizeListener = (EventListener<Event>) b -> onResize(b);
    private EventListener pressCancelListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onPressCancel((Event)e);
        }

        public void onPressCancel(Event e) {
            // A swipe that starts cancels the pending press on the weather panel, so the swipe
            // does not act as a tap.
            weatherStatePanel.cancelPress();
        }
    };
    public Container infoFlowLayer;
    /**
     * The list order is the vertical order used by layoutChildren.
     */
    private ArrayList<Container> children = new ArrayList<>();

    public InfoFlowController(ScreenController container) {
        this.container = container;
        AppModel lm = container.getApp().getModel();
        FlowLayout layoutManager = new FlowLayout();
        layoutManager.setGap(5);
        Container flowLayer = new Container();
        flowLayer.name = "info-flow";
        this.infoFlowLayer = flowLayer;
        this.infoPanel = new ForecastInfoPanel(container.getApp());
        children.add(infoPanel);
        secondaryPanel = new SecondaryPanel(container);
        children.add(secondaryPanel);
        MomentModel model = lm.getMomentModel();
        WeatherStatePanel weatherStatePanel = new WeatherStatePanel(model);
        this.weatherStatePanel = weatherStatePanel;
        // Error feedback is shown only when the setting is on and the build is neither debug nor
        // test.
        weatherStatePanel.showWeatherErrorFeedback = HostApp.geti().getSettings().getBoolean("show_weather_error_feedback") && !Logger.isDebug && !Logger.isTest;
        this.children.add(weatherStatePanel);
        weatherStatePanel.setHudReadConflict(container.getHudReadConflict());

        // Editable only when hosted by MainFragment; the action and error listeners are attached
        // only in that case.
        boolean isHomeEditable = container.getApp().getFragment() instanceof MainFragment;
        weatherStatePanel.setEditable(isHomeEditable);

        if(isHomeEditable) {
            weatherStatePanel.onAction.add(locationActionListener);
            weatherStatePanel.onErrorAction.add(errorListener);
        }

        LayoutPanel layoutPanel = new LayoutPanel(container);
        this.layoutPanel = layoutPanel;
        UiManager uiTree = container.stage.getUiManager();
        layoutPanel.setFontStyle(uiTree.fontStyles.getSmallStyle());
        children.add(layoutPanel);
        int n = children.size();
        // Each panel is subscribed and added to the layer in list order.
        for(int i = 0; i < n; i++) {
            Container panel = children.get(i);
            panel.onVisibleChange.add(visibilityListener);
            panel.onResize.add(resizeListener);
            flowLayer.addChild(panel);
        }

        container.getSwipeController().getDetector().onStart.add(pressCancelListener);
        // Sets the initial layer visibility before any panel event arrives.
        updateVisibility();

    }

    /**
     * Call this only once: children is set to null, so a second call would fail at
     * children.size().
     */
    public void dispose() {
        int n = children.size();
        for(int i = 0; i < n; i++) {
            Container panel = children.get(i);
            // Listeners are removed before each panel is disposed, so disposal does not trigger
            // invalidateLayout.
            panel.onVisibleChange.remove(visibilityListener);
            panel.onResize.remove(resizeListener);
            panel.dispose();
        }

        children.clear();
        children = null;

        weatherStatePanel.onAction.remove(locationActionListener);
        weatherStatePanel.onErrorAction.remove(errorListener);
        weatherStatePanel = null;
        infoPanel = null;
        layoutPanel = null;
        secondaryPanel = null;
        container.getSwipeController().getDetector().onStart.remove(pressCancelListener);
    }

    /**
     * Places the visible panels one below another, starting at y,
     * keeping them clear of the time indicator, the weather state area and the critical panel.
     */
    public void layoutChildren(float y) {
        boolean isRTl = Platform.isRtl;
        final float density = this.container.stage.getUiManager().density;
        FlowLayout layoutManager = new FlowLayout();
        layoutManager.setGap(5);
        Container layer = new Container();
        layer.name = "info-flow";
        float gap = 4 * density;
        float padding = 16 * density;
        float containerWidth = container.getWidth();
        Panel weatherStateArea = container.getWeatherController().getWeatherStateArea();
        // The weather state area is validated first so its position read below is current.
        if(weatherStateArea.isVisible()) {
            weatherStateArea.validate();
        }
        // py is the next panel's y; bufferY adds up the heights plus gaps of the visible panels
        // placed so far.
        int n = this.children.size();
        float py = y;
        float bufferY = 0;
        boolean firstTime = true;
        for (int i = 0; i < n; i++) {
            Container panel = this.children.get(i);
            if (!panel.isVisible()) continue;
            boolean isPanelSmallWidth = false;
            LayoutPanel layoutPanel = this.layoutPanel;
            // The layout panel gets the container width minus 64dp and is always placed below the
            // weather state area.
            if (panel == layoutPanel && layoutPanel.isVisible()) {
                this.layoutPanel.setWidth(containerWidth - 4 * padding);
                isPanelSmallWidth = true;
            }

            // Centred by default, which is the final x on phones.
            float x = containerWidth / 2 - panel.getWidth() / 2;
            if (rs.lib.DeviceMetrics.isPhone) {
                if (firstTime) {
                    firstTime = false;
                }
            }
            else {
                Container leftCriticalPanel = container.getPanelController().getLeftPanel();
                Container rightCriticalPanel = container.getPanelController().getRightPanel();
                // When the drawer is closed, the right panel is used as the obstacle.
                if (!container.getPanelController().getDrawer().isOpen()) {
                    leftCriticalPanel = rightCriticalPanel;
                }
                // space taken by the critical panel at the right edge
                float bufferX2 = containerWidth - leftCriticalPanel.getX();
                TimeIndicator timeIndicator = container.getTimeBar().getTimeIndicator();
                float timeIndicatorRight = timeIndicator.getX() + timeIndicator.getWidth();

                // too wide for the space after the time indicator - align with the top of the weather state area
                if(containerWidth - (timeIndicatorRight + bufferX2 + 2 * padding) < panel.getWidth()) {
                    float weatherStateAreaRight = weatherStateArea.getX() + weatherStateArea.getWidth();
                    py = weatherStateArea.getY();
                    if(containerWidth - (weatherStateAreaRight + bufferX2 + 2 * padding) < panel.getWidth()) {
                        // too wide beside the weather state area - move below it
                        py = weatherStateArea.getY() + weatherStateArea.getHeight() + gap;
                        if(containerWidth - (bufferX2 + 0 + 2 * padding) < panel.getWidth()) {
                            // still too wide - move below the critical panel, which then takes no space
                            py = leftCriticalPanel.getY() + leftCriticalPanel.getHeight() + gap;
                            bufferX2 = 0;
                        }
                    }
                }

                // Centres the panel in the free span between the time indicator and the critical
                // panel. Example: width 1000, indicator right edge 200, critical panel at x 700
                // (bufferX2 300), padding 32 and panel width 400 give a free span of 436 and x =
                // 200 + 32 + 218 - 200 = 250, and 650 stays left of 668.
                x = timeIndicatorRight + padding + (containerWidth - (timeIndicatorRight + bufferX2 + 2 * padding)) / 2 - panel.getWidth() / 2;
                // keep the panel left of the critical panel
                if (x + panel.getWidth() > leftCriticalPanel.getX() - padding) {
                    x = leftCriticalPanel.getX() - padding - panel.getWidth();
                }
                // Clamped so the panel never starts left of the container edge.
                if (x < 0) x = 0;
            }

            if (isPanelSmallWidth) {
                py = weatherStateArea.getY() + weatherStateArea.getHeight() + gap;
            }

            // Positions are cut to whole pixels.
            panel.setX((int) x);
            panel.setY((int) py);
            bufferY += panel.getHeight() + gap;
            // The next panel starts at y plus the accumulated heights, not below wherever this
            // panel was moved to.
            py = y + bufferY;
        }
        // The layer height is the total height of the visible panels plus one gap each.
        this.infoFlowLayer.setHeight(bufferY);
    }

    public void refresh() {
        updateVisibility();
    }

    public Panel getWeatherStateArea() {
        return weatherStatePanel;
    }

    private void onVisibleChange(Event e) {
        invalidateLayout();
    }

    private void onResize(Event e) {
        invalidateLayout();
    }

    private void updateVisibility() {
        // Shown only on watches or when the info flow preference is on, and only in screen mode 0.
        boolean topFlowVisible = (rs.lib.DeviceMetrics.isWatch || AppPreferences.isInfoFlowEnabled()) && container.getMode() == 0;
        this.infoFlowLayer.setVisible(topFlowVisible);
    }

    /**
     * Runs on every panel visibility or size change; it invalidates both the layer and the screen
     * and re-checks visibility.
     */
    private void invalidateLayout() {
        this.infoFlowLayer.invalidate();
        this.container.invalidate();
        this.updateVisibility();
    }
}
