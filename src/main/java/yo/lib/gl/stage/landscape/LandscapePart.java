package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.display.Image;
import rs.lib.display.Stage;
import rs.lib.display.DisplayObject;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.gl.util.ClipRectUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Landscape part that may contain other parts
 * and may be linked to a display object (DOB).
 * Features:
 * - its DOB is either found by path in the parent content container
 * or created and added to it
 * - part hides its stage DOB when it's not visible
 */
public class LandscapePart {

	/**
	 * name given to a display object wrapped into a container
	 */
	public static final String WRAPPED_CONTENT_NAME = "content";
    public static final String ANCHOR_FIRST = "#first";

	/**
	 * dispatched when part is detached
	 */
	public Signal onDetach = new Signal();



	/**
	 * name of this part for debug purposes
	 */
	public String name;

    /**
     * stage model for part
     */
    public YoStageModel stageModel;

    /**
     * we want our DOB to be container insted of display object
     * if DOB is found insted it will be wrapped into container
     */
	public boolean wantContainer = false;

	protected PointD myInitialLocation;

	/**
	 * locations by axes for vector projection
	 */
	public float vectorX = Float.NaN;
	public float vectorY = Float.NaN;

	/**
	 * distance, measured in meters
	 */
	protected float myDistance = Float.NaN;

	/**
	 * pseudoZ in stage pixels, set before init,
	 * converted to {@code myDistance} on init
	 */
	private float myPseudoZ = Float.NaN;

	protected boolean myIsInitiallized = false;
	protected boolean myIsStarted = false;
	protected boolean myIsAttached = false;
	private boolean myIsVisible = true;
	protected boolean myIsDisposed = false;

	protected boolean myIsAutoContentContainer = true;

    protected Task myPreloadTask;

	protected Landscape myLandscape;
	protected LandscapeView myView;


	// name of this landscape part used to find corresponding child
	// sprite in parent sprite
	// this name can contain "/" symbols - in that case
	// the part before last "/" is the path of the parent container
	// and only last name will be used for searching in display list
	protected String myPath;

	// anchor is used to specify where DOB
	// would be inserted
	// for null value DOB would be added at the end of the list
	// for ANCHOR_FIRST DOB would be added at the beginning of the list
	// otherwise DOB is inserted at the index of the child with the anchor name
	private String myAnchor;

	protected DisplayObjectContainer myContentContainer;

	protected DisplayObject myDob;
	protected DisplayObject myCreatedDob;
	protected ArrayList<LandscapePart> myChildren;

	protected LandscapePart myParent;

	private float myInitialHeight = 0;

	protected float myParallaxDistance = Float.NaN;

	/**
	 * optional distance used for vertical parallax shift
	 */
	protected float myYParallaxDistance = Float.NaN;

	/**
	 * if specified, DOB is scaled vertically by the difference
	 * of parallax shifts at this distance and at the parallax distance
	 */
	protected float myNearParallaxDistance = Float.NaN;

	private boolean myIsDobParallaxDistanceValid;

	private float myDobParallaxDistance = Float.NaN;

	private boolean myIsParallaxSetInDescendantValid;

	private boolean myIsParallaxSetInDescendant;


	public LandscapePart() {
		this(null);
	}


	public LandscapePart(Landscape landscape, String path) {
		this(landscape, path, null);
	}


	/**
	 * Creates part linked to the display object with specified path
     * So that it's DOB would be put at the end of the list in parent DOB
	 */
	public LandscapePart(String path) {
		this(path, null);
	}


	public LandscapePart(String path, String anchor) {
		this(null, path, anchor);
	}


	public LandscapePart(Landscape landscape, String path, String anchor) {
		myLandscape = landscape;
		myPath = path;
		myAnchor = anchor;
		myChildren = new ArrayList<LandscapePart>();
		if (landscape != null) {
			init(landscape);
		}
	}


	public void init() {
		init(getLandscape());
	}


	/**
	 * Initializes this part, then every child not yet initialized. Throws if there is no landscape
	 * or its stage model is null. A second call is only logged and runs the whole sequence again.
	 */
	private void init(final Landscape landscape) {

		if (landscape == null) throw new IllegalStateException("landscape is null");

		if (myIsInitiallized) {
			Logger.logSevere("init() called for the second time");
		}

		myIsInitiallized = true;

		myLandscape = landscape;
		stageModel = landscape.getStageModel();

		if (stageModel == null) {
			throw new IllegalStateException("stageModel is null");
		}

		doInit();

		// A pseudoZ set before init is converted here, e.g. 300 pixels at 100 pixels per meter
		// gives a distance of 3 meters.
		if (!Float.isNaN(myPseudoZ)) {
			setDistance(myPseudoZ / getLandscapeView().getPixelsPerMeter());
		}

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (!part.myIsInitiallized) {
				part.init();
			}
		}

