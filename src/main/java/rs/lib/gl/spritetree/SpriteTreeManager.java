package rs.lib.gl.spritetree;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;

/**
 * The sprite trees shared by a stage; lookups go through them in the order they were added.
 */
public class SpriteTreeManager {
	private final ArrayList<SpriteTree> myTrees = new ArrayList<SpriteTree>();

	public void add(SpriteTree tree) {
		if (!myTrees.contains(tree)) myTrees.add(tree);
	}

	public void remove(SpriteTree tree) {
		myTrees.remove(tree);
	}

	/**
	 * A new display object from the first tree that has the path, or null.
	 */
	public DisplayObject createDisplayObject(String path) {
		for (SpriteTree tree : myTrees) {
			if (tree.isDisposed()) continue;
			DisplayObject ob = tree.createDisplayObject(path);
			if (ob != null) return ob;
		}
		return null;
	}

	public void dispose() {
		myTrees.clear();
	}
}
