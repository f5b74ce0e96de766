package yo.app.extra;

import java.io.File;

import yo.app.App;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * Internal tool for the store's video: sets the landscape up for the recording, which is written
 * under the app's external "video" folder. Called on the GL thread.
 */
public class VideoCapture {
	private final App myApp;

	public VideoCapture(App app) {
		myApp = app;
	}

	public void start() {
		Landscape landscape = myApp.getView().stageView.yoStage.getLandscape();
		if (landscape == null) {
			return;
		}
		File dir = new File(myApp.getContext().getExternalFilesDir(null), "video");
		dir.mkdirs();
		landscape.setupVideoCapture(dir.getAbsolutePath());
	}
}
