/*
 * A node in a scene graph whose local position, scale, rotation, pivot, alpha, visibility and clip
 * rectangle are combined lazily with its parent's to give world values. Setters only mark cached
 * world state invalid, and the world getters recompute on demand by first reading the parent's
 * world value, so a recompute walks up the parent chain. Each object is bound at construction to
 * its creating thread and that thread's Controller, which the stage and transform paths check.
 * Adding, removing, staging and disposal each run an overridable hook and fire a lazily created
 * Signal.
 */
package rs.lib.display;

import android.os.Looper;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.color.ColorTransforms;
import rs.lib.event.Signal;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.gl.util.ObjectDumper;

public class DisplayObject {
	/**
	 * Setters ignore changes smaller than this, so setting x to 10 when it is already 10 returns
	 * early and does not invalidate the world transform.
	 */
	protected static final float EPS = 0.00000001f;
	/**
	 * Shared by all instances, so the wrong-thread report in updateTransform is logged at most
	 * once per process.
	 */
	private static boolean ourReported;
	public DisplayObject mask;
	public String name;
	public float distance = Float.NaN;
	public float pseudoZ = Float.NaN;
	public ClipRect myClipRect = null;
	private float myPivotY;
	private float myPivotX;
	protected boolean myIsDisposed = false;
	public DisplayObjectContainer parent=null;
	public Stage stage=null;
	protected ClipRect myHitRect=null;
	public boolean buttonMode=false;
	public int maskStencilFunction = GL10.GL_EQUAL;
	
	private float myScaleX = 1;
	private float myScaleY = 1;
	private float myX;
	private float myY;
	private float myRotation = 0;

    protected float myAlpha = 1;

    protected int myColor = 0;

	private boolean myIsVisible=true;
	protected boolean myRenderable = false   ;
	private boolean myWorldVisible=true;
	protected boolean myWorldVisibleInvalid = true;
	/**
	 * Recomputed in place, so getWorldClipRect hands out this same live instance, and later
	 * recomputes overwrite what callers hold.
	 */
	private ClipRect myWorldClipRect = new ClipRect(0,0,0,0); 
	protected boolean myWorldClipRectInvalid = true;
	private float[] myCustomTransform = null;
	/**
	 * Only elements 0 to 5 are rewritten when a parent exists; the last row keeps whatever
	 * identity3 put there.
	 */
	protected final float[] myWorldTransform = MatrixUtil.identity3();
	protected boolean myWorldTransformInvalid = true;
	private float myWorldAlpha = 1;
	protected boolean myWorldAlphaInvalid = true;
	protected boolean myUpdateIsEnable = false;
	protected boolean myColorTransformInvalid=false;
	protected float[] myColorTransform;
	protected float[] myCompositeColorTransform;

	protected Thread myThread;
	private Controller myThreadController;

	private Signal onAdded;

	private Signal onRemoved;

	private Signal onWorldTransformChange;

    private Signal<Object> onRemovedFromStage;

    private Signal<Object> onAddedToStage;

	/**
	 * Binds the object to the creating thread; with thread checks on, creation on the Android main
	 * thread is rejected unless its controller is paused.
	 */
	public DisplayObject ()
	{
		myThread = Thread.currentThread();
		myThreadController = ControllerRegistry.instance.getForThread(myThread);
		if (myThreadController == null) {
			throw new RuntimeException("ThreadController not found for current thread=" + Thread.currentThread());
		}
		if (Logger.threadCheckEnabled && myThread == Looper.getMainLooper().getThread() && !myThreadController.isPaused()) {
			throw new RuntimeException("PIXI.DisplayObject created on main thread");
		}
	}

    /**
     * The flag makes repeat calls no-ops. Detaching from the parent comes before doDispose, and
     * the thread references are cleared last, so getThreadController returns null afterwards and
     * setStage would throw.
     */
    public void dispose() {
    	if (myIsDisposed) return;
    	myIsDisposed = true;
    	
    	if (parent != null) {
    		parent.removeChild(this);
    	}
		doDispose();
		myThread = null;
		myThreadController = null;
	}

