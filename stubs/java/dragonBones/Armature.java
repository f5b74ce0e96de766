// Stand-in for the DragonBones runtime's Armature (skeleton animation, served by no registry):
// only the members the app calls; bones are named parts that can be hidden, and the animation
// keeps the current clip and time without drawing anything.
package dragonBones;

import java.util.HashMap;

import dragonBones.animation.Animation;

public class Armature {
	public final String name;
	private final Animation myAnimation = new Animation();
	private final HashMap<String, Bone> myBones = new HashMap<>();

	public Armature(String name) {
		this.name = name;
	}

	public Animation getAnimation() {
		return myAnimation;
	}

	public Bone findBone(String name) {
		Bone bone = myBones.get(name);
		if (bone == null) {
			bone = new Bone(name);
			myBones.put(name, bone);
		}
		return bone;
	}
}
