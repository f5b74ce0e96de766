package rs.lib.display;

/**
 * A node that draws itself: doInit() runs once before the first render, doRender() on every
 * frame it is visible.
 */
public abstract class RenderObject extends DisplayObject {
	private boolean myIsInitialized = false;

	public RenderObject() {
		myRenderable = true;
	}

	public final void render(float[] parentColorTransform) {
		if (!myIsInitialized) {
			myIsInitialized = true;
			doInit();
		}
		doRender(parentColorTransform);
	}

	public boolean isInitialized() {
		return myIsInitialized;
	}

	protected abstract void doInit();

	protected abstract void doRender(float[] parentColorTransform);
}
