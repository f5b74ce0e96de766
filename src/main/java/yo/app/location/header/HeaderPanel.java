package yo.app.location.header;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.LayoutPanel;

import yo.activity.MainFragment;
import yo.app.App;

/**
 * The HUD's header: the location button (title of the shown location; a tap opens the location
 * search) and the more button (the menu).
 */
public class HeaderPanel {
    /**
     * The header's buttons as its row places them.
     */
    public static class Layout {
        public Button moreButton;
        public float buttonWidth;
    }

    /**
     * Padding of the header's buttons, in density units.
     */
    public float padding = 12;

    private final App myApp;
    private final LocationContext myPanel;
    private final Layout myLayout = new Layout();
    private final LocationButtonController myLocationButtonController;
    private final MoreButtonController myMoreButtonController;
    private final EventListener<Event> onLocationClick = e -> openLocationSearch();

    public HeaderPanel(App app) {
        myApp = app;
        myPanel = new LocationContext(this);
        float scale = app.getView().getStage().getUiManager().dpiScale;
        myLayout.buttonWidth = (float) Math.floor(56 * scale);
        myLayout.moreButton = new Button();
        myLayout.moreButton.name = "more-button";
        myLayout.moreButton.init();

        myLocationButtonController = new LocationButtonController(app, myPanel);
        myLocationButtonController.onClick.add(onLocationClick);
        myPanel.addChild(myLocationButtonController.getLocationButton());
        myPanel.addChild(myLayout.moreButton);
        myMoreButtonController = new MoreButtonController(this);
        myMoreButtonController.attach();
    }

    public void dispose() {
        myLocationButtonController.onClick.remove(onLocationClick);
        myLocationButtonController.dispose();
        myMoreButtonController.detach();
        if (myPanel.parent != null) {
            myPanel.parent.removeChild(myPanel);
        }
        myPanel.dispose();
    }

    public App getApp() {
        return myApp;
    }

    public Layout getLayout() {
        return myLayout;
    }

    public LayoutPanel getPanel() {
        return myPanel;
    }

    public HeaderLocationButton getLocationButton() {
        return myLocationButtonController.getLocationButton();
    }

    private void openLocationSearch() {
        // The organizer is an Android screen: it opens on the main thread.
        RsSystemContext.getInstance().dispatcher.post(() -> {
            MainFragment fragment = (MainFragment) myApp.getFragment();
            if (fragment != null) {
                fragment.openLocationOrganizer();
            }
            return null;
        });
    }
}
