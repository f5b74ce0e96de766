package yo.lib.gl.effects.eggHunt;

/**
 * One egg hidden in a landscape.
 */
public class Egg {
	public String landscapeId;
	public String name;
	public boolean found = false;

	public Egg(String landscapeId, String name) {
		this.landscapeId = landscapeId;
		this.name = name;
	}
}
