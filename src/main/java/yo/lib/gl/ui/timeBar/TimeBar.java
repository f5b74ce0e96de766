package yo.lib.gl.ui.timeBar;

import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.ColorRect;
import rs.lib.gl.ui.Control;
import rs.lib.locale.Platform;
import rs.lib.time.Moment;
import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * Timeline of the shown day: hour marks, temperatures and a cursor at the shown moment.
 * For today the bar starts now and reaches midnight, or further into tomorrow when the rest of
 * today is shorter than the hours that fill the bar. For another day it spans the whole day.
 * Times are local times of the location, in ms. A swipe moves the shown moment along the day and
 * on through the forecast, at the bar's scale when the finger went down; back to now it is live.
 */
public class TimeBar extends Control {
	private static final long HOUR_MS = 3600000L;
	private static final long DAY_MS = 24 * HOUR_MS;

	public float sideMargin = 0;
	public boolean supportsRtl = true;

	private final MomentModel myMomentModel;
	private final TimeLayer myTimeLayer;
	private final TemperatureLayer myTemperatureLayer;
	private final LiveMark myLiveMark;
	private final TimeBarCursor myCursor;
	private float myMinimalHoursToFillScreen = 8;

	private float myDragX = Float.NaN;
	private long myDragTime;
	private float myDragMsPerPixel;

	private EventListener<Event> onMomentChange = event -> invalidate();
	private EventListener<Event> onDayChange = event -> {
		getTimeLayer().invalidateAll();
		getTemperatureLayer().invalidateAll();
	};
	private EventListener<Event> onTouch = event -> onTouch((TouchEvent) event);

	public TimeBar(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "timeBar";
		myTimeLayer = new TimeLayer(this);
		myTimeLayer.setStripe(new ColorRect());
		addChild(myTimeLayer);
		myTemperatureLayer = new TemperatureLayer(this);
		addChild(myTemperatureLayer);
		myLiveMark = new LiveMark(this);
		addChild(myLiveMark);
		myCursor = new TimeBarCursor(this);
		addChild(myCursor);
		getMoment().onChange.add(onMomentChange);
		myMomentModel.day.onChange.add(onDayChange);
		setInteractive(true);
		onMotion.add(onTouch);
	}

	@Override
	protected void doDispose() {
		onMotion.remove(onTouch);
		getMoment().onChange.remove(onMomentChange);
		myMomentModel.day.onChange.remove(onDayChange);
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		float width = getWidth();
		float height = getHeight();
		myTimeLayer.setSize(width, height / 2);
		myTemperatureLayer.setY(height / 2);
		myTemperatureLayer.setSize(width, height / 2);
		Moment moment = getMoment();
		myCursor.setLive(moment.isLive());
		myCursor.setX(rtl(getXForTime(moment.getLocalTime())));
		myCursor.setY(height / 2);
		boolean today = moment.isToday();
		myLiveMark.setVisible(today);
		if (today) {
			myLiveMark.setX(rtl(getXForTime(getNow())));
		}
	}

	private void onTouch(TouchEvent e) {
		if (e.isDown()) {
			float usableWidth = getWidth() - 2 * sideMargin;
			if (usableWidth <= 0) return;
			myDragX = e.x;
			myDragTime = getMoment().getLocalTime();
			myDragMsPerPixel = (getEndTime() - getStartTime()) / usableWidth;
		} else if (Float.isNaN(myDragX)) {
			return;
		} else {
			float dx = e.x - myDragX;
			if (supportsRtl && Platform.isRtl) dx = -dx;
			setShownTime(myDragTime + Math.round(dx * (double) myDragMsPerPixel));
			if (e.isUp()) myDragX = Float.NaN;
		}
		e.consumed = true;
	}

	private void setShownTime(long time) {
		Moment moment = getMoment();
		TimeRange range = getLocation().weather.forecast.getGmtRange();
		if (range != null) {
			time = Math.min(time, range.end + Math.round(moment.getTimeZone() * HOUR_MS));
		}
		if (time <= getNow()) {
			moment.reset();
		} else {
			moment.setLocalTime(time);
		}
		// the moment's day and weather follow it
		myMomentModel.apply();
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public Moment getMoment() {
		return myMomentModel.moment;
	}

	public Location getLocation() {
		return myMomentModel.location;
	}

	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}

	public void setMinimalHoursToFillScreen(float value) {
		if (myMinimalHoursToFillScreen == value) return;
		myMinimalHoursToFillScreen = value;
		invalidate();
	}

	public float getMinimalHoursToFillScreen() {
		return myMinimalHoursToFillScreen;
	}

	private long getNow() {
		return TimeUtils.getLocalNow(getMoment().getTimeZone());
	}

	public long getStartTime() {
		Moment moment = getMoment();
		if (moment.isToday()) return getNow();
		return moment.getLocalDayStart();
	}

	public long getEndTime() {
		Moment moment = getMoment();
		long dayEnd = moment.getLocalDayStart() + DAY_MS;
		if (moment.isToday()) {
			return Math.max(dayEnd, getNow() + (long) (myMinimalHoursToFillScreen * HOUR_MS));
		}
		return dayEnd;
	}

	/**
	 * True when the bar shows today and reaches into tomorrow.
	 */
	public boolean isTomorrowVisible() {
		Moment moment = getMoment();
		if (!moment.isToday()) return false;
		return getNow() + (long) (myMinimalHoursToFillScreen * HOUR_MS) > moment.getLocalDayStart() + DAY_MS;
	}

	/**
	 * x of a local time on the bar, left to right; rtl() mirrors it for right-to-left languages.
	 */
	public float getXForTime(long time) {
		long start = getStartTime();
		long end = getEndTime();
		float usableWidth = getWidth() - 2 * sideMargin;
		return sideMargin + (time - start) * usableWidth / (end - start);
	}

	public long getTimeForX(float x) {
		long start = getStartTime();
		long end = getEndTime();
		float usableWidth = getWidth() - 2 * sideMargin;
		if (usableWidth <= 0) return start;
		return start + Math.round((x - sideMargin) * (double) (end - start) / usableWidth);
	}

	public float rtl(float x) {
		if (supportsRtl && Platform.isRtl) return getWidth() - x;
		return x;
	}

	public boolean isFocusPartOfMe() {
		return myCursor.isFocused();
	}

	void afterCursorFocused(boolean focused) {
		myTimeLayer.invalidate();
	}
}
