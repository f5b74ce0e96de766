/*
 * A texture whose loader comes from AppdataTextureDownloadTask.Builder for the given server path.
 * It records usage of that path's file with the appdata repository, passing an expiration age,
 * once when built and again on every stage invalidate signal. Usage marking is posted to the
 * system dispatcher, and disposal detaches the stage listener.
 */
package yo.lib.gl.stage.util;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.BaseTexture;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public class AppdataBaseTexture extends BaseTexture {
	private Stage myStage;
	private String myServerPath;

	public AppdataBaseTexture (Stage stage, String serverPath) {
		super(stage.renderer.getTextureManager());
		myStage = stage;
		myServerPath = serverPath;
		loadTaskBuilder = new AppdataTextureDownloadTask.Builder(this, myServerPath);
		markFileUsage();
		stage.invalidateSignal.add(onHalfDayTick);
	}

	@Override
	protected void doDispose () {
		// Removes the same listener instance the constructor added, then drops the stage
		// reference.
		myStage.invalidateSignal.remove(onHalfDayTick);
		myStage = null;
	}
	
	private void markFileUsage(){
		// The repository call runs later on the system dispatcher, not on the caller's thread.
		RsSystemContext.getInstance().dispatcher.post(()->{
			long time = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
			// Files expire after one hour in debug mode
			if (Logger.isDebug) time = 60 * 60 * 1000;
			YoRepository.geti().getAppDataRepository().markFileUsage(myServerPath, time);
			return null;
		});
	}

	/**
	 * Attached to the stage's invalidateSignal in the constructor, so each dispatch of that signal
	 * re-marks the file's usage.
	 */
	private EventListener onHalfDayTick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			markFileUsage();
		}
	};

	public String getServerPath(){
		return myServerPath;
	}

}
