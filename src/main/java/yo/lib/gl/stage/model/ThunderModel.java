package yo.lib.gl.stage.model;

import java.util.Random;

/**
 * Lightning flashes while a thunderstorm is on: a flash starts at random and its light fades out.
 */
public class ThunderModel {
	private static final long FLASH_MS = 400;
	private static final float FLASHES_PER_SECOND = 0.08f;

	private final YoStageModel myModel;
	private final Random myRandom = new Random();
	private boolean myIsEnabled = false;
	private long myFlashAgeMs = -1;

	public ThunderModel(YoStageModel model) {
		myModel = model;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (!value && myFlashAgeMs != -1) {
			myFlashAgeMs = -1;
			myModel.light.onThunderChange();
		}
	}

	public boolean isFlash() {
		return myFlashAgeMs != -1;
	}

	/**
	 * 1 when the flash starts, falling to 0 at its end.
	 */
	public float findFlashCoverAlpha() {
		if (myFlashAgeMs == -1) return 0;
		return Math.max(0, 1 - myFlashAgeMs / (float) FLASH_MS);
	}

	void tick(long deltaMs) {
		if (!myIsEnabled) return;
		if (myFlashAgeMs != -1) {
			myFlashAgeMs += deltaMs;
			if (myFlashAgeMs > FLASH_MS) {
				myFlashAgeMs = -1;
			}
			myModel.light.onThunderChange();
			return;
		}
		if (myRandom.nextFloat() < FLASHES_PER_SECOND * deltaMs / 1000f) {
			myFlashAgeMs = 0;
			myModel.light.onThunderChange();
		}
	}
}
