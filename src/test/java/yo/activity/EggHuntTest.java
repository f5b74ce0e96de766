package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.PointD;
import stubs.server.StandInServer;
import yo.app.App;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;

import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The Easter egg hunt on the main screen, its eggs tapped through the GL view (its own JVM: one
 * main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class EggHuntTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void onItsDateTheTownShowsEggsThatATapFinds() throws Exception {
		MainFragment fragment = RunApp.start();
		App app = fragment.getAppController();
		YoStage stage = app.getView().stageView.yoStage;
		EggHuntModel hunt = stage.getModel().eggHuntModel;
		// the date is the wall clock's, which can't be set here: the hunt is switched on as the
		// stage does on its date, and the next landscape picked hides its eggs
		app.getThreadController().post(() -> {
			hunt.setEnabled(true);
			app.selectStageLandscape("com.yowindow.americana", false);
		});
		runClockUntil(30000, "no eggs", () -> MainHudTest.find(stage, "eggs") != null && hunt.findMissingEggsCount() == 5);
		DisplayObjectContainer eggs = MainHudTest.find(stage, "eggs");
		DisplayObject egg = eggs.getChildAt(eggs.children.size() - 1);
		// the placeholder eggs lie at the land's origin, in its parallax margin left of the screen
		// (tapped where it has settled: the landscape lays out after it attaches)
		float half = ((Image) egg).getTexture().getBounds().width / 2;
		PointD at = MainHudTest.settled("the egg settled", egg, new PointD(half, half));
		MainHudTest.drag(fragment, at.x, at.y, at.x, at.y);
		runClockUntil(5000, "the egg is not found", () -> !egg.isVisible() && hunt.findMissingEggsCount() == 4);
	}
}
