/*
 * Keeps the fixed set of unit systems, tracks which one is current, and formats values for display
 * in it. Stored values are taken to be in the units of the "cwf" system. format converts them to
 * the current system's unit for the aspect, or to an explicitly given unit, then rounds them and
 * adds a sign and suffix. The manager relays the current system's changed signal as its own and
 * also fires it on a switch, moving its listener so that only the current system is heard.
 */
package rs.lib.units;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DecimalFormatter;
import rs.lib.util.Utils;

public class UnitSystemManager {
	private static UnitSystemManager instance;
	public rs.lib.event.Signal changed; 
	private PrecisionCalculator precision;
	private ArrayList<UnitSystem> units;
	private HashMap<String, UnitSystem> unitsById;
	private UnitSystem current;
	/**
	 * Default selection; the constructor looks this id up, so it must name a system built in
	 * initUnitSystems.
	 */
	private String currentId = "us";

	public UnitSystemManager() {
		initUnitSystems();
		precision = new PrecisionCalculator();
		current = unitsById.get(currentId);
		changed = new rs.lib.event.Signal<Object>();
		current.changed.add(unitListener);
	}
	
	public String format (String aspect, float value, boolean withPostfix) {
		return this.format(aspect, value, withPostfix, null);
	}
	
	public String format ( String aspect, float value, boolean withPostfix, String inputUnitId)
	{
		
		float signal;
		float r;
		int precission;
		String string = null;
		String string2 = "";
		// the pressure trend is expressed in pressure units
		String unitAspect = aspect;
		// Only the unit lookup uses "pressure"; the precision lookup below still uses the original
		// aspect.
		if (Utils.equal(aspect, "pressure_trend")) {
			unitAspect = "pressure";
		}
		UnitSystem cwf = this.unitsById.get("cwf");
		if (inputUnitId == null) {
			inputUnitId = this.current.getUnit(unitAspect);
		}
		String cwfUnitId = cwf.getUnit(unitAspect);
		// Converts from the storage unit in "cwf" to the display unit, for example temperature
		// from "c" to "f" for the "us" system.
		r = UnitConverter.getInstance().convert(cwfUnitId, inputUnitId, value);
		precission = this.precision.getPrecision(aspect, inputUnitId);
		// The sign comes from the rounded value. With precision 0, r = 0.4 rounds to 0 and reads
		// as negative here; the zero check below then replaces that with "0" and no sign. With
		// precision 1, r is first scaled by 10, so r = 0.04 gives round(0.4) = 0 and a negative
		// sign.
		signal = Math.round(r) > 0 ? +1 : -1;
		
		if (precission > 0) {
			if (Math.round(r * Math.pow(10, precission)) > 0) {
				signal = +1;
			} else {
				signal = -1;
			}
		}
		// The number is formatted without its sign, and only the temperature branch puts a sign
		// back, so other aspects come out as magnitudes.
		string = DecimalFormatter.format(Math.abs(r), precission);
		if (precission == 0 && Math.round(r) == 0) {
			string = "0";
			signal = 0;
		}
		if (aspect == "temperature") {
			if (signal > 0) {
				string = (this.current.isShowPlusSign() ? "+" : "") + string;
			} else if (signal < 0) {
				string = "-" + string;
			}
			if (withPostfix) {
				// Any unit other than "f" gets "°C" here; Units.getPostfix is not consulted for
				// temperature.
				string2 = Utils.equal(inputUnitId, "f") ? "°F" : "°C";
				string = string + string2;
			}
			return string;
		}
		if (withPostfix) {
			// Every unit except inches gets a space between the number and its postfix.
			if (inputUnitId != "in") {
				string2 = string2 + " ";
			}
			string2 = string2 + Units.getPostfix(inputUnitId);
			string = string + string2;
		}
		return string;
	}
	
	public UnitSystem switchUnitSystem(String id) {
		// Selecting the current id again returns at once, without firing changed.
		if (currentId == id)
			return current;
		
		UnitSystem u = unitsById.get(id);
		if (u == null) {
			Logger.logSevere("UnitSystem not found");
			return current;
		}
					
		// The listener moves before the swap, so later changes in the old system no longer reach
		// this manager's changed signal.
		current.changed.remove(unitListener);
		currentId = id;
		current = u;
		u.changed.add(unitListener);
		changed.dispatch(null);
		return current;
	}
	
