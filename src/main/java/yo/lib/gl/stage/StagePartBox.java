/*
 * Container base class for parts of a YoStage, with access to the stage's model and sound manager.
 * While its content is visible it listens to model changes and forwards each one to doStageChange.
 */
package yo.lib.gl.stage;

import rs.lib.event.ChangeEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.Container;
import rs.lib.sound.SoundManager;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends Container {

    protected YoStage myYoStage;

    public StagePartBox(YoStage yoStage) {
        myYoStage = yoStage;
    }

    private EventListener<Event> onStageModelChange = new EventListener<Event>() {
        public void onEvent(Event event) {
            doStageChange((ChangeEvent) event);
        }
    };

    @Override
    public void setContentVisible(boolean visible) {
        // The early return keeps the listener from being added twice or removed when it was never
        // added.
        if (myIsContentVisible == visible) return;

        super.setContentVisible(visible);

        if (visible) {
            getModel().onChange.add(onStageModelChange);
        } else {
            getModel().onChange.remove(onStageModelChange);
        }
    }

    public SoundManager getSoundManager() {
        return getModel().soundManager;
    }

    public YoStageModel getModel() {
        return myYoStage.getModel();
    }

    /**
     * Hook for subclasses that does nothing by default; it is called only while the content is
     * visible.
     */
    protected void doStageChange(ChangeEvent event) {

    }
}
