package yo.lib.gl.town;

import java.util.HashMap;

import dragonBones.Armature;

/**
 * Skeleton art of a creature: one armature per pose set (Profile, Front, Sit ...), one shown at a
 * time.
 */
public class CreatureBody {
	private final HashMap<String, Armature> myArmatures = new HashMap<>();
	private Armature myCurrentArmature;

	public Armature selectArmature(String name) {
		Armature armature = myArmatures.get(name);
		if (armature == null) {
			armature = new Armature(name);
			myArmatures.put(name, armature);
		}
		myCurrentArmature = armature;
		return armature;
	}

	public Armature getCurrentArmature() {
		return myCurrentArmature;
	}

	public void advanceTime(float seconds) {
		if (myCurrentArmature != null) myCurrentArmature.getAnimation().advanceTime(seconds);
	}
}
