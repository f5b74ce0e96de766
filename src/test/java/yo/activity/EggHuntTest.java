package yo.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.PointD;
import rs.lib.display.text.TextField;
import stubs.server.StandInServer;
import yo.app.App;
import yo.app.b.widgets.EggHuntWidget;
import yo.app.location.header.ScreenController;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
	public void theHuntCountsTheTenEggsOfBothLandscapesThatTapsFindOnScreenAndStartsAgain() throws Exception {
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
		EggHuntWidget[] badge = {null};
		runClockUntil(30000, "the badge does not count 10", () -> (badge[0] = find(app.getView().screen)) != null && "10".equals(count(badge[0])));
		findEggs(fragment, stage, "eggs", badge[0]);
		// one landscape's eggs found: 5 are missing, the hunt goes on
		assertEquals("5", count(badge[0]));
		assertEquals(0, completions());
		app.getThreadController().post(() -> app.selectStageLandscape("com.yowindow.village", false));
		findEggs(fragment, stage, "eggs_mc", badge[0]);
		runClockUntil(5000, "the hunt is not complete", () -> completions() == 1);
		MainMenuTest.idle(100);
		assertEquals(1, completions());
		// a tap on the badge then offers to play again: Yes shows the eggs of the landscape on screen again
		ShadowDialog.getLatestDialog().dismiss();
		PointD at = MainHudTest.settled("the badge settled", badge[0], new PointD(badge[0].getWidth() / 2, badge[0].getHeight() / 2));
		MainHudTest.drag(fragment, at.x, at.y, at.x, at.y);
		runClockUntil(5000, "no Play again?", () -> "Play again?".equals(message(ShadowDialog.getLatestDialog())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DisplayObjectContainer eggs = MainHudTest.find(stage, "eggs_mc");
		runClockUntil(5000, "the eggs found stay hidden", () -> "10".equals(count(badge[0])) && eggs.children.stream().allMatch(DisplayObject::isVisible));
	}

	/**
	 * Taps each egg of the landscape where it has settled on the screen (the landscape lays out
	 * after it attaches); each tap finds one more.
	 */
	private static void findEggs(MainFragment fragment, YoStage stage, String name, EggHuntWidget badge) throws InterruptedException {
		runClockUntil(30000, "no " + name, () -> MainHudTest.find(stage, name) != null);
		DisplayObjectContainer eggs = MainHudTest.find(stage, name);
		EggHuntModel hunt = stage.getModel().eggHuntModel;
		ScreenController screen = fragment.getAppController().getView().screen;
		for (DisplayObject egg : new ArrayList<>(eggs.children)) {
			int missing = hunt.findMissingEggsCount() - 1;
			float half = ((Image) egg).getTexture().getBounds().width / 2;
			PointD at = MainHudTest.settled("the egg settled", egg, new PointD(half, half));
			assertTrue(name + "/" + egg.name + " on the screen", at.x > 0 && at.y > 0 && at.x < screen.getWidth() && at.y < screen.getHeight());
			MainHudTest.drag(fragment, at.x, at.y, at.x, at.y);
			runClockUntil(5000, name + "/" + egg.name + " is not found", () -> !egg.isVisible() && hunt.findMissingEggsCount() == missing
					&& (missing == 0 || count(badge).equals("" + missing)));
		}
	}

	private static EggHuntWidget find(DisplayObjectContainer c) {
		for (DisplayObject child : c.children) {
			if (child instanceof EggHuntWidget) return (EggHuntWidget) child;
			EggHuntWidget found = child instanceof DisplayObjectContainer ? find((DisplayObjectContainer) child) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** The count the badge shows, "" for none. */
	private static String count(EggHuntWidget badge) {
		for (DisplayObject child : badge.children) {
			if (child instanceof TextField && child.isVisible()) return ((TextField) child).getText();
		}
		return "";
	}

	/** The "all found" dialogs shown so far. */
	private static int completions() {
		int n = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (message(dialog).startsWith("You have found all the eggs!")) n++;
		}
		return n;
	}

	private static String message(Dialog dialog) {
		TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
