package yo.lib.gl.effects.eggHunt;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Easter egg hunt: the eggs hidden over the landscapes and which of them the user has found.
 */
public class EggHuntModel {
	/**
	 * The hunt's eggs, known from its start: the built-in landscapes' eggs, by landscape id.
	 */
	private static final String[][] HUNT_EGGS = {
			{"com.yowindow.village", "egg1", "egg2", "egg3", "egg4", "egg5"},
			{"com.yowindow.americana", "egg1", "egg2", "egg3", "egg4", "egg5"}};

	public Signal<Event> onChange = new Signal<>();
	public Signal<Event> onEnabledChange = new Signal<>();
	public boolean welcomeSeen = false;

	private boolean myIsEnabled = false;
	private ArrayList<Egg> myEggs = new ArrayList<>();

	public void addEgg(Egg egg) {
		myEggs.add(egg);
		onChange.dispatch(null);
	}

	public ArrayList<Egg> getEggs() {
		return myEggs;
	}

	public Egg findEgg(String landscapeId, String name) {
		for (Egg egg : myEggs) {
			if (egg.landscapeId.equals(landscapeId) && egg.name.equals(name)) return egg;
		}
		return null;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (value) {
			for (String[] landscape : HUNT_EGGS) {
				for (int i = 1; i < landscape.length; i++) {
					if (findEgg(landscape[0], landscape[i]) == null) addEgg(new Egg(landscape[0], landscape[i]));
				}
			}
		}
		onEnabledChange.dispatch(null);
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public void markFound(Egg egg) {
		if (egg.found) return;
		egg.found = true;
		onChange.dispatch(null);
	}

	public int findMissingEggsCount() {
		int count = 0;
		for (Egg egg : myEggs) {
			if (!egg.found) count++;
		}
		return count;
	}

	/**
	 * A missing egg of the given landscape comes first, then one of any other landscape.
	 */
	public Egg findNextMissingEgg(String landscapeId) {
		Egg other = null;
		for (Egg egg : myEggs) {
			if (egg.found) continue;
			if (egg.landscapeId.equals(landscapeId)) return egg;
			if (other == null) other = egg;
		}
		return other;
	}

	public void restart() {
		for (Egg egg : myEggs) {
			egg.found = false;
		}
		welcomeSeen = false;
		onChange.dispatch(null);
	}
}