	protected void doDispose() {}

	
	/**
	 * Wrong-thread use is reported once unless the controller is paused; doUpdateTransform then
	 * runs only when myUpdateIsEnable is set, and it starts false.
	 */
	protected void updateTransform() {
		if (!ourReported && myThread != Thread.currentThread() && !getThreadController().isPaused()) {
			ourReported = true;
			Logger.failWithStack("DisplayObject.updateTransform() bad thread=" + Thread.currentThread() + ", myThread=" + myThread + ", disposed=" + myIsDisposed + ", this...\n" + ObjectDumper.dump(this));
		}
		
		if (myUpdateIsEnable) doUpdateTransform();
	}
	protected void doUpdateTransform() {}
	

	public boolean wantHitTest()
	{
		return myHitRect!=null;
	}

	public boolean hitTest(float x,float y)
	{
		return myHitRect!=null && myHitRect.contains(x,y);
	}

	public ClipRect getHitRect() {
		return myHitRect;
	}

	public void setHitRect(ClipRect hitRect) {
		myHitRect = hitRect;
	}

	/**
	 * Only this object's world-visible flag is marked here.
	 */
	public void setVisible(boolean value)
	{
		if (myIsVisible==value) return;
		myIsVisible = value;
		
		invalidateWorldVisible();
	}
	public boolean isVisible() {
		return myIsVisible;
	}

	public boolean isWorldVisible() {
		if (myWorldVisibleInvalid) updateWorldVisible();
		return myWorldVisible;
	}

	public float[] getWorldTransform() {
		if (myWorldTransformInvalid) updateWorldTransform();
		return myWorldTransform;
	}

	public float getWorldAlpha() {
		if (myWorldAlphaInvalid) updateWorldAlpha();
		return myWorldAlpha;
	}

	/**
	 * The same stage again is a no-op. On add, stage is set before the hook and signal so both can
	 * read it; on removal the signal and hook run while stage is still set, and it is cleared
	 * last.
	 */
	protected void setStage(Stage stage) {
		if (myThreadController == null) throw new RuntimeException("myThreadController is null, this.name=" + this.name + ", parent=" + (this.parent != null ? this.parent.name : null));
		if (!myThreadController.isStopped()) {
			Logger.failWithStack("DisplayObject.setStage() bad thread=" + Thread.currentThread() + ", myThread=" + myThread);
		}
		if (this.stage == stage) return;
		if (stage != null)
		{
			this.stage = stage;
			doStageAdded();
			if (onAddedToStage != null) {
				onAddedToStage.dispatch(null);
			}
		}
		else
		{
			if (onRemovedFromStage != null) {
				onRemovedFromStage.dispatch(null);
			}
			doStageRemoved();
			this.stage = null;
		}
	}

	protected void doStageAdded() {}
	protected void doStageRemoved() {}

	public Controller getThreadController() {
		return myThreadController;
	}

	/**
	 * All position, scale, pivot and rotation setters share this pattern: skip near-equal values,
	 * otherwise invalidate the world transform and clip rect.
	 */
	public void setX(float value) {
		if (Math.abs(value - myX) < EPS) return;
		myX = value;
		invalidateWorldTransform();
	}
	public float getX() {
		return myX;
	}
	public void setY(float value) {
		if (Math.abs(value - myY) < EPS) return;
		myY = value;
		invalidateWorldTransform();
	}
	public float getY() {
		return myY;
	}

	public void setScaleX(float value) {
		if (Math.abs(value - myScaleX) < EPS) return;
		myScaleX = value;
		invalidateWorldTransform();
	}
	public float getScaleX() {
		return myScaleX;
	}
	public void setScaleY(float value) {
		if (Math.abs(value - myScaleY) < EPS) return;
		myScaleY = value;
		invalidateWorldTransform();
	}
	public float getScaleY() {
		return myScaleY;
	}
	
	public void setPivotX(float value) {
		if (Math.abs(value - myPivotX) < EPS) return;
		myPivotX = value;
		invalidateWorldTransform();
	}
	
	public float getPivotX() {
		return myPivotX;
	}
	
	public void setPivotY(float value) {
		if (Math.abs(value - myPivotY) < EPS) return;
		myPivotY = value;
		invalidateWorldTransform();
	}
	
	public float getPivotY() {
		return myPivotY;
	}
	
