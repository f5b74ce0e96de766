/*
 * A full-stage container with a solid background that hosts one WaitScreenPage at a time, follows
 * one Task and fades its own alpha in and out. The page is attached only while the screen is
 * visible and has a parent, which updatePageAttach checks on content-visibility changes and in
 * setPage. The screen is complete when the task has finished and the page reports complete, and
 * onCompleteChange fires only when that result flips. A fade runs on Timer ticks that move alpha
 * linearly over fadeIntervalSec. When a fade ends, the internal handler runs first and then the
 * caller's callback.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.display.ColoredMesh;
import rs.lib.display.text.FontStyle;
import rs.lib.task.Task;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends Container {
	
	static private final int BACKGROUND = 0x142637;
	
	/**
	 * When set, setAlpha scales every alpha by 0.8, so the screen never becomes fully opaque.
	 */
	static public boolean DEBUG_TRANSPARENT = false;
	
	public FontStyle mediumFontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;

    private WaitScreenPage myPage;
	private Task myTask;
	
	public Signal onCompleteChange;
	public Signal onVisibleChange;
	public Signal onTransparentChange;
	private boolean myIsComplete;
	/**
	 * Internal handler chosen by fadeIn or fadeOut; onFadeFinish clears it and then calls it.
	 */
	private FinishCallback myFadeFinishHandler;
	public float fadeIntervalSec = 0.4f;
	/** true when alpha != 1 */
	private boolean myIsTransparent = false;
	/**
	 * Caller's callback; onFadeIn and onFadeOut take it, clear it and call it.
	 */
	private FinishCallback myFadeFinishCallback;
	
	/**
	 * A running fade interpolates from myStartAlpha at myStartMs to myFinishAlpha.
	 */
	private boolean myIsFadePending = false;
	private long myStartMs = 0;
	private float myStartAlpha = 0;
	private float myFinishAlpha = 0;
	private ColoredMesh myBackground;
	private ProgressWaitPage myProgressPage;
	private LocationManager myLocationManager;
	private Timer myTimer;

	
	public WaitScreen() {
		
		name = "WaitScreen";
		
		myBackground = new ColoredMesh();
		myBackground.setColor(BACKGROUND);
		myBackground.name = "background";
		this.addChild(myBackground);
		
		onCompleteChange = new Signal();
		onVisibleChange = new Signal();
		onTransparentChange = new Signal();
		
		myPage = null;
		
		onCompleteChange = new Signal();

		myTimer = new Timer(1);
	}
	
	
	@Override
	protected void doDispose(){
		
		// The page is disposed here only when it has no parent.
		if(myPage != null && myPage.parent == null){
			myPage.dispose();
			myPage = null;
		}
		
		myProgressPage = null;
		
		myTimer.stop();
		myTimer = null;
		
		super.doDispose();
		
	}
	
	@Override
	public void doStageAdded(){
		super.doStageAdded();
		if(this.isContentVisible()){
			this.setSize(stage.getStageWidth(), stage.getStageHeight());
		}
	}
	
	@Override
	public void doStageRemoved(){
		super.doStageRemoved();
	}
	
	@Override
    protected void doContentVisible(boolean v){
		// Listens for stage resizes only while content is visible; on showing, the screen is sized
		// to the stage and laid out at once.
		if(stage != null){
			if(v){
				stage.onResize.add(onStageResize);
				setSize(stage.getStageWidth(), stage.getStageHeight());
				invalidate();
				apply();
			}
			else{
				stage.onResize.remove(onStageResize);
			}
		}
		
		updatePageAttach();
		onVisibleChange.dispatch(null);
		
	}
	
	
	@Override
	public void setAlpha(float a){
		
		if(DEBUG_TRANSPARENT){
			a *= 0.8f;
		}
		
		// Any alpha other than exactly 1 counts as transparent; the signal fires only when this
		// flips.
		boolean t = a != 1; 
		if(myIsTransparent != t){
			myIsTransparent = t;
			onTransparentChange.dispatch(null);
		}
		
		super.setAlpha(a);
		
	}
	
	private void updatePageAttach(){
		
		if(myIsDisposed)return;
		
		boolean flag = isVisible() && parent != null;
		
		
		WaitScreenPage page = myPage;
		
		if(page == null)return;
		
		// Returns early when the page's attach state already matches, so attach and detach are not
		// repeated.
		if(page.isAttached() == flag)return;
		
		if(!flag){
			myPage.detach();
			this.removeChild(myPage);
		}
		else {
			this.addChild(myPage);
			// The page is sized before attach, so the layout it requests uses the current size.
			myPage.setSize(getWidth(), getHeight());
			myPage.attach();
			invalidate();
		}
		
	}
	
	
	@Override
	protected void doLayout(){
		
		WaitScreenPage page = myPage;
		if(page != null){
			page.setSize(getWidth(), getHeight());
		}
		
		myBackground.setSize(getWidth(), getHeight());
	}
	
	
	
	
	private EventListener onStageResize = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			if(!isVisible())return;
			setSize(stage.getStageWidth(), stage.getStageHeight());
			apply();
		}
	};
	

	
	/**
	 * Unsubscribes and detaches the old page before the new page is subscribed and attached if the
	 * screen allows it.
	 */
	public void setPage(WaitScreenPage page){
		
		if(myPage == page)return;
		
		if(myPage != null){
			myPage.onCompleteChange.remove(onPageCompleteChange);
			if(myPage.isAttached()){
				myPage.detach();
				this.removeChild(myPage);
			}

		}
		
		page.onCompleteChange.add(onPageCompleteChange);
		myPage = page;
		updatePageAttach();
		
		
	}
	
	public WaitScreenPage getPage(){
		return myPage;
	}

	private EventListener tick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			
			long now =  System.currentTimeMillis();
			
			// If the clock goes backwards, the fade restarts from now. Example: at 0.4 s and 200
			// ms elapsed, t is 0.5, so a fade from 0 to 1 sets alpha 0.5; past 1 it clamps and
			// completes.
			if(now<myStartMs)myStartMs = now;
			
			float t = (now - myStartMs)/(fadeIntervalSec*1000);
			
			boolean isCompleted = false;
			
			if(t>1f){
				t = 1f;
				isCompleted = true;
			}
			
			float a = myStartAlpha + (myFinishAlpha - myStartAlpha) * t;
				
			setAlpha(a);
			
			if(isCompleted)completeFade();
			
		}
	};
	private EventListener onPageCompleteChange = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			validateComplete();
		}
	};
	
	
	public interface FinishCallback {
		void onFinish(boolean isCompleted);
	}


	/**
	 * A running fade is cancelled first, which reports false to its callback. The screen is made
	 * visible before the fade so the fade is seen.
	 */
	public void fadeIn(FinishCallback callback) {
		if(myIsFadePending)cancelFade();
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeIn;
		setVisible(true);
		fadeTo(1);
	}
	
	public void fadeOut(FinishCallback callback) {
		if(myIsFadePending)cancelFade();
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeOut;
		// With instant transitions, alpha goes to 0 and the fade finishes at once; the onFadeOut
		// handler still hides the screen.
		if(stage.renderOptions.isInstantTransitions()){
			setAlpha(0);
			onFadeFinish(true);
			return;
		}
		fadeTo(0);
	}
	
	private void onFadeFinish(boolean isCompleted) {
		// Clears the slot before calling, so a handler that starts a new fade does not lose its
		// replacement.
		FinishCallback callback = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if(callback != null)callback.onFinish(isCompleted);
	}


	private FinishCallback onFadeIn = new FinishCallback() {
		
		@Override
		public void onFinish(boolean isCompleted) {
			FinishCallback callback = myFadeFinishCallback;
			myFadeFinishCallback= null;
			if(callback != null)callback.onFinish(isCompleted);
		}
	};
	
	private FinishCallback onFadeOut = new FinishCallback() {
		
		@Override
		public void onFinish(boolean isCompleted) {
			FinishCallback callback = myFadeFinishCallback;
			myFadeFinishCallback= null;
			if(callback != null)callback.onFinish(isCompleted);
			// The screen is hidden only after the caller's callback has run.
			setVisible(false);
		}
	};
	
	
	public void instantFadeIn() {
		setVisible(true);
		setAlpha(1);
	}
	
	public void instantFadeOut() {
		setVisible(false);
		setAlpha(0);
	}
	
	private void fadeTo(float a){
		if(myIsFadePending)cancelFade();
		// If alpha is already at the target, the fade finishes as completed without starting the
		// timer.
		if(getAlpha()==a){
			onFadeFinish(true);
			return;
		}
		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = a;
		myIsFadePending = true;
		myTimer.tickEvent.add(tick);
		// Cancelled and started again so that ticks begin from a fresh timer.
		myTimer.cancel();
		myTimer.start();
	}
	
	
	private void completeFade(){
		myIsFadePending = false;
		myTimer.stop();
		myTimer.tickEvent.remove(tick);
		onFadeFinish(true);
	}
	
	/**
	 * Reports false only when a fade was running.
	 */
	private void cancelFade(){
		if(myIsFadePending){
			myTimer.stop();
			myTimer.tickEvent.remove(tick);
			onFadeFinish(false);
		}
		myIsFadePending = false;
	}
	
	/**
	 * The page hears about the new task before the finish listener is added, and completion is
	 * then checked again, for example turning false when a finished task is replaced.
	 */
	public void setTask(Task task){
		
		Task lastTask = myTask;
		
		if(lastTask == task)return;
		
		if(lastTask != null)lastTask.onFinishSignal.remove(onTaskFinish);
		
		Task oldTask = myTask;
		myTask = task;
		
		WaitScreenPage page = myPage;
		if(page != null){
			page.onTaskChange(task, oldTask);
		}
		
		if(task != null)task.onFinishSignal.add(onTaskFinish);
		
		validateComplete();

		
	}
	
	
	private EventListener onTaskFinish = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			validateComplete();
		}
	};
	
	/**
	 * With no task set the screen is not complete. Complete means the
	 * task is finished and the page, if any, is complete; listeners hear only changes.
	 */
	private void validateComplete(){
		
		Task task = myTask;
		
		boolean flag = task != null && task.isFinished();
		
		WaitScreenPage page = myPage;
		if(page != null){
			flag = flag && page.isComplete();
		}
		
		if(myIsComplete == flag)return;
		
		myIsComplete = flag;
		onCompleteChange.dispatch(null);
	}
	
	public boolean isTransparent(){
		return myIsTransparent;
	}
	
	public Task getTask(){
		return myTask;
	}
	
	public ProgressWaitPage getProgressPage(){
		return myProgressPage;
	}
	
	public void setLocationManager(LocationManager m){
		
		myLocationManager = m;
	}


	/**
	 * Created lazily with the current location manager, so setLocationManager has to come before
	 * the first call. The page is not installed with setPage here.
	 */
	public ProgressWaitPage requestProgressPage() {
		
		if(myProgressPage == null){
			
			myProgressPage = new ProgressWaitPage(this, myLocationManager);
			
		}
		
		return myProgressPage;
		
	}

}
