package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.lib.gl.stage.YoStage;

import static org.junit.Assert.assertTrue;

/**
 * The main screen closed right after a plain start (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainCloseTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void finishingTheMainScreenDisposesItsStageAndLandscape() throws Exception {
		MainFragment fragment = RunApp.start();
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;
		fragment.getActivity().finish();
		RunApp.controller.pause().stop().destroy();
		assertTrue(stage.isDisposed() && stage.getLandscape() == null);
	}
}
