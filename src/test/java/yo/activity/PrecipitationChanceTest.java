/*
 * Checks the precipitation chance widget on the main screen. precipitate sets the mode and
 * probability of the location's weather on the app's thread and dispatches a weather change, and
 * the test waits for the widget's text to match before checking where its labels sit.
 * expectAtTheRightMargin takes the caption and value buttons from the widget's first child and
 * checks that the value ends at the right margin, that the caption lies in the right half before
 * it, and that both are fully opaque. Mode "no" with probability 0 must hide the widget.
 */
package yo.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.Button;
import rs.lib.gl.util.ClipRectUtils;
import stubs.server.StandInServer;
import yo.app.App;
import yo.app.location.header.PrecipitationChanceWidget;
import yo.app.location.header.ScreenController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.part.Precipitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The precipitation chance on the main screen (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class PrecipitationChanceTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theChanceShowsWholeAtTheRightMarginAndFollowsTheWeather() throws Exception {
		MainFragment fragment = RunApp.start();
		App app = fragment.getAppController();
		RunApp.waitForWeather(app.getModel());
		// The widget is held in the screen's private moonPanel field, read by reflection.
		PrecipitationChanceWidget widget = ReflectionHelpers.getField(app.getView().screen, "moonPanel");
		Container chance = (Container) widget.getContainer();

		// 0.35 is expected to show as "35%", under a caption ending in a space and a newline.
		precipitate(app, "rain", 0.35f);
		// the place's own weather may show a chance already: the one set is waited for
		runClockUntil(5000, "no rain chance", () -> chance.isWorldVisible() && !chance.isInvalid()
				&& MainHudTest.text(chance).equals("Rain chance \n35%"));
		expectAtTheRightMargin(app, chance);

		// a longer caption while shown: laid out again, still whole at the margin
		precipitate(app, "snow", 1);
		runClockUntil(5000, "no snow chance", () -> MainHudTest.text(chance).equals("Snow chance \n100%"));
		// Extra idling lets the layout after the longer caption finish before positions are read.
		MainMenuTest.idle(5);
		expectAtTheRightMargin(app, chance);

		precipitate(app, "no", 0);
		runClockUntil(5000, "the chance stays", () -> !chance.isVisible());
	}

	private static void precipitate(App app, String mode, float probability) {
		// The fields change and the event fires on the app's thread, not the test thread.
		app.getThreadController().post(() -> {
			MomentModel model = app.getModel().getLocationInfo();
			Precipitation p = model.weather.sky.precipitation;
			p.mode = mode;
			p.probability = probability;
			// The delta marks only the weather as changed.
			MomentModelDelta delta = new MomentModelDelta();
			delta.weather = true;
			model.onChange.dispatch(new DataEvent(Event.Companion.getChange(), delta));
		});
	}

	private static void expectAtTheRightMargin(App app, Container chance) {
		ScreenController screen = app.getView().screen;
		DisplayObjectContainer labels = (DisplayObjectContainer) chance.getChildAt(0);
		Button caption = (Button) labels.getChildAt(1);
		Button value = (Button) labels.getChildAt(2);
		PointD captionAt = ClipRectUtils.localToGlobal(caption, new PointD(0, 0));
		PointD valueAt = ClipRectUtils.localToGlobal(value, new PointD(0, 0));
		// Two units scaled by the UI scale: with scale 3 the value must end 6 px before the
		// screen's right edge, within 0.5 px.
		float margin = 2 * app.getView().getLayout().getUiMetrics().scale;
		assertEquals(screen.getWidth() - margin, valueAt.x + value.getWidth(), 0.5f);
		// The caption starts right of the centre and ends no later than where the value starts, so
		// the two do not overlap.
		assertTrue(captionAt.x > screen.getWidth() / 2 && captionAt.x + caption.getWidth() <= valueAt.x);
		// both labels are seen
		assertEquals(1, caption.getTextField().getWorldAlpha(), 0);
		assertEquals(1, value.getTextField().getWorldAlpha(), 0);
	}
}
