/*
 * A base for pages hosted by WaitScreen, holding the screen, an attach flag and a completeness
 * flag that WaitScreen combines with the task state; subclasses override the do* hooks.
 * Completeness starts true, so a plain page never holds back completion. attach sets the flag
 * after doAttach, so isAttached is false during doAttach. detach clears the flag before doDetach
 * and ignores repeats.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.task.Task;

public class WaitScreenPage extends Container {
	
	public Signal onCompleteChange;
	
	protected WaitScreen myScreen;
	private boolean myIsComplete = true;
	protected boolean myIsAttached = false;
	
	public WaitScreenPage(WaitScreen screen){
		myScreen = screen;
		onCompleteChange = new Signal();
	}
	
	public final void attach(){
		doAttach();
		myIsAttached = true; 
	}
	
	public final void detach(){
		if(!myIsAttached)return;
		
		myIsAttached = false;
		doDetach();
	}

	public void onTaskChange(Task task, Task oldTask){
		doTaskChange(task, oldTask);
	}
	
	public boolean isAttached(){
		return myIsAttached;
	}
	
	public void setComplete(boolean v){
		if(myIsComplete == v)return;
		myIsComplete = v;
		onCompleteChange.dispatch(null);
	}
	
	public boolean isComplete(){
		return myIsComplete;
	}
	
	
	public void setBackground(int color){
		
	}
	
	protected void doAttach(){}
	
	protected void doDetach(){
		
	}
	
	protected void doTaskChange(Task task, Task oldTask){
		
	}

}
