package yo.lib.gl.town.man;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * What a creature of the town needs from its street life.
 */
public class CreatureContext {
	public final LandscapeContext streetLife;

	public CreatureContext(LandscapeContext streetLife) {
		this.streetLife = streetLife;
	}
}
