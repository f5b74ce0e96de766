/*
 * Loads a landscape part's season content as a sprite tree, either from packaged assets or by
 * download from the appdata server into local storage, and swaps it into the display list when the
 * resolved season changes. One pending SpriteTreeLoadTask is tracked with the season id it loads;
 * its finish callback clears both and, only on success, disposes the previous tree and attaches
 * the new one if the part is attached. While no tree is shown in land role, a sky stub covers the
 * land, and a season arriving over the stub fades in from alpha 0 to 1 before the stub is removed.
 * A restored GL context triggers a full reload, deferred to the next attach when detached, and
 * half-day ticks and finished downloads mark the server file as used.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import rs.lib.RsDebug;
import rs.lib.RsSystemContext;
import rs.lib.android.storage.StorageUtil;
import rs.lib.gl.display.Container;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Renderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsLoadTask;
import rs.lib.gl.spritetree.SpriteTreeDownloadTask;
import rs.lib.gl.spritetree.SpriteTreeLoadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;

/**
 * Season book that loads its seasons as sprite trees.
 */
public class SpriteTreeSeasonBook extends SeasonBook {
	private LandscapeStubOfSky myLandscapeStub;
	protected SpriteTree mySeasonSpriteTree;
	/**
	 * When attached, reloadSeason runs at once; when detached, the flag makes the next doAttach
	 * reload instead of attaching normally.
	 */
	private EventListener<Event> onGlContextRestored = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (myIsAttached) {
				reloadSeason();
			} else {
				myGlContextRestorePending = true;
			}
		}
	};

	/**
	 * Records the start so the finish callback can check that start came before finish; once the
	 * part is disposed, the landscape is not told about the start.
	 */
	private EventListener<Event> onSeasonLoadStart = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			mySeasonLoadStarted = true;
			if (myIsDisposed) {
				RsDebug.trace("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
				return;
			}
			myLandscape.notifyOnSeasonLoadStart();
		}
	};
	private boolean mySeasonLoadStarted = false;

	/**
	 * onFinish2 settles this part's state first; after that the landscape is notified of every
	 * finish, whether or not the load succeeded.
	 */
	private Task.Callback onSeasonLoadFinish = new Task.Callback() {
		@Override
		public void onFinish(TaskEvent e) {
			SpriteTreeLoadTask task = (SpriteTreeLoadTask)e.getTask();
			if (!mySeasonLoadStarted) {
				RsDebug.error("Season load start is not recorded, myPath=" + myPath);
			}
			mySeasonLoadStarted = false;
			onFinish2();
			// Builds a diagnostic from the dispose, attach and task state plus the task's
			// construction stack before throwing.
			if (myLandscape == null) {
				String error = "myLandscape is null, isDisposed()=" + myIsDisposed + ", isAttached=" + myIsAttached + ", this=" + this + ", myPath=" + myPath + ", mySeasonLoadTask=" + mySeasonLoadTask;

				if (mySeasonLoadTask != null) {
					error += ", mySeasonLoadTask.isCancelled()=" + mySeasonLoadTask.isCancelled() + ", mySeasonLoadTask.getError()=" + mySeasonLoadTask.getError() + ", mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning();
				}

				error += ", task.constructionStack...\n" + RsUtil.stackTraceToString(task.constructionStack);
				throw new IllegalStateException(error);
			}

			myLandscape.notifyOnSeasonLoadFinish(task);
		}

		// Requires a started, no longer running task and a recorded loading season id; any other
		// state throws.
		private void onFinish2()
		{
			if (mySeasonLoadTask.isRunning()) {
				throw new IllegalStateException("mySeasonLoadTask is running");
			}
			if (!mySeasonLoadTask.isStarted()) {
				throw new IllegalStateException("mySeasonLoadTask was not started");
			}
			if (myLoadingSeasonId == null) {
				throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);
			}
			SpriteTreeLoadTask task = mySeasonLoadTask;
			String seasonId = myLoadingSeasonId;
			// Listeners, task and loading id are cleared before any early return, so
			// updateSeasonLoading and doCreatePreloadTask see no load in progress afterwards.
			mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
			mySeasonLoadTask.onFinishCallback = null;
			mySeasonLoadTask = null;
			myLoadingSeasonId = null;
			if (myIsDisposed) return;
			if (!task.isSuccess()) return;
			// Only a successful load commits the season id; the old root is detached before its
			// tree is disposed, and the new tree is attached only if the part is attached.
			mySeasonId = seasonId;
			if (myIsAttached) {
				detachSeason();
			}
			if (mySeasonSpriteTree != null) {
				mySeasonSpriteTree.dispose();
			}
			mySeasonSpriteTree = task.getSpriteTree();
			if (mySeasonSpriteTree == null) throw new IllegalStateException("spriteTree is null, loadedSeasonId=" + mySeasonId + ", landscape=" + myLandscape.info.getId());
			if (myIsAttached) {
				attachSeason();
			}
		}
	};
	private Timer mySeasonFadeInTimer;
	private float mySeasonAlpha;
	private EventListener<Event> onHalfDayTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			markUsedFiles();
		}
	};
	private EventListener<Event> onFadeTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// With the 16 ms timer from fadeInSeason, each tick adds 16/600 ≈ 0.027, so alpha
			// passes 1 on the 38th tick, after about 600 ms; it is then clamped, the timer is
			// released and the stub is removed.
			mySeasonAlpha += mySeasonFadeInTimer.getDelay() / 600f;
			if (mySeasonAlpha > 1) {
				mySeasonAlpha = 1;
				mySeasonFadeInTimer.stop();
				mySeasonFadeInTimer.onTick.remove(this);
				mySeasonFadeInTimer = null;
				if (myLandscapeStub != null) {
					detachLandscapeStub();
				}
			}
			reflectSeasonAlpha();
		}
	};
	/**
	 * When set, a landscape stub is shown while no season is loaded.
	 */
	protected boolean myIsLandRole = true;
	/**
	 * Where the season files are located.
	 */
	public static final int RESIDENCE_ASSETS = 1;
	public static final int RESIDENCE_SERVER = 2;
	/**
	 * Selects the branch in createSeasonLoadTask; any value other than the two residence constants
	 * throws there.
	 */
	public int fileResidence = RESIDENCE_ASSETS;
	/**
	 * Passed to SpriteTreeDownloadTask; it is not used for asset loads.
	 */
	public int fileVersionIndex = 0;
	/**
	 * Server path where the season files are stored.
	 */
	public String serverPath = null;
	/**
	 * Set together with mySeasonLoadTask whenever a task is created, and cleared in the finish
	 * callback.
	 */
	private String myLoadingSeasonId = null;
	private boolean myGlContextRestorePending = false;
	private SpriteTreeLoadTask mySeasonLoadTask;

	public SpriteTreeSeasonBook(String path) {
		super(path);
	}

	public SpriteTreeSeasonBook(String path, String partResources) {
		super(path, partResources);
	}

	@Override
	protected void doInit() {
		getYoStage().getRenderer().contextRestoredEvent.add(onGlContextRestored);
	}

	@Override
	protected void doDispose() {
		// A running task is cancelled; one that is not running only has its listeners removed. The
		// tree and any fade timer are released before super.doDispose.
		RsDebug.log("SpriteTreeSeasonBook.doDispose(), path=" + myPath + ", mySeasonLoadTask=" + mySeasonLoadTask);
		getYoStage().getRenderer().contextRestoredEvent.remove(onGlContextRestored);
		if (mySeasonLoadTask != null) {
			RsDebug.log("mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning());
			if (mySeasonLoadTask.isRunning()) {
				mySeasonLoadTask.cancel();
			} else {
				mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
				mySeasonLoadTask.onFinishCallback = null;
			}
			mySeasonLoadTask = null;
		}
		if (mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.onTick.remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		super.doDispose();
	}

	@Override
	protected Task doCreatePreloadTask() {
		YoStage stage = getYoStage();
		Renderer renderer = stage.getRenderer();
		String seasonId = resolveSeasonId();
		if (seasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
		if (mySeasonLoadTask != null) throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		TimeoutTask task = new TimeoutTask(2000, mySeasonLoadTask);
		task.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");

		// DEBUG CODE
		mySeasonLoadTask.constructionStack.initCause(myLandscape.constructionStack);

		return task;
	}

	@Override
	protected void doAttach() {
		// A pending context restore replaces the normal attach: reloadSeason shows the stub and
		// starts a fresh load.
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadSeason();
			return;
		}
		SpriteTree spriteTree = mySeasonSpriteTree;
		// With no tree yet, only the stub is shown, and the half-day listener is not registered.
		if (spriteTree == null)  {
			if (myIsLandRole) {
				attachLandscapeStub();
			}
			return;
		}
		if (spriteTree.getRoot() == null) throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + myPath);

		getLandscape().stage.halfDayEvent.add(onHalfDayTick);
		attachSeason();
		// Checks whether the season changed while the part was detached and starts a load if it
		// did.
		updateSeasonLoading();
	}

	@Override
	protected void doDetach() {
		if (myLandscapeStub != null) {
			detachLandscapeStub();
		}
		getLandscape().stage.halfDayEvent.remove(onHalfDayTick);
		detachSeason();
	}

	/**
	 * Removes the displayed content, shows the stub in land role, cancels any pending task and
	 * starts a new load for the current season. The old tree stays in mySeasonSpriteTree until the
	 * new load succeeds.
	 */
	private void reloadSeason() {
		Renderer renderer = getYoStage().getRenderer();
		if (myContentContainer != null) {
			detachSeason();
		}
		if (myLandscapeStub == null && myIsLandRole) {
			attachLandscapeStub();
		}
		if (mySeasonLoadTask != null) {
			mySeasonLoadTask.cancel();
		}
		String seasonId = resolveSeasonId();
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}

	/**
	 * Calling this while a stub exists throws, so callers check myLandscapeStub first.
	 */
	private void attachLandscapeStub() {
		if (myLandscapeStub != null) throw new RuntimeException("myLandscapeStub is not null");
		myLandscapeStub = new LandscapeStubOfSky(getLandscapeView());
		LandPart land = getLandscapeView().getLand();
		int skyHorizonLevel = land.getSkyHorizonLevel();
		((DisplayObjectContainer) getDob()).addChild(myLandscapeStub);
		// Sits one vector-scale unit above the sky horizon and fills the land below it; for
		// example, horizon 300, land height 800 and scale 2 give y = 298 and height 500.
		myLandscapeStub.setY((skyHorizonLevel - getVectorScale() * 1));
		myLandscapeStub.setWidth(land.getWidth());
		myLandscapeStub.setHeight(land.getHeight() - skyHorizonLevel);
	}

	private void detachLandscapeStub() {
		((DisplayObjectContainer) getDob()).removeChild(myLandscapeStub);
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}

	/**
	 * The tree root becomes the content container. A fade-in starts only when a stub is visible,
	 * then the landscape is invalidated and applied.
	 */
	private void attachSeason() {
		Container contentDob = this.mySeasonSpriteTree.getRoot();
		((DisplayObjectContainer) getDob()).addChild(contentDob);
		setContentContainer(contentDob);
		if (myLandscapeStub != null) {
			fadeInSeason();
		}
		doAfterAttachSeason();
		getLandscape().invalidate();
		getLandscape().apply();
	}

	private void detachSeason() {
		// The subclass hook runs before any fade is stopped and before the content container is
		// removed and cleared.
		doBeforeDetachSeason();
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.onTick.remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		if (myContentContainer != null) {
			((DisplayObjectContainer) getDob()).removeChild(myContentContainer);
			setContentContainer(null);
		}
	}

	@Override
	protected void doPossibleSeasonChange() {
		updateSeasonLoading();
	}


	/**
	 * Builds a display object for the given key from the current season sprite tree.
	 */
	@Override
	public DisplayObject buildDobForKey(String name) {
		// Both checks throw instead of returning null, so callers must only ask for keys while
		// attached with a loaded tree.
		if (!myIsAttached) throw new RuntimeException("SeasonBook is not attached");
		SpriteTree spriteTree = mySeasonSpriteTree;
		if (spriteTree == null) {
			throw new RuntimeException("myCurrentSpriteTree is null, name=" + name + ", seasonBook is attached");
		}
		return spriteTree.getDisplayObject(name);
	}

	/**
	 * Example: while "summer" is loading, a resolved id of "autumn" cancels that task and starts
	 * an "autumn" load, but a resolved "summer" lets it continue. A resolved id equal to the shown
	 * season starts nothing.
	 */
	private void updateSeasonLoading() {
		String seasonId = resolveSeasonId();
		if (myLoadingSeasonId != null) {
			//loading in process, if the seasonId is the same, we just let it go on
			if (RsUtil.equal(myLoadingSeasonId, seasonId)) {
				return;
			}
			//season will change soon, cancel current loading task
			mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
		}

		if (RsUtil.equal(mySeasonId, seasonId)) {
			//season not changed, do nothing
			return;
		}
		Renderer renderer = getYoStage().getRenderer();
		if (mySeasonLoadTask != null) throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}

	/**
	 * The part's own assetsDir takes precedence over the landscape's; for example, dir "land/x"
	 * and season "winter" give "assets:land/x/winter".
	 */
	private String resolveAssetsUrlForSeasonId(String seasonId) {
		String assetsDir = getLandscape().assetsDir;
		return "assets:" + (this.assetsDir != null ? this.assetsDir : assetsDir) + "/" + seasonId;	
	}

	private SpriteTreeLoadTask createSeasonLoadTask(Renderer renderer, String seasonId) {
		SpriteTreeLoadTask task;
		if (fileResidence == RESIDENCE_SERVER) {
			task = createDownloadTask(renderer, seasonId);
		} else if (fileResidence == RESIDENCE_ASSETS) {
			task = createAssetsLoadTask(renderer, seasonId);
		} else {
			throw new IllegalStateException("Unexpected fileResidence=" + fileResidence);
		}
		task.onStartSignal.add(onSeasonLoadStart);
		task.onFinishCallback = onSeasonLoadFinish;
		return task;
	}

	/**
	 * The file path is built from serverPath, and the marking runs later on the main executor,
	 * where it is skipped if the part has been disposed by then.
	 */
	private void markUsedFiles() {
		if (mySeasonId == null) return;
		String filePath = serverPath + "/" + mySeasonId;
		final String relativePath = AppdataServer.buildRelativePathForLandscapeResource(filePath);
		RsSystemContext.getInstance().mainExecutor.submit(() -> {
			if (myIsDisposed) return null;
			mainMarkUsedFiles(relativePath);
			return null;
		});
	}
	
	/**
	 * Marks the season file as used, so it is kept in the appdata repository.
	 */
	private void mainMarkUsedFiles(String filePath) {
		// The last path segment must be a known season name; otherwise both values are set as
		// Crashlytics keys and the method throws.
		int i = filePath.lastIndexOf("/");
		if (i == -1) throw new IllegalStateException("slash missing in path");
		String seasonName = filePath.substring(i + 1);
		if (!SeasonMap.SEASONS.contains(seasonName)) {
			Crashlytics.setString("season", seasonName);
			Crashlytics.setString("filePath", filePath);
			throw new IllegalStateException("File name is not a season");
		}
		long expirationTime = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
		if (RsDebug.useShortExpiry) {
			// The short debug expiry is 12 h = 43,200,000 ms.
			expirationTime = 12 * 60 * 60 * 1000; 
		}
		YoRepository.geti().getAppDataRepository().markFileUsage(filePath, expirationTime);
	}

	/**
	 * Downloads from the appdata URL for serverPath into the app's files dir under
	 * appdata/landscape/serverPath, with a cache dir at the same relative path under StorageUtil's
	 * storage dir. One-shot listeners mark file usage when the download finishes and report its
	 * start to the landscape.
	 */
	private SpriteTreeLoadTask createDownloadTask(Renderer renderer, String seasonId) {
		Context context = RsSystemContext.getInstance().getContext();
		String baseUrl = AppdataServer.resolveUrl("landscape/" + serverPath);

		String filePath = serverPath + "/" + seasonId;
		final String relativePath = AppdataServer.buildRelativePathForLandscapeResource(filePath);
		
		String localStorageRelativePath = "appdata/landscape/" + serverPath;
		File internalStorageDir = new File(context.getFilesDir(), localStorageRelativePath);
		SpriteTreeDownloadTask task = new SpriteTreeDownloadTask(seasonId, fileVersionIndex, renderer, internalStorageDir, baseUrl);
		File localStorageDir = new File(StorageUtil.getStorageDir(context), localStorageRelativePath);
		task.setCacheDir(localStorageDir);
		task.onFinishSignal.addOnce(new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				mainMarkUsedFiles(relativePath);
			}
		});
		task.onStartSignal.addOnce(new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				getLandscape().contentLoadTaskStart(task);
			}
		});
		return task;
	}

	private SpriteTreeLoadTask createAssetsLoadTask(Renderer renderer, String seasonId) {
		String url = resolveAssetsUrlForSeasonId(seasonId);
		if (url == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
		// The resolver always adds the "assets:" prefix, so isAssets ends up true and substring(7)
		// strips those seven characters.
		boolean isAssets = false;
		if (url != null && url.startsWith("assets:")) {
			isAssets = true;
			url = url.substring(7);
		}
		return new SpriteTreeAssetsLoadTask(renderer, url, isAssets);
	}

	protected void doAfterAttachSeason() {
		//override
	}

	protected void doBeforeDetachSeason() {
		//override
	}

	public void fadeInSeason() {
		// With the ticker paused no fade would run, so the season is shown at full alpha at once
		// and the stub is removed.
		if (myLandscape.stage.ticker.isPaused()) {
			if (myLandscapeStub != null) {
				detachLandscapeStub();
			}
			mySeasonAlpha = 1;
			reflectSeasonAlpha();
			return;
		}
		mySeasonAlpha = 0;
		reflectSeasonAlpha();
		if (mySeasonFadeInTimer != null) {
			RsDebug.warning("mySeasonFadeInTimer != null");
		}
		mySeasonFadeInTimer = new Timer(16);
		mySeasonFadeInTimer.onTick.add(onFadeTick);
		mySeasonFadeInTimer.start();
	}

	private void reflectSeasonAlpha() {
		myContentContainer.setAlpha(mySeasonAlpha);
	}

	/**
	 * Switches loading to the server, using the path resolved from the landscape's id and the
	 * given file version.
	 */
	public void setServerResidenceForNativeLandscape(Landscape landscape, int version) {
		fileResidence = RESIDENCE_SERVER;
		serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
		fileVersionIndex = version;
	}

}
