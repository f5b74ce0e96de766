/*
 * Holds a moment's wind as three numbers that are cleared, copied and read from JSON together;
 * reflectJson clears all three before each reads its own node. Speed and Direction extend YoNumber
 * with a word form. readValueString catches "calm" or "variable" before numeric parsing, and
 * formatValue writes the word back, so the flags survive a JSON round trip. Direction also
 * interpolates along the shorter arc.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed and gusts in m/s and the direction in degrees. JSON {"speed":{"value"},
 * "gustsSpeed":{"value"}, "direction":{"value"}}; a speed "calm" and a direction "variable" set
 * the flags.
 */
public class Wind {
	public Speed speed = new Speed();
	public YoNumber gustsSpeed = new YoNumber();
	public Direction direction = new Direction();

	public void clear() {
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
	}

	public boolean isProvided() {
		// Gusts alone do not make the wind provided.
		return speed.isProvided() || direction.isProvided();
	}

	public void setContent(Wind w) {
		speed.setNumber(w.speed);
		// setNumber copies only the number, so each flag is copied on its own line.
		speed.calm = w.speed.calm;
		gustsSpeed.setNumber(w.gustsSpeed);
		direction.setNumber(w.direction);
		direction.variable = w.direction.variable;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		speed.reflectJson(json.optJSONObject("speed"));
		gustsSpeed.reflectJson(json.optJSONObject("gustsSpeed"));
		direction.reflectJson(json.optJSONObject("direction"));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("speed", speed.toJson());
			json.putOpt("gustsSpeed", gustsSpeed.toJson());
			json.putOpt("direction", direction.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return "speed=" + (speed.calm ? "calm" : speed) + ", gusts=" + gustsSpeed + ", direction=" + (direction.variable ? "variable" : direction);
	}

	public static class Speed extends YoNumber {
		public boolean calm;

		@Override
		public void clear() {
			super.clear();
			calm = false;
		}

		@Override
		protected void readValueString(String s) {
			if ("calm".equals(s)) {
				calm = true;
				// Calm stores 0, so the speed counts as provided and blends as zero.
				value = 0;
				return;
			}
			super.readValueString(s);
		}

		@Override
		protected String formatValue() {
			return calm ? "calm" : super.formatValue();
		}
	}

	public static class Direction extends YoNumber {
		public boolean variable;

		@Override
		public void clear() {
			super.clear();
			variable = false;
		}

		@Override
		public boolean isProvided() {
			// A variable direction keeps value NaN yet counts as provided, so toJson still writes
			// "variable".
			return variable || super.isProvided();
		}

		@Override
		protected void readValueString(String s) {
			if ("variable".equals(s)) {
				variable = true;
				return;
			}
			super.readValueString(s);
		}

		@Override
		protected String formatValue() {
			return variable ? "variable" : super.formatValue();
		}

		/**
		 * Turns the short way round the circle, 350 to 10 passes 0.
		 */
		@Override
		public void interpolate(YoNumber other, float p) {
			// The Float.isNaN check covers a variable other, which is provided but has no number.
			if (!other.isProvided() || !super.isProvided() || Float.isNaN(other.value)) {
				super.interpolate(other, p);
				return;
			}
			float d = other.value - value;
			if (d > 180) d -= 360;
			if (d < -180) d += 360;
			// Example: from 350 towards 10 at p 0.5, d = -340 + 360 = 20, so (350 + 10 + 360) %
			// 360 = 0. Adding 360 before the modulo keeps the result non-negative.
			value = (value + d * p + 360) % 360;
		}
	}
}
