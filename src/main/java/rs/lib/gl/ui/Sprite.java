package rs.lib.gl.ui;

/**
 * A laid-out control that draws its own content.
 */
public abstract class Sprite extends LayoutPanel {
	public Sprite() {
		super();
	}
}
