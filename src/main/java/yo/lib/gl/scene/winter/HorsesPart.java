package yo.lib.gl.scene.winter;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;

/**
 * The horses and cows of the winter scene, walking on the meadow.
 */
public class HorsesPart extends LandscapePart {
	public ArrayList<HorseWalkingArea> areas = new ArrayList<>();

	public HorsesPart(String path) {
		super(path);
		wantContainer = true;
		areas.add(new HorseWalkingArea(60, 900, 870));
	}

	@Override
	protected void doAttach() {
		if (myChildren.isEmpty()) {
			HorseWalkingArea area = areas.get(0);
			add(createHorsePart(0, area));
			add(createHorsePart(1, area));
		}
	}

	/**
	 * role: 0 for a horse, 1 for a cow; the art comes from the landscape's animal atlases.
	 */
	public WalkingHorsePart createHorsePart(int role, HorseWalkingArea area) {
		WalkingHorsePart part = new WalkingHorsePart(role, area);
		part.getHorse().setX(area.minX * getVectorScale());
		part.getHorse().setY(area.y * getVectorScale());
		part.getHorse().getTrackStack().addTrack("graze_left");
		part.browse();
		return part;
	}
}
