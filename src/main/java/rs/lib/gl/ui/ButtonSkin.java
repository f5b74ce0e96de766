/*
 * Maps a button's highlight start and stop onto the inherited highlighted flag.
 */
package rs.lib.gl.ui;

public class ButtonSkin extends HighlightSkin {
	public void startHighlight() {
		setHighlighted(true);
	}

	public void stopHighlight() {
		setHighlighted(false);
	}
}
