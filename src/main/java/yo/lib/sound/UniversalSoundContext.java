/*
 * Shares stage state and loop ownership among the scene sound controllers. Each controller makes
 * its loop through createLoop. The owner calls readStageModel and then each controller's update,
 * which hands its decision to playLoop. setPlay gates every loop and stops all of them when it is
 * turned off; dispose stops and forgets them.
 */
package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.sound.LoopSound;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What the scene sound controllers need to know of the stage, read at once from the stage model,
 * and the loops they play. While the context is paused its loops are silent.
 */
public class UniversalSoundContext {
	public final SoundManager soundManager;
	public final YoStageModel stageModel;
	public TimerQueue timerQueue;

	public boolean isNight = false;
	public boolean isRain = false;
	public boolean isSnowFalling = false;
	public boolean isThunder = false;
	public float temperature = Float.NaN;
	public String seasonId;
	/**
	 * Starts at 90 and keeps the last read value when the stage has no sun state.
	 */
	public double sunElevation = 90;

	private final ArrayList<LoopSound> myLoops = new ArrayList<>();
	private boolean myIsPlay = false;

	public UniversalSoundContext(SoundManager soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	}

	public void add(LoopSound loop) {
		myLoops.add(loop);
	}

	public void dispose() {
		for (LoopSound loop : myLoops) {
			loop.setPlay(false);
		}
		myLoops.clear();
	}

	public void readStageModel() {
		if (stageModel.getAstro() != null && stageModel.getAstro().sunMoonState != null) {
			sunElevation = stageModel.getAstro().sunMoonState.sunPosition.elevation;
		}
		// Night is a sun elevation under -6, taken from whichever sunElevation is current.
		isNight = sunElevation < -6;
		seasonId = stageModel.getDay() == null ? null : stageModel.getDay().getSeasonId();
		MomentWeather weather = stageModel.getWeather();
		// The weather fields are reset on each read, so a stage without weather leaves the flags
		// false and the temperature NaN.
		isRain = false;
		isSnowFalling = false;
		isThunder = false;
		temperature = Float.NaN;
		if (weather != null && weather.sky != null) {
			isRain = weather.sky.precipitation.have() && weather.sky.precipitation.isRain();
			isSnowFalling = weather.sky.precipitation.have() && weather.sky.precipitation.isSnow();
			isThunder = weather.sky.thunderstorm.have();
		}
		if (weather != null && weather.temperature != null) {
			temperature = weather.temperature.getValue();
		}
	}

	public void setPlay(boolean value) {
		// Turning play on starts no loop by itself; the controllers must be updated afterwards, as
		// AmericanaSoundController.setPlay does.
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (!value) {
			for (LoopSound loop : myLoops) {
				loop.setPlay(false);
			}
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * Plays or stops a loop of this context; it plays only while the context plays.
	 */
	public void playLoop(LoopSound loop, boolean on, float volume) {
		// A zero volume also stops the loop, which is what WindSoundController.findVolume gives
		// below 2.
		boolean play = on && myIsPlay && volume > 0;
		loop.setPlay(play);
		if (play) {
			loop.setVolume(volume);
		}
	}

	public LoopSound createLoop(String name) {
		LoopSound loop = new LoopSound(soundManager, name);
		add(loop);
		return loop;
	}
}
