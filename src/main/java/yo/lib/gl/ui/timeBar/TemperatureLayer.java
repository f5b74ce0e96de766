/*
 * Places temperature labels along the host time bar for the shown day and, in live mode, for the
 * visible part of tomorrow. doLayout picks the time span, layoutDay builds a left-to-right list of
 * label positions, and layoutItems writes them into TextField children named txt_N. Those children
 * are reused across layouts. The forecast minimum and maximum are placed first as anchors, then
 * evenly spaced fillers go in the gaps between them. Location, unit system and locale changes
 * invalidate the layer while it is on stage.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.LocationEvent;
import rs.lib.gl.ui.Control;
import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextField;
import rs.lib.locale.Platform;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitSystemManager;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

/**
 * Shows temperature scale on the timebar
 */
public class TemperatureLayer extends Control {
	public FontStyle fontStyle;
	
	/**
	 * Relayout only when the whole location, its weather or its info changed; other deltas leave
	 * the labels as they are.
	 */
	private EventListener<Event> onLocationChange = (event) -> {
		LocationDelta delta = (LocationDelta) ((LocationEvent)event).delta;
		if (delta.all||delta.weather!= null||delta.info){
			invalidateAll();
		}
	};

	/**
	 * Unit system and locale changes invalidate through callLater on the thread controller rather
	 * than directly inside the listener.
	 */
	private EventListener<Event> onUnitSystemChange = (event) -> {
		getThreadController().callLater(() -> {
			invalidateAll();
			return null;
		});
	};

	private EventListener<Event> onLocaleChange = (event)  -> {
		getThreadController().callLater(() -> {
			invalidateAll();
			return null;
		});
	};

	private int myColor = 0xffffff;
	/**
	 * Next txt_N index for the current layout; doLayout resets it to zero so existing fields are
	 * reused instead of new ones being added on each pass.
	 */
	private int myTxtCount = 0;
	/**
	 * Set to -1 under RTL so label centering in layoutItems shifts the other way.
	 */
	private int myDirectionSign = 1;
	/**
	 * Scratch number reused for every interpolated temperature in layoutDay.
	 */
	private YoNumber myTempYoNumber = new YoNumber();

	private TimeBar myHost;
	
	public TemperatureLayer(TimeBar host){
		myHost = host;
		name = "temperatureLayer";
	}

