/*
 * Lays out a landscape view: it places the land part inside the viewport using a scale-and-pan
 * transform, sizes the sky down to the land's horizon, and shifts parts for parallax. doLayout
 * detects the orientation, derives the default transform from manifest orientation data, positions
 * the land, lays out the sky, updates the view size and pushes parallax through the part tree.
 * Zoom, pan, assignTransform and the tick-driven animation all edit a lazily created user
 * transform, clamp it with fitPan and reapply it through doReflectTransform. requestUserTransform
 * needs the default transform, which only layoutDefaultTransform creates, so transforms cannot be
 * edited before a layout with a known land size. Sun shine-through is measured by sampling points
 * against the sky line.
 */
package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FloatPoint;
import rs.lib.display.PointD;
import rs.lib.gl.util.ClipRectUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Landscape view containing the sky, land and sun glow parts.
 * Its looks and behavior are managed according to the landscape manifest object.
 */
public class LandscapeView extends LandscapePart {

	protected LandPart myLandPart;
	
	protected ClassicSkyPart mySkyPart;

	
	/** sun azimuth glow box part */
	private SunGlowBoxPart mySunGlowPart;
	
	/**
	 * Advances the transform animation on each stage tick.
	 */
	private EventListener onStageTick = new EventListener<Event>(){
		// Phase grows by elapsed milliseconds times speed, so the default speed 0.001 completes in
		// 1000 ms (16 ms per tick adds 0.016). Past 1 the listener is removed but the phase is
		// clamped, so this last tick still writes the exact end transform.
		public void onEvent(Event e) {
			if (myIsDisposed) return;
			long dt = getStageModel().ticker.deltaMs;
			
			float d = myTransformAnimationPhase;
			d += dt * myTransformAnimationSpeed;
			
			if (d > 1) {
				finishTransformAnimation();
				d = 1;
			}
			
			myTransformAnimationPhase = d;
			
			// The eased value mixes start and end linearly; at eased 0.5 a scale animating from 1
			// to 2 is 1.5.
			d = myTransformInterpolator.getInterpolation(d);
			
			// Writing into the user transform makes getTransform and doReflectTransform see the
			// animated values.
			LandscapeTransform t = requestUserTransform();
			
			t.scale = myStartAnimationTransform.scale + d * (myEndAnimationTransform.scale - myStartAnimationTransform.scale);
			t.pan.x = myStartAnimationTransform.pan.x + d * (myEndAnimationTransform.pan.x - myStartAnimationTransform.pan.x);
			t.pan.y = myStartAnimationTransform.pan.y + d * (myEndAnimationTransform.pan.y - myStartAnimationTransform.pan.y);
			
			doReflectTransform();
		}
	};

	public Signal<Event> onResize = new Signal();
	
	/**
	 * Signal indicates parallax change.
	 */
	public Signal<Event> onParallaxChange = new Signal();
	
	private LandscapeViewInfo myInfo;

	private SkyLine mySkyLine = null;

	private boolean myWantSky = true;

	/**
	 * NaN compares unequal to everything, so the first setSize call always stores the size and
	 * dispatches onResize.
	 */
	protected float myWidth = Float.NaN;

	protected float myHeight = Float.NaN;

	/**
	 * 0 means no orientation yet; doAfterAttach resets it so the next layout reloads the manifest
	 * transform.
	 */
	private int myOrientation = 0;

	/**
	 * Multiplies manifest vector coordinates (pivot, undisclosed size, horizon, parallax radius)
	 * into land units; doGetLandPointAlpha applies the inverse factor 0.75.
	 */
	protected float myVectorScale = 1/0.75f;

	private float myPixelsPerMeter = 1;

	/**
	 * Maximum parallax shift in vector units; it is reserved as a margin in scale limits, pan
	 * limits and sky height.
	 */
	private PointD myLandParallaxRadiusVector = new PointD(40, 10);

	/**
	 * Created once by layoutDefaultTransform and mutated in place on each layout.
	 */
	private LandscapeTransform myDefaultTransform = null;