	public void setRotation(float value) {
		if (Math.abs(value - myRotation) < EPS) return;
		myRotation = value;
		invalidateWorldTransform();
	}
	public float getRotation() {
		return myRotation;
	}

	/**
	 * Stored by reference with no equality check, so every call invalidates the world clip rect.
	 */
	public void setClipRect(ClipRect value)
	{
		myClipRect = value;
		invalidateWorldClipRect();
	}

	public ClipRect getWorldClipRect() {
		if (myWorldClipRectInvalid) updateWorldClipRect(); 
		return myWorldClipRect;
	}
	
	
	//
	//protected methods (for internal use)
	//
	protected final void invalidateWorldTransform() {
		invalidateWorldTransform(false);
	}

	/**
	 * The world clip rect is also marked because updateWorldClipRect computes it from this object
	 * via ClipRectUtils. The hard argument is not read in this class.
	 */
	protected void invalidateWorldTransform(boolean hard) {
		myWorldTransformInvalid = true;
		myWorldClipRectInvalid = true;
	}

	protected void invalidateWorldAlpha() {
		myWorldAlphaInvalid = true;
	}

	protected void invalidateWorldClipRect() {
		myWorldClipRectInvalid = true;
	}

	protected void invalidateWorldVisible() {
		myWorldVisibleInvalid = true;
	}

	/**
	 * Multiplies down the chain, e.g. alpha 0.5 under a parent world alpha of 0.4 gives 0.2.
	 */
	protected void updateWorldAlpha() {
		if (!myWorldAlphaInvalid) return;
		if (parent!=null) {
			myWorldAlpha = myAlpha * parent.getWorldAlpha();
		}
		else {
			myWorldAlpha = myAlpha;
		}
		myWorldAlphaInvalid = false;
	}

	/**
	 * A root gets identity and returns before clearing the invalid flag or dispatching, so its own
	 * x, scale and rotation never reach its world transform, and each read resets it again.
	 */
	protected void updateWorldTransform() {
		if (parent == null) {
			float[] wt = myWorldTransform;
			wt[0] = 1; wt[1] = 0; wt[2] = 0;
			wt[3] = 0; wt[4] = 1; wt[5] = 0;
			wt[6] = 0; wt[7] = 0; wt[8] = 1;
			return;
		}
		float[] pwt = parent.getWorldTransform();
		float pa = pwt[0]; float pb = pwt[1]; float pc = pwt[2]; float pd = pwt[3]; float pe = pwt[4]; float pf = pwt[5];

		float a;
		float b;
		float c;
		float d;
		float e;
		float f;
		
		// The first six entries replace the whole local matrix, in the same row layout as below,
		// ignoring x, y, scale, rotation and pivot.
		if (myCustomTransform != null) {
			a = myCustomTransform[0];
			b = myCustomTransform[1];
			c = myCustomTransform[2];
			d = myCustomTransform[3];
			e = myCustomTransform[4];
			f = myCustomTransform[5];
		}
		else
		{
			// Local matrix rows are [a b c] and [d e f], with the pivot mapped onto (x, y).
			// Example: rotation 0, scaleX 2, pivotX 5, x 10 gives a=2 and c=10-2*5=0, so local x 5
			// lands at 2*5+0=10.
			float cr = 1;
			float sr = 0;
			// Rotation is in radians; the trig calls are skipped when it is exactly zero.
			if (myRotation != 0){
				sr = (float)Math.sin(myRotation);
				cr = (float)Math.cos(myRotation);
			}

			a = cr * myScaleX;
			b = -sr * myScaleY;
			c = myX - (a) * myPivotX-(myPivotY)*b;
			d = sr * myScaleX;
			e = cr * myScaleY;
			f = myY - (e) * myPivotY-(myPivotX)*d;
		}

		// concat to parent matrix
		float[] wt = myWorldTransform;
		// World = parent times local with an implied bottom row of 0 0 1, so only the translation
		// column adds the parent's pc and pf.
		wt[0] = pa * a + pb * d;
		wt[1] = pa * b + pb * e;
		wt[2] = pa * c + pb * f + pc;
		wt[3] = pd * a + pe * d;
		wt[4] = pd * b + pe * e;
		wt[5] = pd * c + pe * f + pf;
		
		myWorldTransformInvalid = false;
		// Fires on the next read after an invalidation, not when a setter runs.
		if (onWorldTransformChange != null) onWorldTransformChange.dispatch(null);
	}

