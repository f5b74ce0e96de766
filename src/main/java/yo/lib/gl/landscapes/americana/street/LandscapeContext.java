/*
 * Sets up the street life of one town landscape. The constructor creates the controllers, the
 * spawners and the street objects; doInit gives the streets their depths and builds the cafe once
 * the vector scale is known. The preload task loads the actors' sprite tree, which doDispose
 * releases along with the actors and particles. streets holds the road, sidewalk, far sidewalk and
 * far road; roads holds those four plus the park path; streetLines holds the road and the
 * sidewalk.
 */
package yo.lib.gl.landscapes.americana.street;

import java.util.ArrayList;

import rs.lib.display.Renderer;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsLoadTask;
import rs.lib.gl.spritetree.SpriteTreeLoadTask;
import rs.lib.task.Task;

import yo.lib.gl.town.ParticleManager;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.CreatureContext;
import yo.lib.gl.town.street.ActorSpawner;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Street;

/**
 * Street life of the small American town: its streets (the main road in front, a sidewalk, a far
 * road and a far sidewalk, a park path), the cafe, and the men, cars, bikes, cats and dogs on
 * them. Depths are land pixels (vector units times the view's vector scale).
 */
public class LandscapeContext extends yo.lib.gl.landscape.town.common.LandscapeContext {
	public final ArrayList<Street> streets = new ArrayList<>();
	public final ArrayList<Street> roads = new ArrayList<>();
	public Street[] streetLines;

	private final MenController myMenController;
	private final MotorbikesController myMotorbikesController;
	private final ActorSpawner myBikesController;
	private final ActorSpawner myCatController;
	private final ActorSpawner myDogWalkersController;
	private final ParticleManager myParticleManager = new ParticleManager();
	private final CreatureContext myCreatureContext;
	private Cafe myCafe;
	private SpriteTree myActorsSpriteTree;

	public LandscapeContext(String path) {
		super(path);
		myCreatureContext = new CreatureContext(this);
		myMenController = new MenController(this);
		myMotorbikesController = new MotorbikesController(this);
		myBikesController = new ActorSpawner(this, "new_man");
		myCatController = new ActorSpawner(this, "cat");
		myDogWalkersController = new ActorSpawner(this, "dog");
		// the streets exist before init, for the parts built with the landscape; their depths
		// are set on init, when the vector scale is known
		CarStreet road = new CarStreet("road", 0, 0);
		Street sidewalk = new Street("sidewalk", 0, 0);
		Street farSidewalk = new Street("farSidewalk", 0, 0);
		CarStreet farRoad = new CarStreet("farRoad", 0, 0);
		Street parkPath = new Street("parkPath", 0, 0);
		// The order of these adds matters: doInit reaches the streets by index 0 to 3 and the park
		// path as roads index 4.
		streets.add(road);
		streets.add(sidewalk);
		streets.add(farSidewalk);
		streets.add(farRoad);
		// roads copies streets and then appends parkPath, so the park path is only in roads, at
		// index 4.
		roads.addAll(streets);
		roads.add(parkPath);
		streetLines = new Street[] {road, sidewalk};
	}

	@Override
	protected void doInit() {
		float s = getVectorScale();
		// Each depth range is a z1 to z2 pair in vector units times s; at s = 2 the road spans
		// 2300 to 2400 and the sidewalk 2240 to 2290. The far road (1080 to 1110) lies nearer than
		// the far sidewalk (1060 to 1075), and the park path (1125 to 1135) falls inside the
		// sidewalk's range.
		setDepth(streets.get(0), 1150 * s, 1200 * s);
		setDepth(streets.get(1), 1120 * s, 1145 * s);
		setDepth(streets.get(2), 1060 * s, 1075 * s);
		setDepth(streets.get(3), 1080 * s, 1110 * s);
		setDepth(roads.get(4), 1125 * s, 1135 * s);
		// All four chairs share one depth, 1140 * s, which is inside the sidewalk's range. The
		// chairs form two groups of two, at x 600 and 640 and at x 720 and 760, times s.
		float chairZ = 1140 * s;
		myCafe = new Cafe(new CafeChairLocation[][] {
			{new CafeChairLocation(600 * s, chairZ, 2), new CafeChairLocation(640 * s, chairZ, 1)},
			{new CafeChairLocation(720 * s, chairZ, 2), new CafeChairLocation(760 * s, chairZ, 1)}
		});
	}

	/**
	 * Sets the z bounds. For a car street, a CarStreet built with the same name and the new bounds
	 * supplies the lanes, replacing the ones the street got when it was built with depths 0, 0.
	 */
	private static void setDepth(Street street, float z1, float z2) {
		street.z1 = z1;
		street.z2 = z2;
		if (street instanceof CarStreet) {
			CarStreet carStreet = (CarStreet) street;
			CarStreet lanes = new CarStreet(street.name, z1, z2);
			carStreet.lanes = lanes.lanes;
		}
	}

	@Override
	protected Task doCreatePreloadTask() {
		Renderer renderer = getYoStage().getRenderer();
		final SpriteTreeLoadTask task = new SpriteTreeAssetsLoadTask(renderer, getLandscape().assetsDir + "/actors", true);
		task.onFinishCallback = new Task.Callback() {
			@Override
			public void onFinish(rs.lib.task.TaskEvent e) {
				// On failure myActorsSpriteTree stays null, so getActorsSpriteTree can still
				// return null after preload.
				if (task.isSuccess()) myActorsSpriteTree = task.getSpriteTree();
			}
		};
		return task;
	}

	@Override
	protected void doDispose() {
		// clear removes and disposes every actor first; nulling the tree afterwards keeps a second
		// dispose from disposing it again.
		clear();
		myParticleManager.clean();
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
	}

	public float getStreetWidth() {
		// Returns 0 when there is no view or no land, and clamps a negative land width to 0.
		if (getLandscapeView() == null || getLandscapeView().getLand() == null) return 0;
		return Math.max(0, getLandscapeView().getLand().getWidth());
	}

	/**
	 * Size of the people and animals relative to their art.
	 */
	public float getActorScale() {
		// At vector scale 2, actors are drawn at scale 1.
		return 0.5f * getVectorScale();
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public MenController getMenController() {
		return myMenController;
	}

	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}

	public ActorSpawner getBikesController() {
		return myBikesController;
	}

	public ActorSpawner getCatController() {
		return myCatController;
	}

	public ActorSpawner getDogWalkersController() {
		return myDogWalkersController;
	}

	public ParticleManager getParticleManager() {
		return myParticleManager;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public Cafe getCafe() {
		return myCafe;
	}
}