	/**
	 * Kept in a field so the same listener object can be removed in switchUnitSystem.
	 */
	private EventListener unitListener = (EventListener<Event>) e -> onUnitChanged(e);
	
	private void onUnitChanged (Event e) {
		changed.dispatch(null);
	}
	
	public UnitSystem getUnitSystem() {
		return unitsById.get(currentId);
	}
	
	public UnitSystem findUnitSystem(String id) {
		return unitsById.get(id);
	}
	
	private void initUnitSystems() {
		units = new ArrayList<UnitSystem>();
		
		// The "cwf" system is the storage unit set that format converts from.
		HashMap<String, String> cwfUnits = new HashMap<String, String>();
		cwfUnits.put("temperature", "c");
		cwfUnits.put("wind_speed", "mps");
		cwfUnits.put("pressure", "mbar");
		cwfUnits.put("distance", "m");
		cwfUnits.put("rain_rate", "mm");
		
		UnitSystem cwf = new UnitSystem("cwf", "CWF", cwfUnits);
		units.add(cwf);
		
		HashMap<String, String> usUnits = new HashMap<String, String>();
		usUnits.put("temperature", "f");
		usUnits.put("wind_speed", "mph");
		usUnits.put("pressure", "in");
		usUnits.put("distance", "mile");
		usUnits.put("rain_rate", "in");
		UnitSystem us = new UnitSystem("us", "USA", usUnits);
		units.add(us);
		
		HashMap<String, String> metricUnits = new HashMap<String, String>();
		metricUnits.put("temperature", "c");
		metricUnits.put("wind_speed", "kph");
		metricUnits.put("pressure", "hpa");
		metricUnits.put("distance", "km");
		metricUnits.put("rain_rate", "mm");
		UnitSystem metric = new UnitSystem("metric", "Metric", metricUnits);
		units.add(metric);
		
		HashMap<String, String> ukUnits = new HashMap<String, String>();
		ukUnits.put("temperature", "c");
		ukUnits.put("wind_speed", "mph");
		ukUnits.put("pressure", "mbar");
		ukUnits.put("distance", "mile");
		ukUnits.put("rain_rate", "mm");
		UnitSystem uk = new UnitSystem("uk", "UK", ukUnits);
		units.add(uk);
		
		HashMap<String, String> finlandUnits = new HashMap<String, String>();
		finlandUnits.put("temperature", "c");
		finlandUnits.put("wind_speed", "mps");
		finlandUnits.put("pressure", "hpa");
		finlandUnits.put("distance", "km");
		finlandUnits.put("rain_rate", "mm");
		UnitSystem finland = new UnitSystem("finland", "Finland", finlandUnits);
		units.add(finland);
		
		HashMap<String, String> russiaUnits = new HashMap<String, String>();
		russiaUnits.put("temperature", "c");
		russiaUnits.put("wind_speed", "mps");
		russiaUnits.put("pressure", "mm");
		russiaUnits.put("distance", "km");
		russiaUnits.put("rain_rate", "mm");
		UnitSystem russia = new UnitSystem("russia", "Russia", russiaUnits);
		// Russia starts with pressure at the location's level; every other system keeps "sea".
		russia.setPressureLevel("location");
		units.add(russia);

		HashMap<String, String> customUnits = new HashMap<String, String>();
		customUnits.put("temperature", "c");
		customUnits.put("wind_speed", "mps");
		customUnits.put("pressure", "mbar");
		customUnits.put("distance", "m");
		customUnits.put("rain_rate", "mm");
		UnitSystem custom = new UnitSystem("custom", "Custom", customUnits);
		units.add(custom);
		
		unitsById = new HashMap<String, UnitSystem>();
		for(UnitSystem u : units) {
			unitsById.put(u.getId(), u);
		}
	}
	
	public String detectUnitSystemId() {
		// The first matching platform check wins, and anything unmatched falls back to "metric".
		if (rs.lib.locale.Platform.isUsa()) return "us";
		if (rs.lib.locale.Platform.isUk()) return "uk";
		if (rs.lib.locale.Platform.isRussia()) return "russia";
		if (rs.lib.locale.Platform.isFinland()) return "finland";		
		return "metric";
	}
	
	public static UnitSystemManager getInstance() {
		// Created on first call, with no locking.
		if (instance == null) {
			instance = new UnitSystemManager();
		}
		return instance;
	}
	
	
}
