package yo.lib.gl.town.cat;

import yo.lib.gl.town.CreatureBody;

/**
 * Skeleton of a cat, in one of the coat styles.
 */
public class CatBody extends CreatureBody {
	public static final int GINGER = 0;
	public static final int BLACK = 1;
	public static final int GREY = 2;

	private int myStyle = GINGER;

	public void setStyle(int style) {
		myStyle = style;
	}

	public int getStyle() {
		return myStyle;
	}
}