	/**
	 * Null means the default transform is in effect; the first edit copies the default.
	 */
	private LandscapeTransform myUserTransform = null;

	private LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
	
	private LandscapeTransform myEndAnimationTransform = new LandscapeTransform();

	private TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();

	private boolean myIsTransformAnimating = false;

	private float myTransformAnimationPhase = 0;

	private float myTransformAnimationSpeed = 0.001f;

	private boolean myIsReadyToTransform = true;
	
	/**
	 * NaN disables the ratio; 0 and 1 pan fully to either side, 0.5 centres.
	 */
	private float myXPanRatio = Float.NaN;

	/**
	 * Stays null until setParallaxRotation, and projectShiftAtDistance gives zero shift while it
	 * is null.
	 */
	private PointD myLandParallaxVector;

	private boolean myOwnParallaxAnimation = false;

	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;

	/**
	 * The same instance is returned by every projectShiftAtDistance call, so callers must read it
	 * before the next call.
	 */
	private PointD myParallaxProjectResult = new PointD();

	/**
	 * Scratch point shared by the sun shine-through test and doGetLandPointAlpha.
	 */
	protected PointD myTempPoint = new PointD();

	public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape, null);
		myInfo = info;
	} 
	
	public LandscapeView(Landscape landscape) {
		this(landscape, landscape.info.getDefaultView());
	} 
	
	protected void doDispose() {
		super.doDispose();
	}
	
	/**
	 * One container serves as display object, created object and content container, so child parts
	 * attach straight into it.
	 */
	protected void doAttachDob () {
		DisplayObjectContainer container = new DisplayObjectContainer();
		container.name = "landscape.view";
		myDob = container;
		myCreatedDob = container;
		myContentContainer = container;
		myParent.getContentContainer().addChild(container);
	}

	/**
	 * The glow part is created only once and reused on re-attach.
	 */
	protected void doAfterAttach() {

		// add sun glow part
		if (mySunGlowPart == null) {
			mySunGlowPart = new SunGlowBoxPart();
			add(mySunGlowPart);
		}
		myOrientation = 0;
		layout();
	}

	/**
	 * Cancelling first removes the ticker listener, which would otherwise keep firing on a
	 * detached view.
	 */
	protected void doDetach() {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		myParent.getContentContainer().removeChild(myContentContainer);
		myContentContainer = null;
		myDob = null;
	}
	
	protected void doLayout() {
		int vw = myLandscape.getViewportWidth();
		int vh = myLandscape.getViewportHeight();

		// Without a visible, hosted viewport of known size nothing is laid out.
		if (!(myLandscape.isContentVisible() && myLandscape.getHost() != null && vw != -1 && vh != -1)) return;

		SkyModel skyModel = getSkyModel();
		// Sky scale follows screen density: 160 dpi gives 0.8, 320 dpi gives 1.6.
		skyModel.setScale(DeviceMetrics.originalDpi / 160.0f * 0.8f);
		LandPart landPart = getLand();

		int lw = landPart.getWidth();
		int lh = landPart.getHeight();
		YoStageModel stageModel = getStageModel();

		// 1 - portrait, 2 - landscape
		int o = vw < vh ? 1 : 2;
		// On an orientation change any user transform is dropped and replaced by the orientation's
		// stored transform, if one exists, unless appRole is 4.
		if (myOrientation != o) {
			if (myIsTransformAnimating) {
				cancelTransformAnimation();
			}
			myUserTransform = null;
			if (stageModel.appRole != 4) {
				LandscapeTransform t = myInfo.getLandscapeInfo().getOrientationInfo(o).transform;
				if (t != null) {
					myUserTransform = new LandscapeTransform(t);
				}
			}
			myOrientation = o;
		}

		// A size of -1 means the land is not measured yet; then only the sky is laid out and the
		// viewport size is kept.
		if (lw != -1 && lh != -1) {
			
			// layout transform
			LandscapeTransform t = layoutDefaultTransform(myOrientation);
			// The default is still computed first so it exists for requestUserTransform and
			// fitPan.
			if (myUserTransform != null) t = myUserTransform;
			
			float scale = t.scale;

			int skyHorizontalLevel = landPart.getSkyHorizonLevel();

			float scaledW = lw*scale;
			int itemW = (int)scaledW;
			float scaledH = lh*scale;
			int itemH = (int)scaledH;
			
			// Reapplied on every layout because the pan radius depends on scale: ratio 0.25 with
			// radius 100 gives pan.x = 0.25*100*2 = 50.
			if(!Float.isNaN(myXPanRatio)) {
				t = requestUserTransform();
				float maxPan = computeXPanRadius(scale);
				t.pan.x = (0.5f - myXPanRatio)*maxPan*2;
				fitPan(t);
			}

			// place land part
			landPart.setScale(scale);
			// Centres the land horizontally: viewport 1000, scaled width 1400 and pan 0 give x =
			// -200; the next line aligns the land bottom with the viewport bottom plus pan.y.
			landPart.setX((int)(vw/2.0f - scaledW/2.0f + t.pan.x));

			landPart.setY((int)(vh - scaledH + t.pan.y));

			int fullH;
			if (wantSky()) {
				// update sky
				doLayoutSky();
				// Land height below the horizon plus sky height in screen pixels: scaled height
				// 800, horizon 300 and sky 500 at scale 1 give 1000.
				fullH = (int)(scaledH - (int)(skyHorizontalLevel*scale) + skyModel.getHeight()*skyModel.getScale());
			} else {
				fullH = itemH;
			}

			landPart.setFullHeight(fullH);
			// The view size becomes the scaled land width and full height rather than the viewport
			// size.
			vw = itemW;
			vh = fullH;
		} else {
			if (wantSky()) {
				doLayoutSky();
			}
		}

        if (myWidth != vw || myHeight != vh) {
        	setSize(vw, vh);
        }
		
		// Positions changed, so parallax offsets are recomputed for every part.
		deepReflectParallax(this);
	}

	public SkyModel getSkyModel() {
		return getSkyPart().getView().getModel();
	}

	/**
	 * Shifts the whole view container by its own projected parallax shift, scaled by the land
	 * scale.
	 */
	protected void doReflectParallax() {
		if(myLandscape.getLand()==null) return;
		float distance = requestDobParallaxDistance();
		float s = myLandscape.getLand().getScale();
		PointD projectedShift = projectShiftAtDistance(distance, 1);
		projectedShift.x *= s;
		projectedShift.y *= s;
		
		getDob().setX(projectedShift.x);
		getDob().setY(projectedShift.y);
	}
	
	/**
	 * The sky spans the viewport width and reaches down to the land's horizon in screen
	 * coordinates; with parallax it is extended by the vertical radius so no gap shows as the land
	 * moves, and photo landscapes also raise its top by that amount.
	 */
	protected void doLayoutSky() {
		int screenWidth = myLandscape.getViewportWidth();
		int screenHeight = myLandscape.getViewportHeight();
		SkyModel skyModel = getSkyModel();
		LandPart landPart = getLand();

		float w = screenWidth;
		float h = screenHeight;
		
		int leftX = 0;
		int topY = 0;
		if (landPart.getWidth() != -1 && landPart.getHeight() != -1) {
			float scale = landPart.getScale();
			float skyHeight = landPart.getSkyHorizonLevel()*scale;
			h = (int)(landPart.getY() + skyHeight);
            if (getYoStage().isParallaxEnabled()) {
                float adj = getLandParallaxRadiusVector().y * getVectorScale() * scale;
	            if (myLandscape instanceof PhotoLandscape) {
	                topY = (int) (0 - adj);
	            } 
                h += adj;
            }
        }
		
        // A horizon at or above the viewport top leaves no sky to lay out.
        if (h <= 0) return;
       
        float skyScale = skyModel.getScale();
        // Screen sizes are divided by the sky scale to get sky model units.
        skyModel.setSize(w/skyScale, h/skyScale);
        skyModel.setSunAzimuthWidth(Math.min(screenWidth, screenHeight)/skyScale);
        skyModel.setLocation(leftX, topY);
        skyModel.apply();
    }
	
    @Override
    public YoStage getYoStage() {
        return getLandscape().getYoStage();
    }

	public void setVectorScale(float value) {
		myVectorScale = value;
	}
	
	@Override
	public float getVectorScale() {
		return myVectorScale;
	}

	public void addSkyPart(ClassicSkyPart sky) {
		mySkyPart = sky;
		add(sky);
	}

	public ClassicSkyPart getSkyPart() {
		return mySkyPart;
	}

	public void addLandPart(LandPart land) {
		myLandPart = land;
		add(land);
	}

	public LandPart getLand() {
		return myLandPart;
	}

	public float getPixelsPerMeter() {
		return myPixelsPerMeter;
	}

	public void setPixelsPerMeter(float value) {
		myPixelsPerMeter = value;
	}

	public void setWantSky(boolean flag) {
		if (myWantSky == flag) return;
		myWantSky = flag;
		// Invalidation makes the landscape run layout again with the new sky choice.
		myLandscape.invalidate();
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public void setSkyLine(SkyLine sky) {
		mySkyLine = sky;
	}

	public SkyLine getSkyLine() {
		return mySkyLine;
	}

	/**
	 * Computes the default transform of the land for the given orientation.
	 */
	public LandscapeTransform layoutDefaultTransform(int orientation) {
		LandPart land = getLand();
		
		int landWidth = land.getWidth();
		int landHeight = land.getHeight();
		
		if (landWidth == -1 || landHeight == -1) throw new IllegalStateException("landWidth is -1");
		if (myDefaultTransform == null) {
			myDefaultTransform = new LandscapeTransform();
		}
		LandscapeTransform out = myDefaultTransform;
		if (!wantSky()) {
			float scaleW = (float)myLandscape.getViewportWidth()/landWidth;
			float scaleH = (float)myLandscape.getViewportHeight()/landHeight; 
			float scale = Math.max(scaleW, scaleH);
			out.scale = scale;
			out.pan.x = 0;
			out.pan.y = 0;
			return out;
		}
		float vs = getVectorScale();

		LandscapeManifest.OrientationInfo oi = myInfo.getLandscapeInfo().getManifest().getOrientationInfo(orientation);
		// With parallax the radius is trimmed from both sides: land 2000, radius 40, vector scale
		// 1.333 leave about 1893 to fit the view width.
		float scale = myLandscape.stage.getViewWidth()/landWidth;
		out.scale = scale;
		if (getYoStage().isParallaxEnabled()) {
			float parallaxWidth = landWidth - myLandParallaxRadiusVector.x*getVectorScale()*2;
			out.scale = myLandscape.stage.getViewWidth()/parallaxWidth;
		}
		
		// The undisclosed area must fit the viewport width and the height below the HUD, but the
		// scale never drops below the parallax-trimmed width fit; skipped if content loading
		// failed.
		if (oi != null && oi.getUndisclosedSize() != null && myLandscape.getContentTask().getError() == null) { 
			FloatPoint undisclosedSize = oi.getUndisclosedSize();
			int height = myLandscape.getViewportHeight() - getYoStage().getHudDisclosureY();
			
			out.scale = myLandscape.getViewportWidth()/(undisclosedSize.offsetX*vs);
			float maxHeightScale = height/(undisclosedSize.offsetY*vs);
			if (out.scale > maxHeightScale) {
				out.scale = maxHeightScale;
			}
			
			float parallaxWidth = landWidth - myLandParallaxRadiusVector.x*getVectorScale()*2;
			float minimalWidthScale = myLandscape.getViewportWidth()/parallaxWidth;
			if (out.scale < minimalWidthScale) {
				out.scale = minimalWidthScale;
			}
		}
		
		// Pans by the pivot's distance from the land centre so the pivot lands mid-screen: land
		// 2000, pivot 800, scale 0.5 give pan.x 100.
		if (oi != null) {
			float pivotX = landWidth/2 - oi.getPivot().offsetX*vs;
			out.pan.x = (int)(pivotX*out.scale);
		}
		
		if (oi != null) {
			// Lowers the land so the pivot's vertical position sits at the viewport bottom before
			// fitPan clamps it.
			out.pan.y = (int)((landHeight - oi.getPivot().offsetY*vs)*out.scale);
		}

		fitPan(out);
		
		return out;
	}

	/**
	 * Clamps pan.x to plus or minus the pan radius and pan.y between minPanY and maxPanY; except
	 * for the "picture" manifest type both are equal, fixing pan.y.
	 */
	public void fitPan(LandscapeTransform t) {
		float scale = t.scale;
		
		// do not allow to break sky (x direction)
		LandPart land = getLand();
		land.getWidth();
		float landHeight = land.getHeight(); 
		float scaledHeight = landHeight*scale; 
		float maxPanX = computeXPanRadius(scale);
		if (t.pan.x < -maxPanX) {
			t.pan.x = -maxPanX;
		}
		else if (t.pan.x > maxPanX) {
			t.pan.x = maxPanX;
		}

		// do not allow to break land bottom (y direction)
		float minPanY = 0;
	    if (getYoStage().isParallaxEnabled()) {
            minPanY += myLandParallaxRadiusVector.y * getVectorScale() * scale;
        }   
		if (t.pan.y < minPanY) {
			t.pan.y = minPanY;
		}

		
		float maxPanY = minPanY;
		if ("picture".equals(myLandscape.info.getManifest().getType())) {
			maxPanY = scaledHeight;
		}
		if (t.pan.y > maxPanY) {
			t.pan.y = maxPanY; 
		}
	}

	/**
	 * Half the scaled land width in excess of the viewport, minus the parallax margin, floored at
	 * 0: land 2000 at 0.75 on a 1000 viewport gives 250, minus 40 is 210. Returns the viewport
	 * width while the land is unmeasured.
	 */
	public float computeXPanRadius(float scale) {
		int screenWidth = myLandscape.getViewportWidth();
		
		LandPart land = getLand();
		if (land.getWidth() == -1) return screenWidth;
		float scaledWidth = land.getWidth() != -1 ? land.getWidth() * scale : screenWidth;
		float maxPanX = (scaledWidth - screenWidth) / 2;
		if(getYoStage().isParallaxEnabled()) {
			maxPanX -= myLandParallaxRadiusVector.x * getVectorScale() * scale;
		}
		if (maxPanX < 0) maxPanX = 0;
		return maxPanX;
	}
	
	/**
	 * Scale is clamped between the parallax-trimmed width fit and four times it. Pan then keeps
	 * the touched point still: its offset from the anchor (viewport centre plus pan.x, viewport
	 * bottom plus pan.y) is scaled by the zoom ratio, so zooming 2x at 100 px right of the anchor
	 * lowers pan.x by 100.
	 */
	public void setZoom(float value, float touchedPointScreenX, float touchedPointScreenY) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform t = requestUserTransform();
		
		LandPart land = getLand();
		float minAllowedScale = myLandscape.getViewportWidth()/(land.getWidth() - getLandParallaxRadiusVector().x*getVectorScale()*2);
		if (value < minAllowedScale) {
			value = minAllowedScale;
		}
		float maxAllowedScale = minAllowedScale*4;
		if (value > maxAllowedScale) {
			value = maxAllowedScale;
		}
		
		float scaleDelta = value/t.scale;
		t.scale = value;
			
		float toucedPointPanX = touchedPointScreenX - myLandscape.getViewportWidth()/2.0f - t.pan.x;
		t.pan.x -= toucedPointPanX*(scaleDelta - 1);
		
		float toucedPointPanY = touchedPointScreenY - myLandscape.getViewportHeight() - t.pan.y;
		t.pan.y -= toucedPointPanY*(scaleDelta - 1);
		fitPan(t);
		
		doReflectTransform();
	}
	
	/**
	 * Repositions the land with the same formulas as doLayout and relays the sky, but leaves view
	 * size and parallax untouched; no-op while the land is unmeasured.
	 */
	protected void doReflectTransform() {
		LandscapeTransform t = getTransform();
		LandPart lp = getLand();
		float w = lp.getWidth();
		float h = lp.getHeight();
		if (w == -1 || h == -1) return;
		
		lp.setScale(t.scale);
		lp.setX((int)(myLandscape.getViewportWidth()/2.0f - w*t.scale/2 + t.pan.x));
		lp.setY((int)(myLandscape.getViewportHeight() - h*t.scale + t.pan.y));
		
		if (wantSky()) {
			doLayoutSky();
		}
	}
	
	public float getZoom() {
		return getTransform().scale;
	}
	
	private void setPan(float x, float y) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform t = requestUserTransform();
		t.pan.x = x;
		t.pan.y = y;
		fitPan(t);
		doReflectTransform();
	}
	
	public void shiftPan(float x, float y) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform t = requestUserTransform();
		t.pan.x += x;
		t.pan.y += y;
		fitPan(t);
		doReflectTransform();
	}
	
	/**
	 * Applied at once only after a layout created the default transform; otherwise the next
	 * doLayout applies it.
	 */
	public void setXPanRatio(float ratio) {
		myXPanRatio = ratio;
		if(!Float.isNaN(myXPanRatio)&&myDefaultTransform!=null) {
			reflectXPanRatio();
		}
	}
	
	private void reflectXPanRatio() {
		if(Float.isNaN(myXPanRatio))throw new IllegalStateException("myXPanRatio is NaN");
		float maxX = computeXPanRadius(requestUserTransform().scale);
		// pan.y 0 is then raised by fitPan to minPanY.
		setPan((0.5f - myXPanRatio)*maxX*2, 0); 
	}
	
	/**
	 * Throws until a layout with a measured land has run.
	 */
	private LandscapeTransform requestUserTransform() {
		if (myDefaultTransform == null) throw new IllegalStateException("myDefaultTransform is null");
		if (myUserTransform == null) {
			myUserTransform = new LandscapeTransform(myDefaultTransform);
		}
		return myUserTransform;
	}
	
	public LandscapeTransform getTransform() {
		if (myUserTransform != null) return myUserTransform;
		return getDefaultTransform();
	}
	
	public void assignTransform(LandscapeTransform t) {
		LandscapeTransform custom = requestUserTransform();
		custom.pan.set(t.pan.x, t.pan.y);
		custom.scale = t.scale;
		fitPan(custom);
		doReflectTransform();
	}

	/**
	 * Speed is phase per millisecond; a running animation is first cancelled, snapping to its end.
	 */
	public void animateTransform(LandscapeTransform finalTransform, float animationSpeed) {
		LandscapeTransform startTransform = getTransform();
		// getTransform is null before the first layout, so nothing animates.
		if (startTransform == null) return;
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		myStartAnimationTransform.assign(startTransform);
		myEndAnimationTransform.assign(finalTransform);
		myTransformAnimationPhase = 0;
		myTransformAnimationSpeed = animationSpeed;
		myIsTransformAnimating = true;
		getStageModel().ticker.onTick.add(onStageTick);
	}
	
	public LandscapeViewInfo getInfo() {
		return myInfo;
	}

	public void setReadyToTransform(boolean value) {
		myIsReadyToTransform = value;
	}
	
	public boolean isReadyToTransform() {
		return myIsReadyToTransform;
	}

	/**
	 * Stops the animation and puts the view into the final transform state.
	 */
	public void cancelTransformAnimation() {
		// Called without an animation, only an assertion is reported.
		if (!myIsTransformAnimating) {
			Logger.reportAssert("Animation is not in progress");
			return;
		}
		// Snaps to the target so cancelling never leaves a half-way transform.
		requestUserTransform().assign(myEndAnimationTransform);
		finishTransformAnimation();
	}

	private void finishTransformAnimation() {
		myIsTransformAnimating = false;
		getStageModel().ticker.onTick.remove(onStageTick);
	}

	public LandscapeTransform getDefaultTransform() {
		return myDefaultTransform;
	}

	/**
	 * The radius affects scale, pan limits and sky height, so layout is invalidated.
	 */
	public void setLandParallaxRadiusVector(float maxPanX, float maxPanY) {
		if (myLandParallaxRadiusVector.x == maxPanX && myLandParallaxRadiusVector.y == maxPanY) return;
		myLandParallaxRadiusVector.x = maxPanX;
		myLandParallaxRadiusVector.y = maxPanY;
		myLandscape.invalidate();
	}
	
	public PointD getLandParallaxRadiusVector(){
		return myLandParallaxRadiusVector;
	}

	public void setParallaxFocalLength(float newCameraDistance) {
		if(myParallaxFocalLength == newCameraDistance)return;
		myParallaxFocalLength = newCameraDistance;		
	}
	
	public void setParallaxDistanceToLand(float newDepth) {
		if(myParallaxDistanceToLand == newDepth) return;
		myParallaxDistanceToLand = newDepth;
	}

	public void setOwnParallaxAnimation(boolean flag) {
		if(myOwnParallaxAnimation==flag)return;
		myOwnParallaxAnimation = flag;
	}
	
	public boolean isOwnParallaxAnimation() {
		return myOwnParallaxAnimation;
	}

	/**
	 * Sets the land parallax vector from rotation angles (radians), scaled by the parallax radius vector.
	 */
	public void setParallaxRotation(float angleX, float angleY) {
		// Shift is the radius times the sine of the angle: π/6 with radius 40 gives 20.
		float x = (float)(Math.sin(angleX)*getLandParallaxRadiusVector().x);
		float y = (float)(Math.sin(angleY)*getLandParallaxRadiusVector().y);
		// The first call always reflects; later calls skip unchanged vectors.
		if (myLandParallaxVector == null) {
			myLandParallaxVector = new PointD(0,0);
		} else if (myLandParallaxVector.x == x && myLandParallaxVector.y == y) {
			return;
		}
		 
		myLandParallaxVector.x = x;
		myLandParallaxVector.y = y;
		
		deepReflectParallax(this);
	}
	
	public PointD getLandParallaxVector() {
		return myLandParallaxVector;
	}

	@Override
	public void reflectParallax() {
		super.reflectParallax();
		onParallaxChange.dispatch(null);
	}
	
	/**
	 * Recursion stops at the first part that has a display object and no parallax set in a
	 * descendant; other parts pass the call to their children.
	 */
	private void deepReflectParallax(LandscapePart p) {
		if (p == null) return;
		if (!p.isParallaxSetInDescendant() && p.getDob() != null) {
			p.reflectParallax();
		}
		else {
			ArrayList<LandscapePart> children = p.myChildren;
			int n = children.size();
			for(int i = 0; i < n; i++) {
				LandscapePart c = children.get(i);
				deepReflectParallax(c);
			}
		}
	}
	
	@Override
	public LandscapeView getLandscapeView() {
		return this;
	}

	public PointD projectShiftAtDistance(float distance, float stageScale) {
		PointD result = myParallaxProjectResult;
		result.x = 0;
		result.y = 0;

		float factor = findParallaxFactorAtDistance(distance);
		// Shift is opposite to the parallax vector; zero when parallax is disabled, no vector is
		// set or distance is NaN.
		if(getYoStage().isParallaxEnabled() && myLandParallaxVector!=null && !Float.isNaN(distance)) {
			result.x -= myLandParallaxVector.x*getVectorScale()*factor;
			result.y -= myLandParallaxVector.y*getVectorScale()*factor;
		}
		
		return result;
	}

	public float findParallaxFactorAtDistance(float distance) {
		float factor = 1;
		if (Float.isNaN(distance)) return factor;
		
		// Perspective factor with defaults 500 and 1: distance 500 gives 1, 1000 about 0.5, 250
		// about 2; NaN gives 1.
		factor = (myParallaxDistanceToLand + myParallaxFocalLength) / (distance + myParallaxFocalLength);
		return factor;
	}

	public float getSunShineThroughLevel(float meanX, float meanY, float radius) {
		return doGetSunShineThroughLevel(meanX, meanY, radius);
	}

	/**
	 * Returns 1 when the land is unattached, has no display object or the manifest has no horizon.
	 */
	protected float doGetSunShineThroughLevel(float meanX, float meanY, float radius) {
		LandPart land = getLand();
		if (!land.isAttached()) return 1;
		if (land.getDob() == null) {
			Logger.reportAssert("Landscape.doGetSunShineThroughLevel(), myLandPart.getDob() is null", "skipped, landscape=" + this + ", log...\n" + Logger.getLogBuffer());
			return 1;
		}
		int horizontLevel = myInfo.getManifest().getHorizonLevel();
		if (horizontLevel == -1) return 1;

		float shineThrough = 0;
		
		PointD clipTestPoint = myTempPoint;
		clipTestPoint.x = 0;
		clipTestPoint.y = (int)(horizontLevel*getVectorScale()); 
		
		// The horizon is converted to global y to compare with the sample points.
		clipTestPoint = ClipRectUtils.localToGlobal(land.getDob(), clipTestPoint);
		float groundViewY = clipTestPoint.y;
				
		// the center point and 8 points on the circle around it
		int n = 8;
		// Samples the centre and eight points at 45-degree steps on the circle.
		for(int i = 0; i < n+1; i++) {
			if (i == 0) {
				clipTestPoint.x = meanX;
				clipTestPoint.y = meanY;
			}
			else {
				double alpha = (float)((i-1)*Math.PI*2/8);
				clipTestPoint.x = (float)(meanX + Math.sin(alpha)*radius); 
				clipTestPoint.y = (float)(meanY + radius*Math.cos(alpha)); 
			}
			
			// test if the point is under the horizon
			float testGroundViewY = (float)Math.ceil(clipTestPoint.y);
			// Screen y grows downward, so only points at least one pixel above the horizon count;
			// each adds 1 for uncovered sky, 0 where the sky line covers.
			if (testGroundViewY <= groundViewY - 1) {
				float shiftAlpha = doGetLandPointAlpha(clipTestPoint.x, clipTestPoint.y);
				shineThrough += 1 - shiftAlpha;
			}
		}
		
		// Sum times 4/9 capped at 1: two uncovered samples give about 0.89, three or more give 1.
		return Math.min(1, shineThrough*4/(n + 1));
	}

	
	/**
	 * Maps a global point into the land's local space, removes the land's own parallax offset and
	 * scales by 0.75 into sky line coordinates; 1 when covered, 0 otherwise or without a sky line.
	 */
	protected float doGetLandPointAlpha(float spriteX, float spriteY) {
		LandPart land = getLand();

		PointD hitTestPoint = myTempPoint;
		hitTestPoint.x = spriteX;
		hitTestPoint.y = spriteY;
		hitTestPoint = ClipRectUtils.globalToLocal(land.getDob(), hitTestPoint, hitTestPoint);
		PointD offset = land.projectShiftAtDistance(Float.NaN);
		
		hitTestPoint.x -= offset.x;
		hitTestPoint.y -= offset.y;
		
		float scaleCoeff = 0.75f;
		hitTestPoint.x *= scaleCoeff;
		hitTestPoint.y *= scaleCoeff;
		return getSkyLine() != null && getSkyLine().isCovered(hitTestPoint) ? 1 : 0;
	}

	/**
	 * onResize fires only when width or height actually changes.
	 */
	public void setSize(float width, float height) {
		if(myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		onResize.dispatch(null);
	}

	public void setWidth(float width) {
		setSize(width, myHeight);
	}

	public void setHeight(float height) {
		setSize(myWidth, height);
	}
	
	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}
}
