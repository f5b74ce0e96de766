/*
 * Keeps the list of a town landscape's actors and mirrors it onto the display. While attached,
 * each actor sits in the content container ordered by z and runs on the stage ticker with the
 * part's play state. addActor and removeActor keep the list and the display in step at any time;
 * an actor added before attach is only listed, and doAttach places it. doDetach stops and unhooks
 * every actor but keeps the list, so a later attach puts them all back.
 */
package yo.lib.gl.landscape.town.common;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Life of a town landscape: the actors moving on its streets, drawn nearer in front of farther
 * (by z), ticked by the stage while it plays.
 */
public class LandscapeContext extends LandscapePart {
	protected final ArrayList<Actor> myActors = new ArrayList<>();

	public LandscapeContext(String path) {
		super(path);
		wantContainer = true;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer container = getContentContainer();
		for (Actor actor : myActors) {
			// The parent check stops an actor that is already on the display from being inserted a
			// second time on a repeated attach.
			if (actor.parent == null && container != null) insertByZ(container, actor);
			actor.setTicker(getStageModel().ticker);
			actor.setPlay(isPlay());
		}
	}

	@Override
	protected void doDetach() {
		for (Actor actor : myActors) {
			actor.setPlay(false);
			actor.setTicker(null);
			if (actor.parent != null) actor.parent.removeChild(actor);
		}
	}

	@Override
	protected void doPlay(boolean flag) {
		for (Actor actor : myActors) {
			actor.setPlay(flag);
		}
	}

	public void addActor(Actor actor) {
		// Adding an actor that is already listed does nothing.
		if (myActors.contains(actor)) return;
		myActors.add(actor);
		if (!myIsAttached) return;
		DisplayObjectContainer container = getContentContainer();
		if (container != null) insertByZ(container, actor);
		actor.setTicker(getStageModel().ticker);
		actor.setPlay(isPlay());
	}

	public void removeActor(Actor actor) {
		if (!myActors.remove(actor)) return;
		actor.setPlay(false);
		actor.setTicker(null);
		if (actor.parent != null) actor.parent.removeChild(actor);
	}

	public ArrayList<Actor> getActors() {
		return myActors;
	}

	public int countActors(Class<? extends Actor> type) {
		int n = 0;
		for (Actor actor : myActors) {
			if (type.isInstance(actor)) n++;
		}
		return n;
	}

	public void clear() {
		// Iterates over a copy because removeActor shrinks myActors inside the loop; each actor is
		// disposed only after it has been unhooked.
		for (Actor actor : new ArrayList<>(myActors)) {
			removeActor(actor);
			actor.dispose();
		}
	}

	/**
	 * Inserts before the first actor child with a larger z, so lower z sits earlier in the child
	 * list; non-actor children are passed over, and equal z goes after the existing ones. With
	 * actor z values 1, 5, 9 and a new z of 5, the index is 2.
	 */
	private static void insertByZ(DisplayObjectContainer container, Actor actor) {
		int n = container.children.size();
		int index = n;
		for (int i = 0; i < n; i++) {
			DisplayObject child = container.getChildAt(i);
			if (child instanceof Actor && ((Actor) child).getZ() > actor.getZ()) {
				index = i;
				break;
			}
		}
		container.addChildAt(actor, index);
	}
}
