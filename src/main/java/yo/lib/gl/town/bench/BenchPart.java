/*
 * A landscape part holding a row of seats at the given x positions. While play is on, each ticker
 * tick ages every occupied seat; after SIT_TIME_S seconds the exit handler is told, and the seat
 * is freed. reserveSeat takes the first vacant seat and restarts its timer.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.man.Man;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A bench in front of a house: people sit on it in fair weather, each a while, then leave
 * (exitHandler says where to).
 */
public class BenchPart extends LandscapePart {
	public static final float SIT_TIME_S = 40;

	public abstract static class ExitHandler {
		public abstract void onExit(BenchSeat seat);
	}

	public ExitHandler exitHandler;
	public float z;
	private final ArrayList<BenchSeat> mySeats = new ArrayList<>();

	/**
	 * The ticker delta is in milliseconds, while tick takes seconds.
	 */
	private EventListener<Event> onTick = event -> tick(getStageModel().ticker.deltaMs / 1000f);

	public BenchPart(String path, float z, float[] seatXs) {
		super(path);
		this.z = z;
		for (float x : seatXs) {
			mySeats.add(new BenchSeat(x));
		}
	}

	@Override
	protected void doAttach() {
		// The part is subscribed only between attach and detach, so seats do not age while it is
		// detached.
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(onTick);
	}

	public boolean haveVacantSeat() {
		for (BenchSeat seat : mySeats) {
			if (seat.man == null) return true;
		}
		return false;
	}

	/**
	 * Dry, not freezing weather.
	 */
	public boolean isGoodCondition() {
		if (getLandscape() == null) return false;
		MomentWeather w = getStageModel().getWeather();
		// Missing weather counts as good, and so does a missing temperature; otherwise the
		// temperature must be above 5.
		if (w == null || w.sky == null) return true;
		if (w.sky.precipitation.have()) return false;
		float t = w.temperature == null ? Float.NaN : w.temperature.getValue();
		return Float.isNaN(t) || t > 5;
	}

	public BenchSeat reserveSeat(Man man) {
		for (BenchSeat seat : mySeats) {
			if (seat.man == null) {
				seat.man = man;
				seat.sitTimeS = 0;
				return seat;
			}
		}
		// Returns null when every seat is taken.
		return null;
	}

	void tick(float dt) {
		if (!isPlay()) return;
		for (BenchSeat seat : mySeats) {
			if (seat.man == null) continue;
			seat.sitTimeS += dt;
			if (seat.sitTimeS >= SIT_TIME_S) {
				BenchSeat leaving = seat;
				// The handler runs while seat.man still names the leaving man; the field is
				// cleared right after.
				if (exitHandler != null) exitHandler.onExit(leaving);
				leaving.man = null;
			}
		}
	}
}
