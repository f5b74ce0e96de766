/*
 * Root container of a landscape scene, driving its part tree, view, animal atlases and
 * precipitation overlay. The expected order is construction, then init (stage, info, animal atlas
 * tasks, subclass hook, root part init), then optionally createPreloadTask, then attach and
 * detach, then dispose. attach subscribes to stage model and info changes and creates the
 * precipitation box; detach undoes this. The class also keeps content-load errors waiting for a
 * retry, counts outstanding season loads, and builds animal sources lazily from their atlases on
 * request. Subclasses extend it through the empty do* hooks.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.gl.display.HorseSource;
import rs.lib.gl.spritetree.Atlas;
import rs.lib.gl.spritetree.AtlasTask;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.display.Stage;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Landscape extends Container {
	public static final float DEFAULT_FLASH_SCALE = 1.3333334f;
	/**
	 * When true, addHouseSmokePart adds nothing.
	 */
	public static boolean DISABLE_SMOKE = false;
	public String assetsDir;
	public LandscapeInfo info;
	public Signal<Event> onInit = new Signal();
	public Signal<Event> onHostEvent = new Signal();
	public Signal<Event> onSeasonLoadFinish = new Signal();
	public Signal<Event> onViewChange = new Signal();
	/**
	 * Records the call stack of the constructor call; nothing in this class throws it.
	 */
	public Exception constructionStack = null;
	private AtlasTask[] myHorseAtlasTasks;
	private HorseSource[] myHorseSources;
	private boolean myIsInitialised = false;
	protected int myViewportWidth = -1;
	protected int myViewportHeight = -1;
	/**
	 * Failed content-task events held until resumeContentTasks replays their retry callbacks.
	 */
	private ArrayList<TaskEvent> myContentErrorEvents = new ArrayList();
	private String myClimateId = null;
	/**
	 * Season loads started but not yet finished; zero means no season load is in progress.
	 */
	private int mySeasonLoadRequestCounter = 0;
	protected YoStage myYoStage;
	protected LandscapeRootPart myRootPart;
	protected PointD myTempPoint = new PointD();
	private PrecipiBox myPrecipiBox;
	private CompositeTask myContentTask;
	private LandscapeView myView;
	/**
	 * Mirrors the view's new size into this container and forwards it as a resize event.
	 */
	private EventListener<Event> onViewResize = new EventListener<Event>() {
		@Override
		public void onEvent(Event value) {
			Landscape.this.myWidth = Landscape.this.myView.getWidth();
			Landscape.this.myHeight = Landscape.this.myView.getHeight();
			Landscape.this.onResize.dispatch(null);
		}
	};
	private EventListener<Event> onInfoChange = event -> {
		final LandscapeInfoDelta delta = (LandscapeInfoDelta) ((DataEvent) event).data;
		// The invalidation is posted through the thread controller rather than run in the
		// listener, and only a delta covering everything triggers it.
		Landscape.this.getThreadController().post(() -> {
			if (delta.all) {
				Landscape.this.invalidate();
			}
			return null;
		});
	};
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event value) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) value).data;
			// The subclass hook sees the delta before the root part does.
			Landscape.this.doStageModelChange(delta);
			Landscape.this.myRootPart.stageModelChange(delta);
		}
	};
	private final EventListener<Event> onContentError = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskEvent event = (TaskEvent) e;
			Landscape.this.myContentErrorEvents.add(event);
			// Marked handled so the error waits here for resumeContentTasks to decide on a retry.
			event.markHandled();
		}
	};

	protected void doInit() {
	}

	protected void doAttach() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	protected void doDetach() {
	}

	public void setupScreenshot(String path) {
	}

	public void setupVideoCapture(String path) {
	}

	public Landscape() {
		// A new landscape starts paused.
		this.myIsPlay = false;
		this.myRootPart = new LandscapeRootPart(this);
		this.myContentTask = new CompositeTask();
		this.myContentTask.setName("Landscape content watcher");
		this.myContentTask.setWatcher(true);
		// Errors from any task added by contentLoadTaskStart are collected through this listener.
		this.myContentTask.onErrorSignal.add(this.onContentError);
		this.constructionStack = new Exception();
	}

	/**
	 * The stage and info must be set before initHorseTasks, which needs the renderer, and before
	 * doInit; the root part initialises after the subclass, and onInit fires last.
	 */
	public final void init(YoStage yoStage, LandscapeInfo info) {
		this.myIsInitialised = true;
		this.myYoStage = yoStage;
		this.info = info;
		this.assetsDir = info.getLocalPath();
		initHorseTasks(yoStage);
		doInit();
		this.myRootPart.init();
		this.onInit.dispatch(null);
	}

	private void initHorseTasks(YoStage stage) {
		int sizeClass = -1;
		// Dpi ids 2, 3 and 4 select size class 3; any other id leaves -1.
		if (DeviceMetrics.uiDpiId == 4 || DeviceMetrics.uiDpiId == 3 || DeviceMetrics.uiDpiId == 2) {
			sizeClass = 3;
		}
		// Slot 0 holds the "horse" atlas and slot 1 the "cow" atlas; the role passed to
		// requestHorseSource indexes both arrays. The tasks are not started here.
		this.myHorseAtlasTasks = new AtlasTask[2];
		this.myHorseSources = new HorseSource[2];
		AtlasTask horseAtlasTask = new AtlasTask(stage.getRenderer(), "horse");
		horseAtlasTask.sizeClass = sizeClass;
		horseAtlasTask.priority = 1;
		this.myHorseAtlasTasks[0] = horseAtlasTask;
		AtlasTask cowAtlasTask = new AtlasTask(stage.getRenderer(), "cow");
		cowAtlasTask.sizeClass = sizeClass;
		cowAtlasTask.priority = 1;
		this.myHorseAtlasTasks[1] = cowAtlasTask;
	}

	@Override
	protected void doDispose() {
		// Unfinished atlas tasks are cancelled, loaded atlases and built sources are disposed, and
		// both arrays are nulled. A late atlas callback then finds no sources and reports null.
		this.myContentTask.onErrorSignal.remove(this.onContentError);
		if (this.myHorseAtlasTasks != null) {
			AtlasTask task = this.myHorseAtlasTasks[0];
			if (!task.isFinished()) {
				task.cancel();
			}
			Atlas atlas = task.getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			task = this.myHorseAtlasTasks[1];
			if (!task.isFinished()) {
				task.cancel();
			}
			atlas = task.getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			this.myHorseAtlasTasks = null;
		}
		if (this.myHorseSources != null) {
			if (this.myHorseSources[0] != null) {
				this.myHorseSources[0].dispose();
			}
			if (this.myHorseSources[1] != null) {
				this.myHorseSources[1].dispose();
			}
			this.myHorseSources = null;
		}
		this.myYoStage = null;
		super.doDispose();
	}

	public final Task createPreloadTask(YoStage stage) {
		CompositeTask task = new CompositeTask();
		task.setName("Landscape preload, landscape=" + this);
		// The subclass contributes its tasks first, then the root part's composite task is added
		// if it returns one.
		doContributePreloadTask(task, stage);
		Task rootTask = this.myRootPart.requestCompositePreloadTask();
		if (rootTask != null) {
			task.add(rootTask);
		}
		return task;
	}

	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
	}

	@Override
	protected void doContentPlay(boolean value) {
		this.myRootPart.setPlay(value);
		this.myPrecipiBox.setPlay(value);
	}

	public final void attach() {
		attach(null);
	}

	/**
	 * With null info, the current info is kept and no change listener is added.
	 */
	public final void attach(LandscapeInfo info) {
		this.myRootPart.attach();
		doAttach();
		if (info != null) {
			this.info = info;
			info.onChange.add(this.onInfoChange);
		}
		// A new precipitation box is created on each attach, sized to the container, and disposed
		// again in detach.
		this.myPrecipiBox = new PrecipiBox(this.myYoStage);
		this.myPrecipiBox.setPlay(isPlay());
		this.myPrecipiBox.setSize(getWidth(), getHeight());
		addChild(this.myPrecipiBox);
		getStageModel().onChange.add(this.onStageModelChange);
	}

	public final void detach() {
		// Removes the subscriptions made in attach, then tears down the box and the parts in
		// roughly the reverse order.
		getStageModel().onChange.remove(this.onStageModelChange);
		if (this.info != null) {
			this.info.onChange.remove(this.onInfoChange);
		}
		this.myPrecipiBox.dispose();
		this.myRootPart.detach();
		doDetach();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		this.myRootPart.dispose();
	}

	@Override
	protected void doLayout() {
		this.myRootPart.layout();
		if (this.myPrecipiBox != null) {
			this.myPrecipiBox.setSize(getWidth(), getHeight());
		}
	}

	public final void setViewport(int viewportWidth, int viewportHeight) {
		// Only a changed viewport size invalidates the layout.
		if (this.myViewportWidth != viewportWidth || this.myViewportHeight != viewportHeight) {
			if (Float.isNaN(viewportWidth) || Float.isNaN(viewportHeight)) {
				Logger.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight);
				return;
			}
			this.myViewportWidth = viewportWidth;
			this.myViewportHeight = viewportHeight;
			invalidate();
		}
	}

	public int getViewportWidth() {
		return this.myViewportWidth;
	}

	public int getViewportHeight() {
		return this.myViewportHeight;
	}

	public boolean haveContentTasks() {
		// True when at least one failed content task is waiting for a retry decision.
		return this.myContentErrorEvents.size() == 0 ? false : true;
	}

	public void resumeContentTasks(boolean success, boolean cancel) {
		if (this.myContentErrorEvents.size() != 0) {
			// The list is swapped out before the callbacks run, so a retry that fails again is
			// added to the fresh list instead of this loop.
			ArrayList<TaskEvent> events = this.myContentErrorEvents;
			this.myContentErrorEvents = new ArrayList();
			int n = events.size();
			for (int i = 0; i < n; i++) {
				events.get(i).retryCallback.call(success, cancel);
			}
		}
	}

	public boolean isSeasonLoading() {
		return this.mySeasonLoadRequestCounter != 0;
	}

	public void notifyOnSeasonLoadStart() {
		this.mySeasonLoadRequestCounter++;
	}

	public void notifyOnSeasonLoadFinish(Task task) {
		this.mySeasonLoadRequestCounter--;
		// A count below zero means an unmatched finish and throws with the log buffer.
		// onSeasonLoadFinish fires only when the last outstanding load ends: two starts and then
		// one finish leave 1, and the second finish reaches 0 and dispatches.
		if (this.mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0, log...\n" + Logger.logBuffer);
		} else if (this.mySeasonLoadRequestCounter == 0) {
			this.onSeasonLoadFinish.dispatch(null);
		}
	}

	public String getAssetsTextureDir() {
		return this.assetsDir;
	}

	public void contentLoadTaskStart(Task task) {
		// Tasks may be added only from the main thread or from this landscape's own thread; any
		// other thread throws.
		if (getThreadController().isMainThread() || this.myThread == Thread.currentThread()) {
			this.myContentTask.add(task);
			return;
		}
		throw new IllegalThreadStateException("GL thread expected");
	}

	public void dispatchHostEvent(LandscapeHostEvent event) {
		this.onHostEvent.dispatch(event);
	}

	public CompositeTask getContentTask() {
		return this.myContentTask;
	}

	public boolean isInitialised() {
		return this.myIsInitialised;
	}

	public void setClimateId(String climateId) {
		this.myClimateId = climateId;
	}

	public String getClimateId() {
		return this.myClimateId;
	}

	public HorseSource getHorseSource(int role) {
		return this.myHorseSources[role];
	}

	/**
	 * A cached source is returned synchronously. A finished atlas task builds the source at once.
	 * Otherwise a one-shot finish listener, which removes itself, is added, and the task is
	 * started if it is not already running.
	 */
	public void requestHorseSource(final int role, final HorseSource.Callback callback) {
		if (this.myHorseSources[role] != null) {
			callback.onReady(this.myHorseSources[role]);
			return;
		}
		final AtlasTask task = this.myHorseAtlasTasks[role];
		if (task.isFinished()) {
			requestHorseSource(role, task, callback);
			return;
		}
		task.onFinishSignal.add(new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				task.onFinishSignal.remove(this);
				Landscape.this.requestHorseSource(role, task, callback);
			}
		});
		if (!task.isRunning()) {
			task.start();
		}
	}

	private void requestHorseSource(final int role, AtlasTask task, final HorseSource.Callback callback) {
		// A null atlas or already disposed sources yield a null source. Otherwise the source is
		// built, cached for later calls, and returned.
		task.requestAtlas(atlas -> {
			if (atlas == null) {
				callback.onReady(null);
			} else if (Landscape.this.myHorseSources == null) {
				Logger.failWithStack("myHorseSources is null");
				callback.onReady(null);
			} else {
				Landscape.this.myHorseSources[role] = Horse.createHorseSource(role, atlas);
				callback.onReady(Landscape.this.myHorseSources[role]);
			}
		});
	}

	public void specialEvent(String event) {
		this.myRootPart.specialEvent(event);
	}

	public final YoStage getHost() {
		return this.myYoStage;
	}

	public final LandscapeRootPart getRootPart() {
		return this.myRootPart;
	}

	public void setView(LandscapeView view) {
		if (this.myView != view) {
			// The old view is removed from the root part and its resize listener dropped. The new
			// view is added only if it is not already a child of the root part.
			if (this.myView != null) {
				this.myRootPart.remove(this.myView);
				this.myView.onResize.remove(this.onViewResize);
			}
			if (this.myRootPart != view.getParent()) {
				this.myRootPart.add(view);
			}
			view.onResize.add(this.onViewResize);
			this.myView = view;
			this.onViewChange.dispatch(null);
		}
	}

	public final LandscapeView getView() {
		return this.myView;
	}

	public final LandPart getLand() {
		return this.myView.getLand();
	}

	public final YoStageModel getStageModel() {
		return this.myYoStage.getModel();
	}

	// Inserts the object before the first visible child that is closer than the given distance.
	public void nestAtDistance(DisplayObjectContainer container, DisplayObject dob, float distance) {
		// Invisible children are skipped. A child's pseudoZ, when set, replaces its distance after
		// conversion by the view's pixels per meter. If no child is closer, the object goes at the
		// end. Example: visible distances 50 and 20 with distance 30 give index 1, so children run
		// from far to near.
		DisplayObject child;
		int index = 0;
		int n = container.children.size();
		int i = 0;
		while (i < n) {
			child = container.getChildAt(i);
			float d = child.distance;
			if (child.isVisible()) {
				if (!Float.isNaN(child.pseudoZ)) {
					d = child.pseudoZ / this.myView.getPixelsPerMeter();
				}
				if (d < distance) {
					break;
				}
			}
			index++;
			i++;
		}
		container.addChildAt(dob, index);
	}

	public YoStage getYoStage() {
		return this.myYoStage;
	}

	public Stage getStage() {
		return getYoStage().getRenderer().stage;
	}

	public static void addHouseSmokePart(LandscapePart parent, float x, float y, float scale) {
		// When smoke is disabled, nothing is created and the parent is left unchanged.
		if (!DISABLE_SMOKE) {
			HouseSmokePart part = new HouseSmokePart(scale);
			part.setLocation(x, y);
			parent.add(part);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
