package rs.lib.gl.ui.layout;

/**
 * Children stacked top to bottom.
 */
public class ColumnLayout extends RowLayout {
	public ColumnLayout() {
		axis = AXIS_VERTICAL;
	}
}