	/**
	 * A zero-area parent rect acts as no limit: the child's own rect is used alone, or zeros if it
	 * has none. A root has no parent, so its rect stays at the initial zeros.
	 */
	protected void updateWorldClipRect() {
		if (!myWorldClipRectInvalid) return;
		if (parent != null) {
			ClipRect parentClipRect = parent.getWorldClipRect();
			if (parentClipRect.getArea() > 0) {
				if (myClipRect == null) {
					myWorldClipRect.x = parentClipRect.x;
					myWorldClipRect.y = parentClipRect.y;
					myWorldClipRect.width = parentClipRect.width;
					myWorldClipRect.height = parentClipRect.height;
				}
				else {
					// intersect own clip rect with the parent's one
					ClipRectUtils.clipRect(this, myClipRect, myWorldClipRect);
					// Intersection, e.g. parent (0,0,100,100) and own world rect (50,50,100,100)
					// give l=50, t=50, r=100, b=100, so (50,50,50,50); disjoint rects yield a
					// negative width or height.
					float l = Math.max(parentClipRect.x, myWorldClipRect.x);
					float t = Math.max(parentClipRect.y, myWorldClipRect.y);
					float r = Math.min(parentClipRect.x + parentClipRect.width, myWorldClipRect.x + myWorldClipRect.width);
					float b = Math.min(parentClipRect.y + parentClipRect.height, myWorldClipRect.y + myWorldClipRect.height);
					myWorldClipRect.x = l; 
					myWorldClipRect.y = t;
					myWorldClipRect.width = r - l;
					myWorldClipRect.height = b - t;
				}
			}
			else {
				if (myClipRect != null) {
					ClipRectUtils.clipRect(this, myClipRect, myWorldClipRect);
				}
				else {
					myWorldClipRect.x = 0;
					myWorldClipRect.y = 0;
					myWorldClipRect.width = 0;
					myWorldClipRect.height = 0;
				}
			}
		}
		myWorldClipRectInvalid = false;
	}

