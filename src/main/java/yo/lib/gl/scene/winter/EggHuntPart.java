package yo.lib.gl.scene.winter;

/**
 * Easter eggs hidden in the winter scene: each child of "eggs_mc" is an egg; a tap finds an egg,
 * and a found egg is hidden.
 */
public class EggHuntPart extends yo.lib.gl.landscape.EggHuntPart {

	public EggHuntPart() {
		super("eggs_mc");
	}
}
