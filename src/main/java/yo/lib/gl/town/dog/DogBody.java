package yo.lib.gl.town.dog;

import yo.lib.gl.town.CreatureBody;

/**
 * Skeleton of a dog; color is the coat tint.
 */
public class DogBody extends CreatureBody {
	public int color = 0x8b5a2b;
}
