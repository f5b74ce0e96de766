package rs.lib.gl.ui;

import rs.lib.gl.display.Container;

/**
 * Base of interface controls: one-time init() before the first layout, size and "everything"
 * invalidation flags that doLayout() can read, and key focus.
 */
public abstract class Control extends Container {
	protected boolean myIsAllInvalid = true;
	protected boolean myIsSizeInvalid = true;
	protected boolean myIsFocused = false;
	protected boolean myIsFocusable = false;
	private boolean myIsInitialized = false;

	public Control() {
		super();
	}

	public final void init() {
		if (myIsInitialized) return;
		myIsInitialized = true;
		doInit();
	}

	public boolean isInitialized() {
		return myIsInitialized;
	}

	protected void doInit() {
	}

	@Override
	protected boolean setSizeInternal(float width, float height, boolean notify) {
		boolean changed = super.setSizeInternal(width, height, notify);
		if (changed) myIsSizeInvalid = true;
		return changed;
	}

	public void invalidateAll() {
		myIsAllInvalid = true;
		invalidate();
	}

	/**
	 * The flags stay set while doLayout() runs and are cleared after it.
	 */
	@Override
	public void validate() {
		if (!myIsInvalid || myIsDisposed) return;
		init();
		super.validate();
		myIsAllInvalid = false;
		myIsSizeInvalid = false;
	}

	@Override
	protected void doStageAdded() {
		init();
		super.doStageAdded();
	}

	public void setFocusable(boolean value) {
		myIsFocusable = value;
	}

	public boolean isFocusable() {
		return myIsFocusable;
	}

	public void setFocused(boolean value) {
		if (myIsFocused == value) return;
		myIsFocused = value;
		invalidateAll();
	}

	public boolean isFocused() {
		return myIsFocused;
	}
}
