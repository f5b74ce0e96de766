/*
 * Drives the winter stage's audio from the stage model. The constructor builds one shared sound
 * context with its own timer queue and creates wind, bird, dog, ground-ambience and cricket
 * controllers on it, plus a looping background track. start() subscribes to model changes and runs
 * one refresh; each refresh re-reads the model into the context and then updates every controller.
 * Only full, weather or astronomical deltas trigger a refresh. dispose() unsubscribes, then
 * releases the wind controller and the context.
 */
package yo.lib.gl.scene.winter;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.LoopSound;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class StageSoundHandler {

    private YoStageModel stageModel;
    private UniversalSoundContext soundContext;
    private WindSoundController windController;
    private BirdMultiSoundController1 birdController;
    private DogMultiSoundController dogController;
    private GroundSoundController ambienceController;
    private CricketSoundController cricketController;
    private LoopSound loopSound;

    public StageSoundHandler(YoStageModel stageModel, DynamicWindModel windModel) {
        this.stageModel = stageModel;
        SoundManager soundManager = stageModel.soundManager;

        this.soundContext = new UniversalSoundContext(soundManager, stageModel);
        // The timer queue is set before any controller is built, so every controller below is
        // created on a context that already has one.
        this.soundContext.timerQueue = new TimerQueue();

        this.windController = new WindSoundController(this.soundContext, windModel);


        this.birdController = new BirdMultiSoundController1(this.soundContext);
        this.dogController = new DogMultiSoundController(this.soundContext);
        this.ambienceController = new GroundSoundController(this.soundContext);
        this.cricketController = new CricketSoundController(this.soundContext);

        LoopSound s = new LoopSound(soundManager, "yolib/naked_loop_2.ogg");
        s.priority = 5;
        this.loopSound = s;

        this.soundContext.add(this.loopSound);
    }

    public void dispose() {
        // Unsubscribing first stops a later model change from reaching updateSounds once the
        // context and wind controller below are nulled.
        stageModel.onChange.remove(this.onChangeListener);
        this.windController.dispose();
        this.windController = null;

        this.soundContext.dispose();
        this.soundContext = null;
    }

    public void start() {
        this.stageModel.onChange.add(this.onChangeListener);
        updateSounds();
    }

    private EventListener<Event> onChangeListener = (ev) -> {
        onStageModelChanged(ev);
    };

    private void onStageModelChanged(Event ev) {
        // Both casts assume each onChange event is a DataEvent whose data is a YoStageModelDelta;
        // any other event throws ClassCastException.
        DataEvent event = (DataEvent)ev;
        YoStageModelDelta delta = (YoStageModelDelta)event.data;
        if (delta.all || delta.weather) {
            updateSounds();
        } else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
            updateSounds();
        }
    }

    private void updateSounds() {
        // The context reads the model before the controllers update, so each update below works
        // from the current stage state.
        this.soundContext.readStageModel();
        this.windController.update();
        LoopSound s = this.loopSound;
        // The loop is set to play with centre pan and a fixed volume of 0.04 on every refresh, so
        // model changes never alter its level.
        s.setPlay(true);
        s.setPan(0.0f);
        float volume = 0.04f;
        s.setVolume(volume);
        this.birdController.update();
        this.dogController.update();
        this.ambienceController.update();
        this.cricketController.update();
    }

    public void setPlay(boolean play) {
        this.soundContext.setPlay(play);
    }
}
