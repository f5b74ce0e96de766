/*
 * Shows the translated "Offline mode" text while the preferences report offline, and clears the
 * text otherwise. It re-runs that check whenever the read options change.
 */
package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;

import yo.host.model.options.AppPreferences;
import yo.lib.model.repository.Options;

/**
 * Tells that the app is offline, so the weather is not brought up to date.
 */
public class SecondaryPanel extends InfoPanel {
    /**
     * Update is posted through the panel's thread controller rather than run inside the options'
     * change dispatch.
     */
    private final EventListener<Event> onOptionsChange = e -> getThreadController().post(() -> update());

    public SecondaryPanel(ScreenController controller) {
        name = "secondaryInfo";
        Options.getRead().onChange.add(onOptionsChange);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Unhooks the listener before the children go, so later option changes post nothing to
        // this disposed panel.
        Options.getRead().onChange.remove(onOptionsChange);
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void update() {
        setText(AppPreferences.isOffline() ? Platform.translate("Offline mode") : null);
    }
}
