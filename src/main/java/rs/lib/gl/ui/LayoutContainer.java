package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.Layout;
import rs.lib.gl.ui.layout.RowLayout;

/**
 * A group placed by a layout object; with auto size on, it takes the size the layout uses.
 */
public class LayoutContainer extends Group {
	private final Layout myLayout;
	private boolean myIsAutoSize = false;
	private final float[] mySize = new float[2];

	public LayoutContainer(Layout layout) {
		super(null);
		myLayout = layout;
	}

	public RowLayout getLayout() {
		return (RowLayout) myLayout;
	}

	public void setAutoSize(boolean value) {
		myIsAutoSize = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		myLayout.apply(this, mySize);
		if (myIsAutoSize) {
			setSizeInternal(mySize[0], mySize[1], true);
			myIsInvalid = false;
		}
	}
}
