package yo.lib.gl.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.TapListener;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Easter eggs hidden in the town: each child of "eggs" is an egg; a tap finds an egg, and a
 * found egg is hidden.
 */
public class EggHuntPart extends LandscapePart {
	private final TapListener myTapListener = new TapListener();
	private final EventListener<Event> myModelListener = e -> showMissingEggs();

	public EggHuntPart() {
		this("eggs");
	}

	protected EggHuntPart(String path) {
		super(path);
		wantContainer = true;
	}

	@Override
	protected void doAttach() {
		EggHuntModel model = getStageModel().eggHuntModel;
		String landscapeId = getLandscape().info.getId();
		if (getContentContainer() == null) return;
		int n = getContentContainer().children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject dob = getContentContainer().getChildAt(i);
			if (model.findEgg(landscapeId, dob.name) == null) {
				model.addEgg(new Egg(landscapeId, dob.name));
			}
		}
		showMissingEggs();
		model.onChange.add(myModelListener);
		// the eggs lie over the scenery, and a tap on one finds it
		DisplayObjectContainer eggs = getContentContainer();
		eggs.parent.addChild(eggs);
		myTapListener.add(eggs, e -> {
			DisplayObject dob = (DisplayObject) e.getTarget();
			dob.setVisible(false);
			model.markFound(model.findEgg(landscapeId, dob.name));
		});
	}

	@Override
	protected void doDetach() {
		myTapListener.remove();
		getStageModel().eggHuntModel.onChange.remove(myModelListener);
	}

	/** Each egg not found is shown: also those a restarted hunt hid before. */
	private void showMissingEggs() {
		EggHuntModel model = getStageModel().eggHuntModel;
		for (DisplayObject dob : getContentContainer().children) {
			Egg egg = model.findEgg(getLandscape().info.getId(), dob.name);
			if (egg != null) dob.setVisible(!egg.found);
		}
	}
}