	/**
	 * False anywhere up the parent chain makes this object world-invisible.
	 */
	protected void updateWorldVisible() {
		if (!myWorldVisibleInvalid) return;
		if (parent!=null) {
			myWorldVisible = myIsVisible && parent.isWorldVisible();
		}
		else {
			myWorldVisible = myIsVisible;
		}
		myWorldVisibleInvalid = false;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/**
	 * Kept by reference; after editing the array in place, call customTransformUpdated to
	 * invalidate. Null returns to the x, y, scale, rotation and pivot transform.
	 */
	public void setCustomTransform(float[] value) {
		myCustomTransform = value;
		customTransformUpdated();
	}
	public float[] getCustomTransform() {
		return myCustomTransform;
	}

	public void customTransformUpdated() {
		invalidateWorldTransform();
	}
	
	public void setAlpha(float alpha)
	{
		if (Math.abs(alpha - myAlpha) < EPS) return;
		myAlpha = alpha;
		
		invalidateWorldAlpha();
	}
	public float getAlpha()
	{
		return myAlpha;
	}

    /**
     * get/set tint (0xFFFFFF)
     */
    public int getColor() {
            return myColor;
    }

    /**
     * Example: 0xFF8000 sets ct[4]=1, ct[5]=128/255, about 0.502, and ct[6]=0. Because myColor
     * starts at 0, setColor(0) on a fresh object returns early and builds no transform.
     */
    public void setColor(int color) {
            if (myColor==color) return;
            myColor = color;

            float[] ct = requestColorTransform();
            ct[0] = 0;
            ct[1] = 0;
            ct[2] = 0;
            ct[3] = 1;
            ct[4] = ((color >> 16) & 0xFF)/255f;
            ct[5] = ((color >> 8) & 0xFF)/255f;
            ct[6] = ((color) & 0xFF)/255f;
            ct[7] = 0;
            updateColorTransform();
    }

    public void setColorLight(int ligh) {
            ColorTransforms.setLight(requestColorTransform(), ligh);
            updateColorTransform();
    }
    
	/**
	 * Values are copied into this object's own array, so the caller's array can be reused; null
	 * drops the transform.
	 */
	public void setColorTransform(float[] value) {
		if (value == null) {
			myColorTransform = null;
		}
		else {
			if (myColorTransform == null) {
				myColorTransform = ColorTransforms.create();
			}
			ColorTransforms.copy(value, myColorTransform);
		}
		updateColorTransform();
	}
		
	/**
	 * Empty here; setColor, setColorLight, setColorTransform and applyColorTransform all funnel
	 * through it so a subclass can apply the change.
	 */
	public void updateColorTransform() {
	}

	public void invalidateColorTransform() {
		myColorTransformInvalid = true;
	}

	public void applyColorTransform() {
		updateColorTransform();
	}
	
	public float[] getColorTransform() {
		return myColorTransform;
	}

	public float[] getCompositeColorTransform() {
		return myCompositeColorTransform;
	}

	/**
	 * Allocates lazily and returns the live array; after editing it, call updateColorTransform for
	 * the change to apply.
	 */
	public float[] requestColorTransform() {
		if (myColorTransform == null) {
			myColorTransform = ColorTransforms.create();
		}
		return myColorTransform;
	}

    public Signal getOnAdded() {
    	if (onAdded == null) onAdded = new Signal();
    	return onAdded;
    }

    /**
     * For an Image with a texture, its base texture must be registered with its manager; otherwise
     * this throws, listing every registered texture's path and hash. The doAdded hook runs before
     * the onAdded signal.
     */
    public void afterAdded() {
    	if (this instanceof Image) {
    		Image image = (Image)this;
    		if (image.getTexture() != null) {
    			BaseTexture baseTexture = image.getTexture().getBaseTexture();
    			if (!baseTexture.getTextureManager().isRegistered(baseTexture)) {
    				ArrayList<BaseTexture> list = baseTexture.getTextureManager().getTextures();
    				int count = list.size();
    				StringBuilder sb = new StringBuilder();
    				for (int i = 0; i < count; i++) {
    					BaseTexture texture = list.get(i);
    					sb.append("texture, path=" + texture.getPath() + ", hash=" + texture.hashCode()).append("\n");
    				}
    				throw new RuntimeException("texture is not registered, texture.path=" + baseTexture.getPath() + ", disposed=" + baseTexture.isDisposed() + ", baseTexture=" + baseTexture.hashCode() + "\ntextures...\n" + sb.toString());
    			}
    		}
    	}
    	doAdded();
    	if (onAdded != null) onAdded.dispatch(null);
    }

	protected void doAdded() {
	}
	
	public Signal getOnRemoved() {
    	if (onRemoved == null) onRemoved = new Signal();
    	return onRemoved;
    }

	public Signal getOnWorldTransformChange() {
    	if (onWorldTransformChange == null) onWorldTransformChange = new Signal();
    	return onWorldTransformChange;
    }

    /**
     * Runs the doRemoved hook before firing onRemoved.
     */
    public void afterRemoved() {
    	doRemoved();
    	if (onRemoved != null) onRemoved.dispatch(null);
    }

    protected void doRemoved() {
    }

	
	/**
	 * Unlike the constructor, this does not throw when no controller is registered for the new
	 * thread; the controller simply becomes null.
	 */
	public void setThread(Thread value) {
		if (myThread == value) return;
		myThread = value;
		this.myThreadController = ControllerRegistry.instance.getForThread(value);
	}
	public Thread getThread() {
		return myThread;
	}
	
	/**
	 * Created on first request; dispatch sites skip null, so nothing fires until a listener asks
	 * for the signal.
	 */
	public Signal getOnAddedToStage() {
        if (onAddedToStage == null) {
            onAddedToStage = new Signal<Object>();
        }
        return onAddedToStage;
    }

    public Signal getOnRemovedFromStage() {
        if (onRemovedFromStage == null) {
            onRemovedFromStage = new Signal<Object>();
        }
        return onRemovedFromStage;
    }

	/**
	 * Empty hook a subclass can override.
	 */
	public void dragged() {
		// Override Me!
	}

}
