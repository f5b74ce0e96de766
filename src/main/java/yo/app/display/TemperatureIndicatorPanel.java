package yo.app.display;

import yo.app.location.header.ScreenController;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;

/**
 * The HUD's temperature: the indicator, which opens into the weather inspector. The screen builds
 * the folder on its first layout, when the inspector and the indicator can be made.
 */
public class TemperatureIndicatorPanel {
	private final ScreenController myController;
	private InspectorFolder myFolder;

	public TemperatureIndicatorPanel(ScreenController controller) {
		myController = controller;
	}

	public InspectorFolder createFolder(Inspector inspector, TemperatureIndicator indicator) {
		if (myFolder != null) {
			throw new IllegalStateException("folder is already created");
		}
		myFolder = new InspectorFolder(inspector, indicator);
		myFolder.name = "temperatureFolder";
		return myFolder;
	}

	public InspectorFolder getFolder() {
		return myFolder;
	}

	public TemperatureIndicator getIndicator() {
		return myFolder == null ? null : myFolder.getIndicator();
	}

	public void dispose() {
		if (myFolder == null) {
			return;
		}
		if (myFolder.parent != null) {
			myFolder.parent.removeChild(myFolder);
		}
		myFolder.dispose();
		myFolder = null;
	}
}
