package yo.lib.gl.town.man;

import yo.lib.gl.town.StreetActor;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.dog.Dog;

/**
 * Makes the creatures of the town by kind: "cat", "dog", or a man of any other kind.
 */
public class ClassicCreatureFactory {

	public static StreetActor create(CreatureContext context, String kind) {
		if ("cat".equals(kind)) return new Cat(context.streetLife);
		if ("dog".equals(kind)) return new Dog(context.streetLife);
		Man man = new Man(context.streetLife);
		man.role = NewMan.WALKER;
		return man;
	}
}
