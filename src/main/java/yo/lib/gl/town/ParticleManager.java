package yo.lib.gl.town;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;

/**
 * Short-lived bits of the street (exhaust puffs, leaves, snow dust), removed when they fade or
 * on clean().
 */
public class ParticleManager {
	private final ArrayList<DisplayObject> myParticles = new ArrayList<>();

	public void add(DisplayObject particle) {
		myParticles.add(particle);
	}

	public int size() {
		return myParticles.size();
	}

	public void clean() {
		for (DisplayObject particle : myParticles) {
			if (particle.parent != null) particle.parent.removeChild(particle);
			particle.dispose();
		}
		myParticles.clear();
	}
}
