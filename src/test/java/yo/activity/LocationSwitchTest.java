package yo.activity;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.PointD;
import rs.lib.gl.display.Container;
import stubs.server.StandInServer;
import yo.app.R;
import yo.app.b.widgets.HolidayWidget;
import yo.app.b.widgets.WidgetContainer;
import yo.host.HostApp;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * Switching the shown location from the main screen's location search, and back (its own JVM:
 * one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSwitchTest {
	private MainFragment myFragment;

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theStageFollowsEachSwitchAndBack() throws Exception {
		myFragment = RunApp.start();
		String london = expectShown("London", "com.yowindow.village");
		MomentDay day = myFragment.getAppController().getModel().getMomentModel().day;
		long londonSunrise = day.getSunRiseSetTime().getSunrise();
		// the holiday badge a switch turns on (here by its always-visible switch, as the date can't be set) comes on screen
		HolidayWidget.alwaysVisible = true;
		pick(myFragment, "New York");
		String newYork = expectShown("New York City", "com.yowindow.americana");
		// the sun rises there at another hour than in London, on the same day
		assertNotEquals(londonSunrise, day.getSunRiseSetTime().getSunrise());
		WidgetContainer widgets = myFragment.getAppController().getView().screen.getWidgetContainer();
		runClockUntil(5000, "no holiday badge", () -> widgets.children.stream().anyMatch(w -> w instanceof HolidayWidget && w.isWorldVisible()));
		// the wallpaper is handed the place the app shows
		runClockUntil(5000, "the wallpaper's place", () -> "gn:5128581".equals(HostApp.geti().getLocationMomentModel().getLocationId()));
		pick(myFragment, "Paris");
		expectShown("Paris", "com.yowindow.village");
		myFragment.getActivity().onBackPressed();
		assertEquals(newYork, expectShown("New York City", "com.yowindow.americana"));
		myFragment.getActivity().onBackPressed();
		assertEquals(london, expectShown("London", "com.yowindow.village"));

		// the time moved a little on by a touch on the time bar, a switch lays the bar out again
		MainHudTest.drag(myFragment, 160, 10, 160, 300);
		Container bar = MainHudTest.find(myFragment.getAppController().getView().screen, "timeBar");
		PointD at = MainHudTest.settled("no time bar", bar, new PointD(20, bar.getHeight() / 2));
		MainHudTest.drag(myFragment, at.x, at.y, at.x + 10, at.y);
		pick(myFragment, "Paris");
		runClockUntil(30000, "Paris", () -> "gn:2988507".equals(myFragment.getAppController().getModel().getLocation().getResolvedId()));
		MainMenuTest.idle(50);

		// back in London (the first back closes the HUD), the time moved 6 hours on keeps its instant in Tokyo and in
		// New York, which show its forecast
		myFragment.getActivity().onBackPressed();
		myFragment.getActivity().onBackPressed();
		expectShown("London", "com.yowindow.village");
		MainHudTest.drag(myFragment, 160, 10, 160, 300);
		at = MainHudTest.settled("no time bar", bar, new PointD(20, bar.getHeight() / 2));
		MomentModel model = myFragment.getAppController().getModel().getMomentModel();
		long gmt = System.currentTimeMillis() + 6 * 3600000L;
		long from = model.moment.getLocalTime();
		TimeBar timeBar = (TimeBar) bar;
		MainHudTest.drag(myFragment, at.x, at.y, at.x + timeBar.getXForTime(from - model.moment.getGmt() + gmt) - timeBar.getXForTime(from), at.y);
		assertEquals(gmt, model.moment.getGmt(), 600000);
		long chosen = model.moment.getGmt();
		for (String place : new String[] {"Tokyo", "New York"}) {
			pick(myFragment, place);
			runClockUntil(30000, place + " shows no weather", () -> model.location.getInfo().getName().startsWith(place) && model.moment.getGmt() == chosen && model.weather.have);
		}
		// live again, back home shows the live weather
		Container live = MainHudTest.find(myFragment.getAppController().getView().screen, "yo-live-button");
		at = MainHudTest.settled("no live button", live, new PointD(live.getWidth() / 2, live.getHeight() / 2));
		MainHudTest.drag(myFragment, at.x, at.y, at.x, at.y);
		runClockUntil(5000, "not live", model.moment::isLive);
		myFragment.getActivity().onBackPressed();
		myFragment.getActivity().onBackPressed();
		myFragment.getActivity().onBackPressed();
		expectShown("London", "com.yowindow.village");
		assertTrue(model.moment.isLive());
	}

	/**
	 * Picks the first place the main screen's location search finds for the text.
	 */
	public static void pick(MainFragment fragment, String text) {
		fragment.openLocationOrganizer();
		runClockUntil(20000, "the search opened", () -> fragment.getView().findViewById(R.id.editor) != null);
		LocationSearchView view = fragment.getView().findViewById(R.id.search_view_root);
		((EditText) view.findViewById(R.id.editor)).setText(text);
		runClockUntil(20000, "found " + text, () -> view.getItems().size() > 0 && view.getItems().get(0).title.startsWith(text));
		RecyclerView list = view.findViewById(R.id.suggestion_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
	}

	/**
	 * Waits until the stage shows the place with its weather and landscape; returns the
	 * place's title and temperature.
	 */
	private String expectShown(String title, String landscapeId) {
		YoStage stage = myFragment.getAppController().getAppView().stageView.yoStage;
		MomentModel moment = stage.getModel().momentModel;
		runClockUntil(30000, "the stage shows " + title, () -> stage.isVisible() && moment.location.getInfo() != null
				&& title.equals(moment.location.getInfo().formatTitle()) && moment.weather.have
				&& landscapeId.equals(stage.getLandscape().info.getId())
				&& !myFragment.getAppController().getAppView().waitScreen.isVisible());
		return title + " " + WeatherUtil.formatTemperature(moment.weather, true);
	}
}
