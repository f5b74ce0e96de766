/*
 * Shows a sky view until the manifest loads, then the default photo view, and cross-fades an
 * optional night view in or out as the sun's elevation crosses fixed thresholds. Once the default
 * view has preloaded, updateView picks the visible view, preloading the night view on demand
 * first. setTargetVisibility wraps the night view's display object in a FadeDisplay above the
 * default view and hooks onFadeTick to the stage ticker. Each tick steps the alpha, and at either
 * end the tick reparents the views and calls finishFade. Direction, alpha and delay are shared
 * fields, and the alpha is never reset, so a reversed fade continues from its current alpha.
 */
package yo.lib.gl.stage.landscape.photo;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FadeDisplay;
import rs.lib.display.Image;
import rs.lib.display.Renderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.DecimalFormatter;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeRootPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.SkyLandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PhotoViewsController extends LandscapePart {

	private static final long NIGHT_ENTRANCE_DELAY_MS = 1000;
	private static final double SUN_ELEVATION_DAY = 10;
	private static final double SUN_ELEVATION_NIGHT = 1.5;
	private PhotoLandscapeView myNightView;
	private Task myNightViewLoadTask;
	/**
	 * Null whenever no fade runs; setTargetVisibility and doDispose use this as the in-progress
	 * test.
	 */
	private LandscapeView myFadingView;
	private float myAlphaSpeedPerMs;
	private LandscapeView myDefaultView;
	private FadeDisplay myFadeDisplay;

	/**
	 * Clears the task field first, so a later updateView can request again even after a failed
	 * load. On success, and while attached, it re-runs updateView, which reaches the fade branch
	 * once no further preload is requested.
	 */
	private EventListener<Event> onNightViewPreloadFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Task task = ((TaskEvent)event).getTask();
			myNightViewLoadTask = null;
			if (!task.isSuccess()) {
				return;
			}
			if (!myIsAttached) return;
			updateView();
		}
	};

	/**
	 * The entrance delay is consumed first, and the tick that brings it to zero does not move the
	 * alpha. Example: at 0.001 per ms and 16 ms frames, a fade-in from 0 takes about 63 ticks.
	 * Past 1, the night view's display object returns to the content container, the default view
	 * is removed and the night view becomes current.
	 */
	private EventListener<Event> onFadeTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			LandscapeRootPart root = getLandscape().getRootPart();
			Image image = myFadeDisplay.getImage();
			long delta = getStageModel().ticker.deltaMs;
			if (myFadeDelay != 0) {
				myFadeDelay -= delta;
				if (myFadeDelay < 0) myFadeDelay = 0;
				return;
			}
			boolean done = true;
			if (myTargetVisibility) {
				myFadeAlpha += delta * myAlphaSpeedPerMs;
				if (myFadeAlpha > 1) {
					myFadeAlpha = 1;
					root.getContentContainer().addChild(myFadingView.getDob());
					root.remove(myDefaultView);
					setView(myFadingView);
				}
				else {
					done = false;
				}
			}
			else {
				myFadeAlpha -= delta * myAlphaSpeedPerMs;
				if (myFadeAlpha < 0) {
					myFadeAlpha = 0;
					root.remove(myFadingView);
					setView(myDefaultView);
				}
				else {
					done = false;
				}
			}
		
			image.setAlpha(myFadeAlpha);
			if (done) {
				finishFade();
			}
			
		}
	};
	
	private boolean myTargetVisibility = false;
	private float myFadeAlpha = 0;
	private long myFadeDelay = 0;

	@Override
	protected void doInit() {
		Landscape landscape = getLandscape();
		setView(new SkyLandscapeView(landscape));
	}
	
	@Override
	protected void doDispose() {
		if (myFadingView != null) {
			cancelFade();
		}
		if (myNightView != null) {
			if (!myNightView.isDisposed()) {
				myNightView.dispose();
			}
			myNightView = null;
		}
		if (myNightViewLoadTask != null) {
			myNightViewLoadTask.cancel();
			myNightViewLoadTask = null;
		}
		if (myDefaultView != null) {
			if (!myDefaultView.isDisposed()) {
				myDefaultView.dispose();
			}
			myDefaultView = null;
		}
	}

	/**
	 * The default view's preload joins the manifest's composite task, so that task finishes only
	 * after the default view has loaded; updateView runs only if the preload succeeded.
	 */
	void afterManifestLoad(CompositeTask manifestLoadTask) {
		Landscape landscape = getLandscape ();
		LandscapeViewInfo info = landscape.info.getDefaultView();
		myDefaultView = new PhotoLandscapeView(landscape, info);
		myDefaultView.name = "default";
		final Task viewLoadTask = myDefaultView.requestCompositePreloadTask();
		setView(myDefaultView);
		viewLoadTask.onFinishSignal.addOnce(new EventListener<Event>() {
			
			@Override
			public void onEvent(Event e) {
				if (!viewLoadTask.isSuccess()) return;
				afterDefaultViewPreload();
			}
		});
		manifestLoadTask.add(viewLoadTask);
	}
	
	private void afterDefaultViewPreload() {
		updateView();
	}

	@Override
	protected void doAfterAttach() {
		// A night preload that finished before the attach left the view to be updated now.
		if (myDefaultView != null) updateView();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (myDefaultView == null) return;
		if (delta.all || delta.light) {
			updateView();
		}
	}
	
	private void updateView() {
		Landscape landscape = getLandscape();
		double sunElevation = getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		
		// fade speed depends on the sun elevation
		myAlphaSpeedPerMs = (float)DecimalFormatter.map((float)sunElevation, (float)SUN_ELEVATION_NIGHT, (float)SUN_ELEVATION_DAY, 0.001F, 0.01F);
		
		// Above day elevation the map holds its end (0.01); a fixed fast speed of 0.1 per ms
		// (about 10 ms per fade) is used instead.
		if (sunElevation > SUN_ELEVATION_DAY) {
			 myAlphaSpeedPerMs = 0.1F;
		}
		
		// The speed endpoints 0.001 and 0.01 per ms mean full fades of 1000 ms and 100 ms. Night
		// is strictly below 1.5 degrees; at exactly 1.5 the day branch fades the night view out.
		boolean showNightIfExist = sunElevation < SUN_ELEVATION_NIGHT;

		if (showNightIfExist) {
			LandscapeViewInfo info = landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT);
			if (info != null) {
				if (myNightView == null) {
					myNightView = new PhotoLandscapeView(landscape, info);
					myNightView.name = "night";
				}
				if (myNightViewLoadTask != null) return;
				// A non-null task means the night view still needs loading, so the default view
				// stays current and the finish listener resumes. A null task is taken as ready,
				// and the fade-in starts.
				myNightViewLoadTask = myNightView.requestCompositePreloadTask();
				Task nightViewLoadTask = this.myNightViewLoadTask;
				if (nightViewLoadTask != null) {
					nightViewLoadTask.onFinishSignal.addOnce(onNightViewPreloadFinish);
					myNightViewLoadTask.start();
					setView(myDefaultView);
				}
				else {
					long delay = info.getManifest().getEntranceMode() == 0 ? NIGHT_ENTRANCE_DELAY_MS : 0;
					setTargetVisibility(myNightView, delay, true);
				}

			}
		}
		else {
			// day time
			if (myNightView != null) {
				setTargetVisibility(myNightView, 0, false);
			} else {
				setView(myDefaultView);
			}
		}
		
	}

	
	/**
	 * Returns unchanged when a running fade already heads to the target, or when no fade runs and
	 * the night view's attachment already matches the target. Reversing a running fade of the same
	 * view only flips direction and delay, and onFadeTick carries on from the current alpha.
	 */
	private void setTargetVisibility (LandscapeView view, long delay, boolean targetVisibility) {
		if (myFadingView != null && myTargetVisibility == targetVisibility) return;
		if (myFadingView == null && targetVisibility == (myNightView.getParent() != null)) return;
		myFadeDelay = delay;
		myTargetVisibility = targetVisibility; 
		if (myDefaultView == view) {
			throw new IllegalStateException("Default fadingView fade is not supported");
		}
		if (myFadingView == null) {
			myFadingView = view;
		}
		else if (myFadingView != view) {
			throw new IllegalStateException("myFadingView is not null");
		}
		else if (myFadingView == view) {
			return;
		}
		LandscapeRootPart root = getLandscape().getRootPart();
		// The default view must lie beneath the fading view for the cross-fade to reveal it. If
		// the default view was detached, the night view is removed first so that it is re-added
		// above it.
		if (myDefaultView.getParent() == null) {
			if (view.getParent() != null) root.remove(view);
			root.add(myDefaultView);
		}
		if (view.getParent() == null) {
			root.add(view);
		}
		Renderer renderer = getLandscape().stage.renderer;
		myFadeDisplay = new FadeDisplay(renderer);
		root.getContentContainer().addChild(myFadeDisplay);
		if (view.getDob().isDisposed()) {
			Logger.logSevere("fadingView is disposed");
		}
		if (view.getDob().getThreadController() == null) {
			Logger.logSevere("fadingView thread-controller is null");
		}
		myFadeDisplay.getContainer().addChild(view.getDob());
		myFadeDisplay.getImage().setAlpha(myFadeAlpha);
		getStageModel().ticker.onTick.add(onFadeTick);
	}

	private void cancelFade () {
		finishFade();
		LandscapeRootPart root = getLandscape().getRootPart();
		root.remove(myNightView);
	}

	/**
	 * Empties the fade container, so a completed fade-in must re-add the view's display object to
	 * the content container first, as onFadeTick does.
	 */
	private void finishFade() {
		DisplayObjectContainer parent = myFadeDisplay.parent;
		if (!myFadeDisplay.isDisposed()) {
			myFadeDisplay.getContainer().removeChildren();
			parent.removeChild(myFadeDisplay);
		}
		myFadeDisplay = null;
		myFadingView = null;
		getStageModel().ticker.onTick.remove(onFadeTick);
	}

	private void setView(LandscapeView view) {
		if (myLandscape.getView() == view) return;
		myLandscape.setView(view);
	}

}
