package yo.app.location.header;

import rs.lib.gl.ui.LayoutPanel;

/**
 * The header's row: the location button fills it, the more button at its end. The location
 * button's controller asks it for a new layout when the location's title changes.
 */
public class LocationContext extends LayoutPanel {
    private final HeaderPanel myHeader;

    public LocationContext(HeaderPanel header) {
        myHeader = header;
        name = "header";
    }

    @Override
    protected void doLayout() {
        HeaderLocationButton locationButton = myHeader.getLocationButton();
        HeaderPanel.Layout layout = myHeader.getLayout();
        float width = getWidth();
        float height = getHeight();
        float moreWidth = 0;
        if (layout.moreButton != null && layout.moreButton.isVisible()) {
            layout.moreButton.setHeight(height);
            layout.moreButton.validate();
            moreWidth = layout.moreButton.getWidth();
            layout.moreButton.setX(width - moreWidth);
            layout.moreButton.setY(0);
        }
        if (locationButton != null) {
            locationButton.setX(0);
            locationButton.setY(0);
            locationButton.setSize(width - moreWidth, height);
            locationButton.validate();
        }
    }
}
