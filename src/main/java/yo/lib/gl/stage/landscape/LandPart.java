/*
 * Holds the land's position, scale and pixel size, and keeps them in step with the part's display
 * object. On init it reads the default view manifest and multiplies its width, height, horizon
 * level and sky range by the vector scale. Size, horizon, sky range and full height setters only
 * mark the part invalid, and apply() later runs layout() once. Position and scale are pushed to
 * the display object at once when it exists, and copied onto it again in doAttach.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.Range;
import rs.lib.display.DisplayObject;
import rs.lib.display.PointD;

public class LandPart extends LandscapePart {
	protected int myFullHeight;
	private int myX;
	private int myY;
	/**
	 * Width and height stay -1 until setSize is called, which doInit does.
	 */
	protected int myWidth = -1;
	protected int myHeight = -1;
	protected float myScale = 1.0f;
	/**
	 * -1 means unset; getSkyHorizonLevel then falls back to the part height.
	 */
	private int mySkyHorizonLevel = -1;
	private Range mySkyLevelRange = null;
	/**
	 * Starts valid, so apply() before any invalidation does not lay out.
	 */
	private boolean myIsValid = true;

	public LandPart(String id) {
		super(id);
	}

	@Override
	protected void doInit() {
		super.doInit();
		float scale = getVectorScale();
		LandscapeViewManifest viewManifest = getLandscape().info.getManifest().getDefaultView();
		// Example: a 1000-wide manifest at vector scale 1.5 gives width 1500; the int cast
		// truncates any fraction.
		setSize((int)(viewManifest.getWidth() * scale), (int)(viewManifest.getHeight() * scale));
		setSkyHorizonLevel((int)(viewManifest.getHorizonLevel() * scale));
		// The sky range is optional in the manifest; without it the field stays null.
		if (viewManifest.getSkyLevelRange() != null) {
			setSkyLevelRange(new Range(viewManifest.getSkyLevelRange().getMin() * scale, viewManifest.getSkyLevelRange().getMax() * scale));
		}
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		DisplayObject dob = getDob();
		// Position and scale may have been set before a display object existed, so they are copied
		// onto it here.
		dob.setX(this.myX);
		dob.setY(this.myY);
		dob.setScaleX(this.myScale);
		dob.setScaleY(this.myScale);
	}

	public final void setSkyHorizonLevel(int value) {
		this.mySkyHorizonLevel = value;
		invalidate();
	}

	public final int getSkyHorizonLevel() {
		// Example: with no explicit horizon and height 600, the horizon level is 600, the bottom
		// of the part.
		return this.mySkyHorizonLevel == -1 ? this.myHeight : this.mySkyHorizonLevel;
	}

	public final void setSkyLevelRange(Range skyLevelRange) {
		this.mySkyLevelRange = skyLevelRange;
		invalidate();
	}

	public final Range getSkyLevelRange() {
		return this.mySkyLevelRange;
	}

	public void setX(int x) {
		this.myX = x;
		DisplayObject dob = getDob();
		// Before attach there may be no display object; the stored value is applied in doAttach
		// instead.
		if (dob != null) {
			dob.setX(this.myX);
		}
	}

	public void setY(int y) {
		this.myY = y;
		DisplayObject dob = getDob();
		if (dob != null) {
			dob.setY(this.myY);
		}
	}

	public int getX() {
		return this.myX;
	}

	public int getY() {
		return this.myY;
	}

	public final void setSize(int width, int height) {
		this.myWidth = width;
		this.myHeight = height;
		invalidate();
	}

	public final int getWidth() {
		return this.myWidth;
	}

	public final int getHeight() {
		return this.myHeight;
	}

	public void setScale(float scale) {
		// An unchanged scale skips the display object update.
		if (this.myScale != scale) {
			this.myScale = scale;
			DisplayObject dob = getDob();
			if (dob != null) {
				dob.setScaleX(this.myScale);
				dob.setScaleY(this.myScale);
			}
		}
	}

	public float getScale() {
		return this.myScale;
	}

	public void invalidate() {
		this.myIsValid = false;
	}

	/**
	 * Lays out lazily: any number of invalidations since the last apply cause exactly one layout()
	 * call.
	 */
	public void apply() {
		if (!this.myIsValid) {
			this.myIsValid = true;
			layout();
		}
	}

	public PointD projectShiftAtDistance(float distance) {
		return getLandscapeView().projectShiftAtDistance(distance, this.myScale);
	}

	public void setFullHeight(int fullHeight) {
		// Only a real change invalidates, so repeated calls with the same height trigger no
		// layout.
		if (this.myFullHeight != fullHeight) {
			this.myFullHeight = fullHeight;
			invalidate();
		}
	}
}
