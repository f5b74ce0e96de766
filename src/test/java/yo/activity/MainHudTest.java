package yo.activity;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.display.text.TextField;
import rs.lib.gl.display.Container;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.time.Moment;
import rs.lib.units.Units;
import stubs.server.StandInServer;
import yo.app.AppUnits;
import yo.app.location.header.ScreenController;
import yo.host.HostApp;
import yo.host.ui.location.organizer.LocationOrganizer;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The main screen's HUD, touched through the GL view (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainHudTest {
	private static final long DAY = 86400000L;

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theHudIsPulledOnScreenItsTimeBarLiveButtonUnitsAndButtonsActAndTheFreeForecastIsLimited() throws Exception {
		MainFragment fragment = RunApp.start();
		RunApp.waitForWeather(fragment.getAppController().getModel());
		ScreenController screen = fragment.getAppController().getView().screen;
		Moment moment = fragment.getAppController().getModel().getMomentModel().moment;
		Container hud = find(screen, "hud");
		runClockUntil(15000, "no temperature shown", () -> text(find(screen, "temperatureIndicator")).endsWith("°F"));

		// pulled down from its top edge, the HUD's header, forecast and time bar come on screen
		drag(fragment, 160, 10, 160, 300);
		runClockUntil(5000, "the HUD stays up", () -> hud.getY() == 0 && !hud.isInvalid());
		for (String name : new String[] {"header", "forecastPanel", "timeBarPanel", "location-button", "more-button"}) {
			Container panel = find(screen, name);
			PointD at = ClipRectUtils.localToGlobal(panel, new PointD(0, 0));
			assertTrue(name, panel.isWorldVisible() && panel.getWidth() > 0 && panel.getHeight() > 0);
			assertTrue(name, at.x >= 0 && at.y >= 0 && at.x + panel.getWidth() <= screen.getWidth() && at.y + panel.getHeight() <= screen.getHeight());
		}

		// the bottom bar's forecast provider name sits at its right edge
		DisplayObjectContainer social = (DisplayObjectContainer) find(screen, "socialLink").parent;
		Container provider = (Container) social.getChildAt(social.children.size() - 1);
		assertTrue(provider.getX() > screen.getWidth() / 2 && provider.getX() + provider.getWidth() <= screen.getWidth());

		// the inspector's rows: the place, feels-like once, the wind in the unit system's unit
		PhoneInspector inspector = find(screen, "phoneInspector");
		inspector.apply();
		String rows = String.join("\n", inspector.getRows());
		assertTrue(rows, rows.startsWith(fragment.getAppController().getModel().getLocation().getInfo().formatTitle() + ", "));
		assertTrue(rows, rows.contains("\nFeels like ") && !rows.contains("Feels like Feels like"));
		assertTrue(rows, rows.matches("(?s).*\nWind \\d+ " + Units.getPostfix("mph") + " .*"));

		// Metric: the screen's temperatures follow
		String fahrenheit = text(find(screen, "temperatureLayer"));
		String forecastFahrenheit = text(find(screen, "forecastPanel"));
		AppUnits.setUnitSystemId("metric");
		runClockUntil(5000, "still °F", () -> text(find(screen, "temperatureIndicator")).endsWith("°C"));
		runClockUntil(5000, "the time bar keeps its temperatures", () -> !text(find(screen, "temperatureLayer")).equals(fahrenheit));
		runClockUntil(5000, "the forecast panel keeps its temperatures", () -> !text(find(screen, "forecastPanel")).equals(forecastFahrenheit));
		inspector.apply();
		assertTrue(String.join("\n", inspector.getRows()), String.join("\n", inspector.getRows()).matches("(?s).*\nWind \\d+ " + Units.getPostfix("kph") + " .*"));

		// a swipe on the time bar moves the shown time on, and LIVE comes
		Container live = find(screen, "yo-live-button");
		assertFalse(live.isVisible());
		Container bar = find(screen, "timeBar");
		PointD barAt = ClipRectUtils.localToGlobal(bar, new PointD(0, bar.getHeight() / 2));
		drag(fragment, barAt.x + 20, barAt.y, barAt.x + 200, barAt.y);
		runClockUntil(5000, "LIVE stays hidden", () -> !moment.isLive() && live.isWorldVisible());
		assertTrue(moment.getGmt() > System.currentTimeMillis() + 3600000L);
		tap(fragment, live);
		runClockUntil(5000, "LIVE stays", () -> moment.isLive() && !live.isVisible());

		// on to tomorrow, the time bar shows tomorrow's temperatures
		long today = moment.getLocalDayStart();
		String todays = text(find(screen, "temperatureLayer"));
		while (moment.getLocalDayStart() == today) {
			drag(fragment, barAt.x + 10, barAt.y, barAt.x + bar.getWidth() - 10, barAt.y);
		}
		runClockUntil(5000, "the time bar keeps today's temperatures", () -> !text(find(screen, "temperatureLayer")).equals(todays));

		// the free edition: a moment 4 days ahead shows no forecast weather, live shows it again
		assertTrue(HostApp.getInstance().getModel().getLicenseManager().isFree());
		while (moment.getLocalDayStart() < today + 4 * DAY) {
			drag(fragment, barAt.x + 10, barAt.y, barAt.x + bar.getWidth() - 10, barAt.y);
		}
		runClockUntil(5000, "a limited moment shows its temperature", () -> text(find(screen, "temperatureIndicator")).equals("?"));
		// and the forecast panel's days from the 3rd on show none
		DisplayObjectContainer days = find(screen, "forecastPanel");
		assertTrue(text(days), text(days.getChildAt(1)).matches("(?s).*\\d"));
		assertTrue(text(days), text(days.getChildAt(3)).endsWith("?") && text(days.getChildAt(4)).endsWith("?"));
		tap(fragment, live);
		runClockUntil(5000, "live shows no temperature", () -> text(find(screen, "temperatureIndicator")).endsWith("°C"));

		// the more button opens the menu, the location title the organizer
		tap(fragment, find(screen, "more-button"));
		runClockUntil(5000, "no menu", () -> MainMenuTest.popup(fragment) != null && MainMenuTest.popup(fragment).isShowing());
		MainMenuTest.popup(fragment).dismiss();
		tap(fragment, find(screen, "location-button"));
		LocationOrganizer organizer = ReflectionHelpers.getField(fragment, "locationOrganizer");
		runClockUntil(5000, "no organizer", organizer::isOpen);
	}

	/**
	 * The node of that name under the container, depth first.
	 */
	static <T extends DisplayObject> T find(DisplayObjectContainer c, String name) {
		for (DisplayObject child : c.children) {
			if (name.equals(child.name)) return (T) child;
			if (child instanceof DisplayObjectContainer) {
				T found = find((DisplayObjectContainer) child, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The texts shown under the node, in order, one a line.
	 */
	static String text(DisplayObject ob) {
		assertNotNull(ob);
		if (ob instanceof TextField) return ob.isVisible() ? ((TextField) ob).getText() : "";
		StringBuilder sb = new StringBuilder();
		if (ob instanceof DisplayObjectContainer) {
			for (DisplayObject child : ((DisplayObjectContainer) ob).children) {
				String t = text(child);
				if (!t.isEmpty()) sb.append(sb.length() == 0 ? "" : "\n").append(t);
			}
		}
		return sb.toString();
	}

	/**
	 * Where a point of the object lies once it has stood still for 50 polls.
	 */
	static PointD settled(String what, DisplayObject ob, PointD local) {
		PointD[] last = {null};
		int[] still = {0};
		runClockUntil(15000, what, () -> {
			PointD now = ClipRectUtils.localToGlobal(ob, local);
			still[0] = last[0] != null && last[0].x == now.x && last[0].y == now.y ? still[0] + 1 : 0;
			last[0] = now;
			return still[0] >= 50;
		});
		return last[0];
	}

	static void tap(MainFragment fragment, Container ob) throws InterruptedException {
		PointD at = ClipRectUtils.localToGlobal(ob, new PointD(ob.getWidth() / 2, ob.getHeight() / 2));
		drag(fragment, at.x, at.y, at.x, at.y);
	}

	/**
	 * A finger down, moved in steps and up, through the GL view as the user's.
	 */
	static void drag(MainFragment fragment, float x0, float y0, float x1, float y1) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		int steps = x0 == x1 && y0 == y1 ? 1 : 8;
		for (int i = 0; i <= steps; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0);
			fragment.getAppController().getView().surfaceView.onTouchEvent(e);
			e.recycle();
			MainMenuTest.idle(3);
		}
	}
}
