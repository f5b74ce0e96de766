/*
 * Holds the density and the font styles that a screen is drawn with.
 */
package rs.lib.gl.ui;

public class ScreenStyles {
	public float density;
	public FontStyles fontStyles;

	public ScreenStyles(float density, FontStyles fontStyles) {
		this.density = density;
		this.fontStyles = fontStyles;
	}
}
