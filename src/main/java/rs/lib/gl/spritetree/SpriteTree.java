package rs.lib.gl.spritetree;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.display.BaseTexture;
import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.TextureRegion;
import rs.lib.gl.display.Container;
import rs.lib.gl.util.ClipRectUtils;

/**
 * Display objects built from an atlas whose region names are "/"-separated paths: a region is an
 * Image at its offset in its frame, a path prefix of other regions is a container of them (children
 * in name order). The tree owns the atlas.
 */
public class SpriteTree {
	private SpriteTreeAtlas myAtlas;
	private Container myRoot;

	public SpriteTree(SpriteTreeAtlas atlas) {
		myAtlas = atlas;
	}

	public void dispose() {
		if (myRoot != null) {
			myRoot.dispose();
			myRoot = null;
		}
		if (myAtlas != null) {
			myAtlas.dispose();
			myAtlas = null;
		}
	}

	public boolean isDisposed() {
		return myAtlas == null;
	}

	public SpriteTreeAtlas getAtlas() {
		return myAtlas;
	}

	public BaseTexture getTexture() {
		return myAtlas.getTexture();
	}

	public TextureRegion getTexture(String name) {
		return myAtlas.getRegion(name);
	}

	public TextureRegion[] getTextureRegions(String prefix) {
		return myAtlas.getRegions(prefix);
	}

	/**
	 * A new object for the path each call, or null when the atlas has nothing under it.
	 */
	public DisplayObject createDisplayObject(String path) {
		ClipRect region = myAtlas.getRegionData(path);
		if (region != null) {
			Image image = myAtlas.getImage(path);
			image.name = lastSegment(path);
			image.setX(region.frameX * image.getScaleX());
			image.setY(region.frameY * image.getScaleY());
			return image;
		}
		ArrayList<String> childNames = getChildNames(path);
		if (childNames.isEmpty()) return null;
		DisplayObjectContainer container = new DisplayObjectContainer();
		container.name = lastSegment(path);
		for (String childName : childNames) {
			DisplayObject child = createDisplayObject(path + "/" + childName);
			if (child != null) container.addChild(child);
		}
		return container;
	}

	/**
	 * The shared tree of every top-level node, built on first use.
	 */
	public Container getRoot() {
		if (myRoot == null) {
			myRoot = new Container();
			myRoot.name = "root";
			for (String name : getChildNames("")) {
				DisplayObject child = createDisplayObject(name);
				if (child != null) myRoot.addChild(child);
			}
		}
		return myRoot;
	}

	/**
	 * A node of the shared root, found by path.
	 */
	public DisplayObject getDisplayObject(String path) {
		return ClipRectUtils.findByPath(getRoot(), path);
	}

	private ArrayList<String> getChildNames(String path) {
		String prefix = path.length() == 0 ? "" : path + "/";
		ArrayList<String> result = new ArrayList<String>();
		for (String name : myAtlas.getRegionNames(prefix)) {
			String rest = name.substring(prefix.length());
			int i = rest.indexOf('/');
			String child = i == -1 ? rest : rest.substring(0, i);
			if (child.length() != 0 && !result.contains(child)) result.add(child);
		}
		Collections.sort(result);
		return result;
	}

	private static String lastSegment(String path) {
		int i = path.lastIndexOf('/');
		return i == -1 ? path : path.substring(i + 1);
	}
}
