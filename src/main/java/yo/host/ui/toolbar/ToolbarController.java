package yo.host.ui.toolbar;

/**
 * The toolbar over the main screen, when one is shown. It holds nothing of its own yet: the
 * phone layout draws its bar on the stage, so there is nothing to let go of.
 */
public class ToolbarController {
	public void dispose() {
	}
}