		myPreloadTask = doCreatePreloadTask();
		if(myPreloadTask != null) {
            if(!myPreloadTask.hasName()) {
				myPreloadTask.setName("LandscapePart.preloadTask, path=" + myPath);
            }

			// Clears the field when the task finishes, so requestCompositePreloadTask() stops
			// reporting a finished task.
			myPreloadTask.onFinishSignal.add(e -> {myPreloadTask = null;});
        }
	}


	/**
	 * called from parent
	 * request self and all descendant parts aggregated preload task
	 */
	public Task requestCompositePreloadTask() {
		// Returns this part's own task when no descendant has one. Once any child has a task,
		// everything is wrapped in one CompositeTask, with this part's task added first. Returns
		// null when nothing in the subtree needs preloading.
		Task r = myPreloadTask;

		int n = myChildren.size();
		CompositeTask c = null;
		for (int i = 0; i < n; i++) {
			Task partTask = myChildren.get(i).requestCompositePreloadTask();
			if (partTask == null) continue;

			if (c == null) {
				c = new CompositeTask();
				c.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this);
				if (r != null) {
					c.add(r);
				}
				r = c;
			}

			final CompositeTask c2 = c;
			c2.add(partTask);
		}

		return r;
	}


	/**
	 * should be invoked by parent
	 */
	void start() {

		if (myIsStarted) {
			Logger.logSevere("LandscapePart.start(), second time call");
			return;
		}

		// Requires a parent, since the parent is read without a null check. The part is started
		// even when its DOB cannot be attached yet.
		startShallow();

		if (myParent.isAttached() && myParent.getContentContainer() != null) {
			if (myIsVisible) {
				doContentAttach();
				attachShallow();
			}
			else {
				// An invisible part is not attached, but a DOB already on stage under its path is
				// hidden so it does not show.
				hideStageDob();
			}
		}

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
            if (!part.isStarted()) {
                part.start();
            }
		}

		// doAfterAttach() runs only after all children have started and attached, so overrides can
		// rely on the whole subtree being ready.
		if (myIsAttached) {
			doAfterAttach();
		}
	}


	private void startShallow() {

        if(myIsStarted) {
            Logger.logSevere("LandscapePart.startShallow(), second time call");
            return;
        }

		doStart();

        myIsStarted = true;
	}


    /**
     * Order matters: detach first so DOBs leave the stage, then dispose the children, then unlink
     * from the parent.
     */
    public void dispose() {
		if (myIsAttached) {
			detach();
		}

		removeAll();
		doDispose();

		if (myParent != null) {
			myParent.remove(this);
			myParent = null;
		}

		stageModel = null;
		myLandscape = null;

        myIsDisposed = true;
    }


	void attach() {

		if (!myIsStarted) {
			// Attaching without a prior start() runs only this part's doStart(). Children are not
			// started here.
			startShallow();
		}

		if (myIsAttached) {
			Logger.logSevere("LandscapePart.attach(), second call");
			return;
		}

		attachShallow();

		// Children are attached only when this part has a content container and still uses the
		// automatic one. Otherwise they wait for setContentContainer().
		if(getContentContainer() != null && myIsAutoContentContainer) {
			doContentAttach();

			attachChildren();
		}

		doAfterAttach();
	}


	private void attachShallow() {
		if (myIsAttached) {
			Logger.logSevere("LandscapePart.attachShallow(), second call");
			return;
		}

		myIsAttached = true;

		attachDob();

		doAttach();
	}

    void detach() {

        if(!myIsAttached) {
            Logger.logSevere("LandscapePart.detach(), part instanceof not attached");
			return;
        }

		// The flag is cleared before the children are detached and listeners are notified. Code
		// reached from there already sees this part as detached.
		myIsAttached = false;

		detachChildren();

		onDetach.dispatch(null);
		doDetach();

        if(myDob != null) {
            detachDob();
        }
    }


	protected void doAfterAttach() {
	}


	/**
	 * then invoked when part is attached.
	 */
	protected void doAttach() {
	}


	protected void doContentAttach() {
	}


	protected void doContentDetach() {
	}


	protected Task doCreatePreloadTask() {
		return null;
	}


	/**
	 * then invoked when part is detached
	 */
	protected void doDetach() {
	}


	protected void doDispose() {
	}


	protected void doInit() {
	}


	protected void doStart() {
	}

	/**
	 * invoked on layout
	 */
	protected void doLayout() {
	}


    /**
     * toggle play/pause
     */
    protected void doPlay(boolean flag) {
    }


    protected boolean doSpecialEvent(String e) {
		return false;
	}


    protected void doStageModelChange(YoStageModelDelta delta) {
    }


    protected final void attachChildren() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (part.isVisible()) {
				if (!part.isAttached()) {
					part.attach();
				}
			}
			else {
				part.hideStageDob();
			}
		}
	}


    /**
     * detach attached parts
     */
	protected final void detachChildren() {
		int n = myChildren.size();
		// Iterates over a copy because a child's detach handlers may change myChildren. A null
		// child throws only in debug builds and is skipped otherwise.
		ArrayList<LandscapePart> children = new ArrayList<LandscapePart>(n);
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (part == null) {
				if (Logger.debug) {
					throw new RuntimeException("child is null, this=" + this);
				}
			}
			else children.add(part);
		}

		// Bounded by n while the copy may hold fewer entries when nulls were skipped.
		for (int i = 0; i < n; i++) {
			LandscapePart part = children.get(i);
			if (part.isAttached()) {
				part.detach();
			}
		}
	}


	protected void attachDob() {

		if (myDob != null) {
			Logger.logSevere("LandscapePart.attachDob(), sprite instanceof already attached");
			return;
		}

		doAttachDob();
	}


    /**
     * place sprite from stage (or build one)
     * into parent sprite in appropriate position
     */
	protected void doAttachDob() {
		// A part with no path has no DOB of its own, and its content container falls back to the
		// parent's.
		if(myPath == null) return;

		DisplayObject dob;
		DisplayObjectContainer parent = myParent.getContentContainer();

		String path = myPath;
		// For a path like "a/b/tree", the container is found by "a/b" and the child named "tree"
		// is searched in it.
		int i = path.lastIndexOf("/");
		if (i != -1) {
			path = myPath.substring(i + 1);
			String subPathStr = myPath.substring(0, i);
			DisplayObject subPath = ClipRectUtils.findByPath(parent, subPathStr);
			if (!(subPath instanceof DisplayObjectContainer)) {
				Logger.logSevere("LandscapePart.doAttachDob(), parent instanceof not container");
				return;
			}
			parent = (DisplayObjectContainer)subPath;
		}

		DisplayObject child = parent.getChildByName(path);
		myIsEmpty = child == null;
		float pixelsPerMeter = getLandscapeView().getPixelsPerMeter();



		if (!myIsEmpty) {
			dob = child;
			boolean isContainer = dob instanceof DisplayObjectContainer;

			// The found DOB is wrapped in a new container. The container takes over its position
			// and name, while the DOB is reset to 0,0, renamed to "content", and put back at its
			// old index.
			if (!isContainer && wantContainer) {
				DisplayObjectContainer container = new DisplayObjectContainer();
				container.setX(dob.getX());
				container.setY(dob.getY());
				container.name = dob.name;
				if (isContainer) {
					container.setInteractive(((DisplayObjectContainer) dob).isInteractive());
				}

				i = parent.children.indexOf(dob);

				dob.setX(0);
				dob.setY(0);
				dob.name = WRAPPED_CONTENT_NAME;

				container.addChild(dob);
				parent.addChildAt(container, i);

				dob = container;
			}

			// A found DOB still counts as empty when it is a container with no children, unless it
			// is an Image.
			myIsEmpty = dob instanceof DisplayObjectContainer && !(dob instanceof Image) && ((DisplayObjectContainer) dob).children.size() == 0;

			dob.setVisible(true);

			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			myDob = dob;

		}
		else {
			// Only a DOB created here is stored in myCreatedDob, so detach removes created DOBs
			// but leaves found ones in the stage tree.
			dob = doCreateDob();

			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			myCreatedDob = dob;
			myDob = dob;

			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			float vectorScale = getVectorScale();

            // apply part's vector X and Y
			if (!Float.isNaN(vectorX)) {
				// Vector coordinates are multiplied by the view's vector scale, e.g. vectorX 10 at
				// scale 2 gives x 20.
				dob.setX(vectorX * vectorScale);
			}
			if (!Float.isNaN(vectorY)) {
				dob.setY(vectorY * vectorScale);
			}

			dob.name = path;

            if(myAnchor == null) {
                parent.addChild(dob);
            }
            else {
				if(ANCHOR_FIRST.equals(myAnchor)) {
					parent.addChildAt(dob, 0);
                }
                else {
					DisplayObject anchorDob = parent.getChildByName(myAnchor);
					// With an unknown anchor, the DOB is inserted before the current last child.
					i = parent.children.size()-1;
                    if(anchorDob == null) {
                        Logger.logSevere("LandscapePart.doAttachDob(), anchor not found, myPath=" + myPath + ", myAnchor=" + myAnchor);
                    }
					else {
						i = parent.children.indexOf(anchorDob);
						if (i == -1) {
							Logger.logSevere("LandscapePart, anchorIndex = -1, myPath=" + myPath + ", myAnchor=" + myAnchor);
							i = parent.children.size()-1;
						}
					}

                    parent.addChildAt(dob, i);
                }
            }
		}

        // The position at attach time becomes the base that parallax offsets are added to. Detach
        // restores the DOB to it.
        setInitialLocation(dob.getX(), dob.getY());

		myInitialHeight = ClipRectUtils.getHeight(myDob);
	}

	protected DisplayObject doCreateDob() {
		return new DisplayObjectContainer();
	}


	/**
	 * remove sprite that was previously added as a child
	 */
	private void detachDob() {
		if (myDob == null) {
			Logger.logSevere("LandscapePart.detachDob(), sprite is not attached");
			return;
		}

		doDetachDob();

		if (myInitialLocation != null) {
			myDob.setX(myInitialLocation.x);
			myDob.setY(myInitialLocation.y);
		}

		myDob = null;
	}


	protected void doDetachDob() {

		if (myCreatedDob != null && myCreatedDob.parent != null) {
			myCreatedDob.parent.removeChild(myCreatedDob);
		}

		myCreatedDob = null;
	}


	public void add(LandscapePart part) {
		add(-1, part);
    }


	/**
	 * if index == -1 child will be added at the end of the list
	 */
	public void add(int index, LandscapePart child) {
		// A child that already has a parent is moved here. Init, start and attach are replayed so
		// the child reaches this part's state.
		LandscapePart parent = child.myParent;
		if (parent != null) {
			parent.remove(child);
		}

		if (index != -1) {
			myChildren.add(index, child);
		}
		else {
			myChildren.add(child);
		}

		child.myParent = this;
		if (myIsInitiallized && !child.myIsInitiallized) {
			child.init();
		}

		if (myIsStarted && !child.myIsStarted) {
			child.start();
		}

		if (isAttached() && !child.isAttached()) {
			child.attach();
		}
	}


    public void remove(LandscapePart child) {
        if(child.myParent != this) return;

        if(child.isAttached()) {
            child.detach();
        }

        int i = myChildren.indexOf(child);

        if(i != -1) {
            myChildren.remove(i);
        }
        else {
            Logger.logSevere("LandscapePart.remove(), child not found in parent array.");
        }

        child.myParent = null;
    }


	public void removeAll() {

		// dispose() removes each child from this list. The cap stops the loop if some child does
		// not remove itself.
		int limit = 1000;
		while (myChildren.size() != 0) {
			myChildren.get(0).dispose();
			limit--;
			if (limit < 0) {
				Logger.logSevere("infinite loop in LandscapePart");
				break;
			}
		}

		myChildren = new ArrayList<LandscapePart>();
	}


	public void setPlay(boolean flag) {
        doPlay(flag);

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
            if(part.isAttached()) {
				part.setPlay(flag);
            }
        }
	}


	public boolean isPlay() {
		return getLandscape().isPlay();
	}


	/**
	 * set part distance, measured in meters
	 */
	public void setDistance(float distance) {
		// Only stores the value. An attached DOB keeps its pseudoZ until the next attach.
		if (myDistance == distance) {
            return;
        }

		myDistance = distance;
	}


	public float getDistance() {
		return myDistance;
	}


	/**
	 * set distance in stage pixels,
	 * converted to meters with pixels per meter of the landscape view
	 */
	public void setPseudoZ(float v) {
		if (myLandscape == null) {
			// applied on init
			myPseudoZ = v;
			return;
		}

		float pixelsPerMeter = getLandscapeView().getPixelsPerMeter();

		if (Float.isNaN(pixelsPerMeter)) {
			Logger.logSevere("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + myPath);
			return;
		}

		setDistance(v / pixelsPerMeter);
	}


    /**
     * accept notice from the landscape that model is changed
     */
	void stageModelChange(YoStageModelDelta delta) {
        // Detached parts and all their descendants skip model changes.
        if(!myIsAttached) return;
        doStageModelChange(delta);

		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).stageModelChange(delta);
		}
	}


    /**
     * pass special event to self and all children
     */
	public boolean specialEvent(String e) {
        // Handlers are tried depth-first, and the first one returning true stops propagation.
        if(doSpecialEvent(e)) {
            return true;
        }

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (part.specialEvent(e)) {
                return true;
            }
        }

		return false;
	}


	public void layout() {
        if(!myIsStarted) return;

        doLayout();

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (part.isAttached() && part.isVisible()) {
				part.layout();
			}
		}
	}


	public DisplayObject buildDobForKey(String key) {
        return myParent == null ? null : myParent.buildDobForKey(key);
    }


    /**
     * you can override automaticaly defined content container
     */
	public void setContentContainer(DisplayObjectContainer container) {
		if (myContentContainer == container) return;

		if (myContentContainer != null) {
			detachChildren();
			doContentDetach();
		}

		myContentContainer = container;

		if (container != null && myIsAttached) {
			doContentAttach();
			attachChildren();
		}
	}


    public DisplayObjectContainer getContentContainer () {
		// When automatic mode is off, only an explicitly set container is returned, possibly null.
		// Otherwise the order is the explicit container, then this part's DOB, then the parent's
		// content container. A DOB that is not a container yields null.
		if (!myIsAutoContentContainer) return myContentContainer;

		DisplayObject container = myContentContainer;
        if(container == null) {
			container = myDob;
        }

        if(container == null) {
			container = myParent.getContentContainer();
        }

		if(!(container instanceof DisplayObjectContainer)) return null;
		return (DisplayObjectContainer)container;
	}


	public DisplayObject getDob() {
        return myDob;
    }


	public boolean isStarted () {
        return myIsStarted;
    }


	public boolean isAttached() {
		return myIsAttached;
	}


	protected void setLandscape (Landscape landscape) {
		myLandscape = landscape;
	}


	public Stage getStage() {
		return getLandscape().getStage();
	}


	public YoStage getYoStage() {
		return getLandscape().getYoStage();
	}


	public Landscape getLandscape() {
		if(myLandscape == null) {
			if(myParent == null) {
				return null;
			}

			myLandscape = myParent.getLandscape();
		}

		return myLandscape;
	}


	public LandscapeView getLandscapeView() {
		if (myView == null) {
			if (myParent == null) {
				return null;
			}

			myView = myParent.getLandscapeView();
		}

		return myView;
	}


	public YoStageModel getStageModel() {
		return getLandscape().getStageModel();
	}


	public void setVisible(boolean flag) {
		if (myIsVisible == flag) return;

		myIsVisible = flag;

		if (flag) {
			// Becoming visible attaches only when the parent is attached. Becoming hidden also
			// hides any stage DOB found by path.
			if (myParent.isAttached()) {
				attach();
			}
		}
		else if (isAttached()) {
			detach();
			hideStageDob();
		}

	}


	public boolean isVisible() {
		return myIsVisible;
	}


	protected void setDistanceColorTransform(DisplayObject dob, float offset) {

		if (dob == null) {
			Logger.failWithStack("ob is null");
			return;
		}

		setDistanceColorTransform(dob, offset, "ground");
	}


	protected void setDistanceColorTransform(DisplayObject dob, float offset, String type) {
		float[] ct = dob.requestColorTransform();

		stageModel.findColorTransform(ct, offset, type);

		dob.applyColorTransform();
	}


	private void hideStageDob() {
		if (myPath == null) return;

		DisplayObject stageDob = ClipRectUtils.findByPath(myParent.getContentContainer(), myPath);
		if (stageDob != null) {
			stageDob.setVisible(false);
		}
	}


	public SoundManager getSoundManager() {
		return getLandscape().getStageModel().soundManager;
	}


	/**
	 * returns vector scale of the landscape view
	 */
	public float getVectorScale() {
		return getLandscapeView().getVectorScale();
	}


	/**
	 * true if no DOB was found for the path
	 * or the found DOB is an empty container
	 */
	public boolean isEmpty() {
		return myIsEmpty;
	}

	private boolean myIsEmpty;


	/**
	 * Method makes parallax for this part's sprite
	 */
	public void reflectParallax() {
		doReflectParallax();
	}

	/**
	 * Method makes parallax for this part's sprite
	 * you can override
	 */
	protected void doReflectParallax() {
		DisplayObject dob = getDob();
		if(dob == null) return;

		// NaN when no ancestor below the root sets a parallax distance.
		float parallaxDistance = requestDobParallaxDistance();

		LandPart landPart = getLandscapeView().getLand();
		PointD offsetFromCenter = landPart.projectShiftAtDistance(parallaxDistance);


		if(myInitialLocation != null) {
			dob.setX(myInitialLocation.x + offsetFromCenter.x);

			if(!Float.isNaN(myYParallaxDistance)) {
				offsetFromCenter = landPart.projectShiftAtDistance(myYParallaxDistance);
			}

			dob.setY(myInitialLocation.y + offsetFromCenter.y);

			// y0 is the vertical shift used for placement, which is the Y parallax shift if one is
			// set.
			float y0 = offsetFromCenter.y;
			if(!Float.isNaN(myNearParallaxDistance)) {
				float y2 = landPart.projectShiftAtDistance(myNearParallaxDistance).y;
				float dY = y2 - y0;
				// Stretches the DOB so its bottom follows the near shift, e.g. height 100 with dY
				// 20 gives scaleY 1.2. A zero initial height divides by zero.
				float scaleY = (dY + myInitialHeight) / myInitialHeight;
				dob.setScaleY(scaleY);
			}
		}
		else {
			dob.setX(offsetFromCenter.x);
			dob.setY(offsetFromCenter.y);
		}
	}


	public void setParallaxDistance(float v) {

		if(myParallaxDistance == v) return;
		myParallaxDistance = v;

		deepResetDobParallaxDistance(this);
	}


	public float getParallaxDistance() {
		return myParallaxDistance;
	}


	public void setNearParallaxDistance(float value) {

		if(myNearParallaxDistance == value) return;

		myNearParallaxDistance = value;
	}


	/**
	 * Walks up the parents to the nearest explicit parallax distance and caches the result until
	 * deepResetDobParallaxDistance() clears it.
	 */
	protected float requestDobParallaxDistance() {
		if(myIsDobParallaxDistanceValid) return myDobParallaxDistance;

		LandscapeRootPart rootPart = myLandscape.getRootPart();
		if(this == rootPart) return Float.NaN;

		float distance = myParallaxDistance;
		LandscapePart part = this;

		while (Float.isNaN(distance) && part != rootPart) {
			part = part.myParent;
			distance = part.myParallaxDistance;
		}

		myDobParallaxDistance = distance;
		myIsDobParallaxDistanceValid = true;

		return distance;
	}


	public boolean isParallaxSetInDescendant() {
		// Cached once computed. Nothing in this class clears the cache when a descendant's
		// parallax distance changes.
		if (myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant;

		int n = myChildren.size();
		boolean flag = false;
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);

			if (!Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant()) {
				flag = true;
			}

			if (flag) break;
		}

		myIsParallaxSetInDescendant = flag;
		myIsParallaxSetInDescendantValid = true;

		return flag;
	}


	private static void deepResetDobParallaxDistance(LandscapePart part) {
		part.myDobParallaxDistance = Float.NaN;
		part.myIsDobParallaxDistanceValid = false;

		ArrayList<LandscapePart> children = part.myChildren;
		int n = children.size();

		for (int i = 0; i < n; i++) {
			LandscapePart child = children.get(i);

			// Recurses only into children that inherit the distance and have a cached value.
			// Children with their own distance keep their cache.
			if (Float.isNaN(child.myParallaxDistance) && child.myIsDobParallaxDistanceValid) {
				deepResetDobParallaxDistance(child);
			}
		}
	}


	/**
	 * set the initial location of the DOB
	 * used for parallax
	 *
	 * @param x the initial x
	 * @param y the initial y
     */
	public void setInitialLocation(float x, float y) {
		if(myInitialLocation == null) {
			myInitialLocation = new PointD(x, y);
		}
		else {
			myInitialLocation.x = x;
			myInitialLocation.y = y;
		}
	}


	public LandscapePart getParent() {
		return myParent;
	}


	public boolean isDisposed() {
		return myIsDisposed;
	}


	@Override
	public String toString() {
		String s = super.getClass().getSimpleName();
		if(this.name != null) s += "." + name;
		return s;
	}
}
