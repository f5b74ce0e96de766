package yo.lib.gl.town.street;

import java.util.Random;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.StreetActor;
import yo.lib.gl.town.man.ClassicCreatureFactory;

/**
 * Sends creatures of one kind (cats, dog walkers, bikers) along the streets: each enters at one
 * end of the land and leaves at the other.
 */
public class ActorSpawner {
	private final LandscapeContext myContext;
	private final String myKind;
	private final Random myRandom = new Random();

	public ActorSpawner(LandscapeContext context, String kind) {
		myContext = context;
		myKind = kind;
	}

	/**
	 * atEdge: the creature enters at an end of the land, else anywhere along the street.
	 */
	public StreetActor spawn(boolean atEdge) {
		StreetActor actor = ClassicCreatureFactory.create(myContext.getCreatureContext(), myKind);
		actor.vectorScale = myContext.getActorScale();
		int direction = myRandom.nextBoolean() ? 1 : 2;
		actor.setDirection(direction);
		float width = myContext.getStreetWidth();
		actor.setX(atEdge ? (direction == 1 ? width : 0) : myRandom.nextFloat() * width);
		if (!myContext.streets.isEmpty()) {
			actor.setZ(myContext.streets.get(myRandom.nextInt(myContext.streets.size())).randomiseZ());
		}
		if (actor.getSpeed() == 0) actor.setSpeed(35);
		myContext.addActor(actor);
		return actor;
	}
}
