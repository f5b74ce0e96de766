package rs.lib.gl.ui;

/**
 * A control that takes part in the screen's layout.
 */
public class LayoutPanel extends Control {
	public LayoutPanel() {
		super();
	}
}
