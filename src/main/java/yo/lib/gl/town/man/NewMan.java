package yo.lib.gl.town.man;

/**
 * Roles of the town men.
 */
public class NewMan {
	public static final String WALKER = "walker";
	public static final String BIKER = "biker";
	public static final String SITTER = "sitter";
}
