package yo.app.view;

import rs.lib.display.ClipRect;
import rs.lib.display.Renderer;
import rs.lib.display.Stage;
import rs.lib.gl.ui.UiManager;
import rs.lib.gl.ui.UiMetrics;

import yo.app.App;
import yo.app.display.AppSurfaceView;
import yo.app.gl.AppGlView;
import yo.app.location.header.HeaderPanel;
import yo.app.location.header.ScreenController;
import yo.app.location.header.SlidingPanel;
import yo.app.phone.PhoneScreenController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * The app's view: the GL view and its stage, the wait screen over it, and the stage view that
 * shows the landscape stage once it is loaded.
 */
public class AppView {
	/**
	 * The landscape stage as shown on the GL view's stage.
	 */
	public static class StageView {
		public final Stage stage;
		public YoStage yoStage;

		public StageView(Stage stage) {
			this.stage = stage;
		}

		/**
		 * Asks for the stage to be drawn again.
		 */
		public void invalidate() {
			if (stage.renderer != null) {
				stage.renderer.requestRender();
			}
		}
	}

	/**
	 * The landscape stage with the HUD around it, as the main fragment reaches them.
	 */
	public static class StageHost {
		public final YoStage stage;
		private final PhoneScreenController myScreen;

		StageHost(YoStage stage, PhoneScreenController screen) {
			this.stage = stage;
			myScreen = screen;
		}

		public HeaderPanel getTopBar() {
			return myScreen.getHeaderPanel();
		}

		public SlidingPanel getSlidingPanel() {
			return myScreen.getSlidingPanel();
		}
	}

	public AppGlView glView;
	/**
	 * The GL view as a surface: the same view as glView.
	 */
	public AppSurfaceView surfaceView;
	public StageHost stageHost;
	public StageView stageView;
	public WaitScreen waitScreen;
	/**
	 * The HUD with the landscape stage in it, under the wait screen; made with the stage view.
	 */
	public ScreenController screen;

	private final App myApp;

	public AppView(App app) {
		myApp = app;
	}

	public void dispose() {
		stageView = null;
		if (screen != null) {
			screen.dispose();
			screen = null;
			stageHost = null;
		}
		if (glView != null) {
			glView.release();
			glView = null;
			surfaceView = null;
		}
	}

	public Renderer getRenderer() {
		return glView == null ? null : glView.controller;
	}

	public Stage getStage() {
		Renderer renderer = getRenderer();
		return renderer == null ? null : renderer.stage;
	}

	public UiManager getUiManager() {
		Stage stage = getStage();
		return stage == null ? null : stage.getUiManager();
	}

	public void createStageView() {
		if (stageView != null) {
			throw new RuntimeException("stageView is already created");
		}
		stageView = new StageView(getStage());
	}

	/**
	 * Once the landscape stage is there: the HUD goes under the wait screen.
	 */
	public void createScreen() {
		PhoneScreenController phoneScreen = new PhoneScreenController(myApp);
		screen = phoneScreen;
		stageHost = new StageHost(stageView.yoStage, phoneScreen);
		getStage().addChildAt(screen, 0);
	}
	private Layout myLayout;

	/**
	 * The interface's metrics over the stage, for the HUD's layout.
	 */
	public Layout getLayout() {
		if (myLayout == null) {
			myLayout = new Layout();
		}
		return myLayout;
	}

	/**
	 * The UI scale of the stage and the bounds the interface is laid out in (the whole stage).
	 */
	public class Layout {
		private final UiMetrics myUiMetrics = new UiMetrics(1);

		public UiMetrics getUiMetrics() {
			Stage stage = getStage();
			if (stage != null) {
				myUiMetrics.scale = stage.getUiManager().dpiScale;
				ClipRect bounds = myUiMetrics.layout.getBounds();
				bounds.width = stage.getStageWidth();
				bounds.height = stage.getStageHeight();
			}
			return myUiMetrics;
		}
	}
}
