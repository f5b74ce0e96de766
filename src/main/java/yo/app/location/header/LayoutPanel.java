/*
 * An InfoPanel whose text follows the stage's landscape. update() runs on stage add and after each
 * landscape change, and it reads the author from the default view of the landscape's manifest.
 */
package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

/**
 * The credit of the shown photo landscape ("Photo: author"), under the weather state; it shows
 * only for a landscape whose view names its author.
 */
public class LayoutPanel extends InfoPanel {
    private final ScreenController myController;
    private final EventListener<Event> onLandscapeChange = e -> update();

    public LayoutPanel(ScreenController controller) {
        myController = controller;
        name = "landscapeCredit";
        // The listener is removed again in doBeforeChildrenDispose, so landscape changes stop
        // updating the panel once it is being disposed.
        controller.yoStage.onLandscapeChange.add(onLandscapeChange);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        myController.yoStage.onLandscapeChange.remove(onLandscapeChange);
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void update() {
        Landscape landscape = myController.yoStage.getLandscape();
        String author = null;
        // A landscape with no info or no manifest gives no author, which hides the panel.
        if (landscape != null && landscape.info != null && landscape.info.hasManifest()) {
            LandscapeViewManifest view = landscape.info.getManifest().getDefaultView();
            author = view == null ? null : view.getPhotoAuthor();
        }
        // An empty author hides the panel just as a missing one does. An author A gives the
        // translation of "Photo" followed by ": A".
        setText(author == null || author.isEmpty() ? null : Platform.translate("Photo") + ": " + author);
    }
}