	@Override
	protected void doStageAdded(){
		super.doStageAdded();
		// Times the subscriptions below for the debug log only.
		long ms = System.currentTimeMillis();
		myHost.getLocation().onChange.add(onLocationChange);
		UnitSystemManager.getInstance().changed.add(onUnitSystemChange);
		Platform.localeChange.add(onLocaleChange);

		if (Logger.debugEnabled) Logger.logDebug("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - ms));
	}
	
	@Override
	protected void doStageRemoved(){
		// Removes exactly the three listeners added in doStageAdded.
		myHost.getLocation().onChange.remove(onLocationChange);
		UnitSystemManager.getInstance().changed.remove(onUnitSystemChange);
		Platform.localeChange.remove(onLocaleChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doLayout(){
		myDirectionSign = Platform.isRtl ? -1 : 1;
		// Hides every label before rebuilding, so labels this layout does not reach stay hidden.
		hideAllTextFields();
		myTxtCount = 0;
		float vectorScale = stage.getUiManager().vectorScale;

		Moment moment = myHost.getMoment();
		
		boolean live = moment.isLive();
		long dayStartTime = moment.getLocalDayStart();
		long startTime;
		if (live) {
			// In live mode labels start one hour after the current local time, so the past part of
			// today gets none.
			startTime = TimeUtils.getLocalNow(moment.getTimeZone()) + 3600000;
		}
		else {
			startTime = dayStartTime;
		}
		
		// Day end is one second before the next local midnight, keeping the span inside the same
		// day.
		long endTime = dayStartTime + 86400000 - 1000;
		layoutDay(startTime, endTime);

		// Tomorrow labels start at the x just past today's end, moved left by sideMargin and right
		// by 4 vector-scaled pixels, and run to the right edge less sideMargin; if that leaves no
		// time span, nothing is added.
		if (myHost.isTomorrowVisible() && live) {
			float tmrRightX = myHost.getXForTime(endTime + 1000);
			tmrRightX = tmrRightX - myHost.sideMargin + 4*vectorScale;
			long tmrStartTime = myHost.getTimeForX(tmrRightX);
			float rightX = getWidth() - myHost.sideMargin;
			long tmrEndTime = myHost.getTimeForX(rightX);
			
			if (tmrStartTime < tmrEndTime) {
				layoutDay(tmrStartTime, tmrEndTime);
			}
		}
	}
	
	/**
	 * Casts every child to TextField, so this layer must hold only TextField children.
	 */
	private void hideAllTextFields(){
		int n = children.size();
		for(int i = 0; i < n; i++){
			TextField txt = (TextField)getChildAt(i);
			txt.setVisible(false);
		}
	}
	
	private void layoutDay(long startTime, long endTime) {
		float vectorScale = stage.getUiManager().vectorScale;
		boolean containerHasBackPixels = myHost.supportsRtl && Platform.isRtl;
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		TimeUtils.getLocalNow(timeZone);
		long dayStartTime = moment.getLocalDayStart();
		// Minimum horizontal spacing between label centers; it is wider on devices that are not
		// phones.
		float txtMinXInterval = 57.5f*vectorScale;
		if(!DeviceMetrics.isPhone){
			txtMinXInterval = 90*vectorScale;
		}
		float start = myHost.sideMargin;
		long timeZoneOffset = (long)(timeZone*3600000);
		// Local times are shifted back to GMT for the forecast query; for example, time zone 2.0
		// gives an offset of 7200000 ms.
		TemperaturePointRange range = findForecastTemperatureRange(startTime - timeZoneOffset, endTime - timeZoneOffset);
		ArrayList<TemperatureItem> itemQueue = new ArrayList<TemperatureItem>();
		if(range != null){
 			long minTime = range.min.time;
			long maxTime = range.max.time;
 			TemperatureItem item0 = new TemperatureItem(range.min.value, myHost.getXForTime(minTime));
			TemperatureItem item1 = null;
			
			float maxX = start;
			// The maximum becomes a second anchor only when it differs from the minimum and lies
			// more than txtMinXInterval away. The two anchors are then ordered by time so the
			// queue runs left to right.
			if(range.max.value != range.min.value){
				maxX = myHost.getXForTime(maxTime);
				if(Math.abs(maxX - item0.x) > txtMinXInterval){
					item1 = new TemperatureItem(range.max.value, maxX);
					if(maxTime < minTime){
						TemperatureItem tmp = item0;
						item0 = item1;
						item1 = tmp;
					}
				}
			}
			
			itemQueue.add(item0);
			if(item1 != null){
				itemQueue.add(item1);
			}
		}

		float prevX = 0;
		float nextX = myHost.getXForTime(startTime);
		
		YoNumber num = myTempYoNumber;
		
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		
		int lastItemIndex = 0;
		int queueSize = itemQueue.size();
		float t = 25;
		// Each pass fills the gap between the previous anchor's right edge (nextX) and the next
		// anchor's left edge (its x minus half the spacing); the last pass fills up to endTime.
		// Fillers are inserted before the anchor at lastItemIndex, and the increment after the
		// inner loop steps over the anchor itself.
		for(int i = 0; i <= queueSize; i++){
			float rightX;
			if(nextX > prevX) prevX = nextX;
			float leftX = prevX;
			if(i == queueSize) {
				rightX = myHost.getXForTime(endTime);
			} else{
				TemperatureItem item = itemQueue.get(lastItemIndex);
				float midX = item.x;
				rightX = midX - txtMinXInterval/2;
				nextX = midX + txtMinXInterval/2;
			}
			// When the gap is empty, only the anchor index advances.
			if(rightX < leftX){
				lastItemIndex++;
				continue;
			}
			float dif = rightX - leftX;
			// Fits as many labels as whole spacings allow, each centered in one of nt equal slots;
			// for example, dif 200 with spacing 57.5 gives nt 3 at offsets of about 33, 100 and
			// 167.
			int nt = (int)Math.floor(dif / txtMinXInterval);
			for(int j = 0; j < nt; j++){
				float x0 = leftX + (j + 0.5f)/nt*dif;
				long time = myHost.getTimeForX(x0);
				if(time > endTime) {
					time = endTime;
				}
				long iTime = time - timeZoneOffset;
				
				int forecastIndex = forecast.findForecastPointIndexForGmt(iTime);
				// Times outside the forecast get no label.
				if (forecastIndex == -1) continue;
				WeatherInterval interval = (WeatherInterval) forecast.getForecastIntervals().get(forecastIndex);
				if(interval != null){
					num.setNumber(interval.getWeather().temperature);
					if(interval.getNext() != null){
						// Interpolates linearly toward the next interval's temperature by the
						// elapsed fraction; for example, 13:00 inside a 12:00 to 15:00 interval
						// gives d = 1/3.
						float d = iTime - interval.getStart();
						float ld = interval.getEnd() - interval.getStart();
						d = d / ld;
						num.interpolate(interval.getNext().getWeather().temperature, d);
						t = num.getValue();
					}
					else{
						// An interval with no successor uses its own temperature unchanged.
						t = interval.getWeather().temperature.getValue();
					}
				}
				TemperatureItem item = new TemperatureItem(t, x0);
				itemQueue.add(lastItemIndex, item);
				lastItemIndex++;
			}
			lastItemIndex++;
		}
		layoutItems(itemQueue);
	}
	
	private void layoutItems(ArrayList<TemperatureItem> items){
		boolean lineHasBackPixels = myHost.supportsRtl && Platform.isRtl;;
		int n = items.size();
		for(int i = 0; i < n; i++){
			TemperatureItem item = items.get(i);
			String key = "txt_" + myTxtCount;
			myTxtCount++;
			TextField txt = requestTxt(key);
			float value = item.temperature;
			// A NaN temperature keeps its field hidden.
			if(Float.isNaN(value)){
				if(txt != null){
					txt.setVisible(false);
				}
				continue;
			}
			// Formatting follows the current unit system, and the degree sign is appended unless
			// that system omits it.
			String text = UnitSystemManager.getInstance().format("temperature", value, false);
			if (!UnitSystemManager.getInstance().getUnitSystem().omitsDegreeSign()) {
				text += "\u00B0";
			}
			txt.setText(text);
			txt.setVisible(true);
			txt.setColor(myColor);
			float x = item.x;
            // Centers the label on the item x, then maps the result through the host's rtl
            // function.
            txt.setX(myHost.rtl(x - myDirectionSign*txt.getTextWidth()/2));
		}
	}
	
	private TextField requestTxt(String name){
		TextField txt = (TextField)getChildByName(name);
		if(txt == null){
			txt = new TextField(fontStyle);
			txt.name = name;
			addChild(txt);
		}
		return txt;
	}
	
	/**
	 * Takes a GMT range, returns the range converted to local time.
	 */
	private TemperaturePointRange findForecastTemperatureRange(long startTime, long endTime){
        MomentModel momentModel = myHost.getMomentModel();
        float timeZone = myHost.getMoment().getTimeZone();
		TemperaturePointRange result = null;
		// An empty or inverted span returns null, so layoutDay places no anchors; the day model is
		// applied before it is queried.
		if(startTime < endTime){
			momentModel.day.apply();
			result = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(startTime, endTime);
			if (result != null) result.toLocalTime(timeZone);
		}
		return result;
	}
	
	@Override
	public void setColor(int value){
		// A repeated color returns early; otherwise every existing label is recolored, and later
		// labels pick up myColor in layoutItems.
		if(myColor == value) return;
		myColor = value;
		
		int n = children.size();
		for(int i = 0; i < n; i++){
			TextField txt = (TextField)getChildAt(i);
			txt.setColor(myColor);
		}
	}

	private TextField requestTomorrowTxt() {
		TextField tmrText = (TextField)getChildByName("txt_tomorrow");
		if(tmrText == null){
			tmrText = new TextField(myHost.getTimeLayer().fontStyle);
			tmrText.name = "txt_tomorrow";
			addChild(tmrText);
		}
		tmrText.setAlpha(0.9f);
		tmrText.setVisible(true);
		return tmrText;
	}
}
