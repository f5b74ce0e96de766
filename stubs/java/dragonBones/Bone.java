// Stand-in for the DragonBones runtime's Bone (served by no registry): a named, hideable part.
package dragonBones;

public class Bone {
	public final String name;
	private boolean myIsVisible = true;

	public Bone(String name) {
		this.name = name;
	}

	public void setVisible(boolean value) {
		myIsVisible = value;
	}

	public boolean isVisible() {
		return myIsVisible;
	}
}
