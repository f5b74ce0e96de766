/*
 * Assembles the town soundscape on one shared context. The constructor makes the controllers and
 * the traffic loop. start subscribes to stage model changes and runs a first update, and dispose
 * undoes both. Each update reads the stage into the context first and only then lets every
 * controller decide its loop, so the order inside update matters.
 */
package yo.lib.sound.americana;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.LoopSound;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

/**
 * Sounds of the small town: wind, birds, dogs and crickets as in the country, and the hum of the
 * traffic by day.
 */
public class AmericanaSoundController {
	private final YoStageModel myModel;
	private UniversalSoundContext myContext;
	private final WindSoundController myWind;
	private final BirdMultiSoundController1 myBirds;
	private final DogMultiSoundController myDogs;
	private final CricketSoundController myCrickets;
	private final LoopSound myTraffic;

	private EventListener<Event> onModelChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
		// Other deltas leave the sounds as they are; the wind loop follows its own model's events.
		if (delta.all || delta.weather || delta.light) update();
	};

	public AmericanaSoundController(YoStageModel model, DynamicWindModel windModel) {
		myModel = model;
		myContext = new UniversalSoundContext(model.soundManager, model);
		myWind = new WindSoundController(myContext, windModel);
		myBirds = new BirdMultiSoundController1(myContext);
		myDogs = new DogMultiSoundController(myContext);
		myCrickets = new CricketSoundController(myContext);
		myTraffic = myContext.createLoop("yolib/town_traffic_loop.ogg");
	}

	public void start() {
		myModel.onChange.add(onModelChange);
		update();
	}

	public void dispose() {
		myModel.onChange.remove(onModelChange);
		// The wind controller holds a listener on the wind model, so it is detached before the
		// context stops and drops the loops.
		myWind.dispose();
		myContext.dispose();
	}

	public void setPlay(boolean value) {
		myContext.setPlay(value);
		if (value) update();
	}

	private void update() {
		myContext.readStageModel();
		myWind.update();
		myBirds.update();
		myDogs.update();
		myCrickets.update();
		// Traffic sounds while the sun is above -6, which is exactly when the context's isNight is
		// false.
		myContext.playLoop(myTraffic, myContext.sunElevation > -6, 0.15f);
	}
}
