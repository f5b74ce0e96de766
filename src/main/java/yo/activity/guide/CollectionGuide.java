/*
 * Shows a one-off header message about the landscape collection and finishes the guide when that
 * message closes. `launch` hands the work to the app's thread controller. The queued callback
 * shows nothing while the host is busy. The close listener detaches itself from the message before
 * finishing the guide.
 */
package yo.activity.guide;

import kotlin.Unit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;

import yo.app.location.header.HeaderMessage;
import yo.app.location.header.HeaderModel;

public class CollectionGuide extends Guide {
    public CollectionGuide(GuideHost host) {
        super(host);
    }

    @Override
    protected void launch() {
        getApp().getThreadController().execute(() -> this.onCollectionReady());
    }

    /**
     * Returns a Kotlin Unit (null here) to fit the thread controller's callback type; a busy host
     * leaves the guide unfinished by this path.
     */
    private Unit onCollectionReady() {
       if (isHostBusy()) {
           return null;
       }
       showCollectionDialog();
       return null;
    }

    private void showCollectionDialog() {
        HeaderModel model = getApp().getView().screen.getHeaderModel();
        HeaderMessage message = new HeaderMessage(model);
        message.setTitle(Platform.translate("Landscape collection"));
        message.type = HeaderMessage.TYPE_DEFAULT;
        message.closeEvent.add(collectionListener);
        message.show();
    }

    private EventListener collectionListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onHeaderEvent((Event)e);
        }

        public void onHeaderEvent(Event e) {
            ((HeaderMessage.HeaderEvent) e).owner.closeEvent.remove(this);
            finishGuide();
        }
    };

}
