/*
 * Stand-in for the weather server's providers: current weather, forecast and nowcasting computed
 * from a place's climate (stubs/server/data/places.json), the date and the hour. The same place and
 * time always give the same weather; stations of one place share its sky and differ a little in
 * temperature.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

final class Weather {
	static final long MIN = 60_000L, HOUR = 60 * MIN;
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	/** Weather at one moment: degrees C, m/s, degrees, %, hPa, metres, mm/h. */
	static final class Moment {
		double temperature, feelsLike, clouds, rate, probability, windSpeed, gusts, windDirection, humidity, pressure, visibility;
		int uv;
		String cloudsValue, mode, intensity;
		boolean thunder;
	}

	static String iso(long ms) {
		return ISO.format(Instant.ofEpochMilli(ms));
	}

	static long floor(long ms, long step) {
		return Math.floorDiv(ms, step) * step;
	}

	/** Weather at a place, or at one of its stations (stationKey not null). */
	static Moment at(Places.Place p, String stationKey, long t) {
		double offset = stationKey == null ? 0 : (hash(stationKey, 7, 0) - 0.5) * 1.6;
		return compute(p, p.cityId != null ? p.cityId : p.id, p.lat, p.lon, offset, t);
	}

	/**
	 * skyKey names the noise the sky follows: places with one key share their clouds and
	 * precipitation.
	 */
	static Moment compute(Places.Place climate, String skyKey, double lat, double lon, double tempOffset, long t) {
		Moment m = new Moment();
		double hours = t / (double) HOUR;
		double dayOfYear = (hours / 24) % 365.25;
		double season = -Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25) * (lat < 0 ? -1 : 1);
		double localHour = ((hours + lon / 15) % 24 + 24) % 24;
		double wet = climate.wet;

		m.clouds = clamp(0.15 + wet * 0.7 + (noise(skyKey, 1, hours, 6) - 0.5) * 1.1, 0, 1);
		double diurnal = climate.day * (1 - 0.5 * m.clouds) * Math.cos(2 * Math.PI * (localHour - 15) / 24);
		m.temperature = round1(climate.mean + climate.amp * season + diurnal + (noise(skyKey, 2, hours, 36) - 0.5) * 6 + tempOffset);

		double rainNoise = noise(skyKey, 3, hours, 3);
		boolean precip = m.clouds > 0.7 && rainNoise < wet + 0.15;
		m.probability = Math.round(clamp((m.clouds - 0.45) / 0.55 * (wet + 0.2) * 1.6, 0, 1) * 20) / 20.0;
		if (precip) {
			m.rate = round1(Math.max(0.1, (m.clouds - 0.7) / 0.3 * (0.3 + 4 * (1 - rainNoise)) * (0.5 + wet)));
			m.probability = Math.max(m.probability, 0.6);
			m.thunder = m.temperature > 16 && m.rate > 2;
			m.mode = m.temperature <= 1 ? "snow" : m.thunder && rainNoise < 0.05 ? "hail" : "rain";
			m.intensity = m.rate < 0.5 ? "light" : m.rate < 3 ? "regular" : "heavy";
		} else {
			m.mode = "no";
		}
		double c = precip ? Math.max(m.clouds, 0.6) : m.clouds;
		m.cloudsValue = c < 0.12 ? "clear" : c < 0.35 ? "fair" : c < 0.6 ? "partlyCloudy" : c < 0.85 ? "mostlyCloudy" : "overcast";

		m.windSpeed = round1(Math.max(0, 7 * noise(skyKey, 4, hours, 12) - 0.8 + 3 * wet));
		m.gusts = round1(m.windSpeed * (1.4 + 0.3 * noise(skyKey, 5, hours, 3)));
		m.windDirection = Math.round(360 * noise(skyKey, 6, hours, 24)) % 360;
		m.humidity = Math.round(clamp(45 + 45 * m.clouds + (precip ? 8 : 0) - diurnal * 2, 15, 100));
		m.pressure = Math.round(1030 - 30 * m.clouds + (noise(skyKey, 8, hours, 24) - 0.5) * 8);
		m.visibility = precip ? ("snow".equals(m.mode) ? 1500 : 6000) : m.humidity >= 97 ? 800 : Math.round(10000 + (1 - m.clouds) * 20000);

		double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (dayOfYear - 81) / 365.25));
		double la = Math.toRadians(lat), ha = Math.toRadians(15 * (localHour - 12));
		double sinElev = Math.sin(la) * Math.sin(decl) + Math.cos(la) * Math.cos(decl) * Math.cos(ha);
		m.uv = (int) Math.round(Math.max(0, sinElev) * 11 * (1 - 0.75 * m.clouds));

		m.feelsLike = feelsLike(m.temperature, m.windSpeed, m.humidity);
		return m;
	}

	static double feelsLike(double t, double windMs, double humidity) {
		double kmh = windMs * 3.6;
		if (t <= 10 && kmh > 4.8) {
			double v = Math.pow(kmh, 0.16);
			return round1(13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v);
		}
		if (t >= 27) {
			// vapour pressure form of the apparent temperature
			double e = humidity / 100 * 6.105 * Math.exp(17.27 * t / (237.7 + t));
			return round1(t + 0.33 * e - 0.7 * windMs - 4);
		}
		return t;
	}

	/** The weather node of a moment, as the app's MomentWeather reads it. */
	static JsonObject momentJson(Moment m, boolean current) {
		JsonObject o = new JsonObject();
		o.addProperty("value", true); // the app's flag that the node holds weather
		o.add("temperature", value(m.temperature));
		if (current) o.add("feelsLike", value(m.feelsLike));
		JsonObject sky = new JsonObject();
		JsonObject clouds = new JsonObject();
		clouds.addProperty("value", m.cloudsValue);
		sky.add("clouds", clouds);
		sky.add("precipitation", precipitationJson(m));
		if (m.thunder) {
			JsonObject thunder = new JsonObject();
			thunder.addProperty("value", true);
			sky.add("thunderstorm", thunder);
		}
		JsonObject description = new JsonObject();
		description.addProperty("value", describe(m));
		sky.add("description", description);
		o.add("sky", sky);
		JsonObject wind = new JsonObject();
		if (m.windSpeed < 0.5) {
			wind.add("speed", value("calm"));
			wind.add("direction", value("variable"));
		} else {
			wind.add("speed", value(m.windSpeed));
			wind.add("gustsSpeed", value(m.gusts));
			wind.add("direction", value(m.windDirection));
		}
		o.add("wind", wind);
		o.add("humidity", value(m.humidity));
		o.add("pressure", value(m.pressure));
		if (current) {
			o.add("visibility", value(m.visibility));
			o.add("ultraVioletIndex", value(m.uv));
		}
		return o;
	}

	static JsonObject precipitationJson(Moment m) {
		JsonObject p = new JsonObject();
		p.addProperty("mode", m.mode);
		p.addProperty("probability", m.probability);
		if (!"no".equals(m.mode)) {
			p.addProperty("intensity", m.intensity);
			p.add("amount", value(m.rate));
		}
		return p;
	}

	static String describe(Moment m) {
		if (m.thunder) return "Thunderstorm";
		if (!"no".equals(m.mode)) {
			String i = "regular".equals(m.intensity) ? "" : Character.toUpperCase(m.intensity.charAt(0)) + m.intensity.substring(1) + " ";
			return (i + m.mode).substring(0, 1).toUpperCase() + (i + m.mode).substring(1);
		}
		switch (m.cloudsValue) {
			case "clear": return "Clear";
			case "fair": return "Fair";
			case "partlyCloudy": return "Partly cloudy";
			case "mostlyCloudy": return "Mostly cloudy";
			default: return "Overcast";
		}
	}

	/**
	 * Intervals from start on, step long each, up to finish; the last node carries "finish" as
	 * well. Each interval holds the weather of its middle.
	 */
	static JsonObject intervals(Places.Place p, long start, long finish, long step, long stepAfter48h, boolean precipitationOnly) {
		JsonArray list = new JsonArray();
		long t = start;
		while (t < finish) {
			long s = t - start >= 48 * HOUR ? stepAfter48h : step;
			long end = Math.min(t + s, finish);
			Moment m = at(p, null, (t + end) / 2);
			JsonObject node;
			if (precipitationOnly) {
				node = new JsonObject();
				JsonObject sky = new JsonObject();
				sky.add("precipitation", precipitationJson(m));
				node.add("sky", sky);
				node.addProperty("value", true);
			} else {
				node = momentJson(m, false);
			}
			JsonObject ordered = new JsonObject();
			ordered.addProperty("start", iso(t));
			for (String k : node.keySet()) ordered.add(k, node.get(k));
			if (end == finish) ordered.addProperty("finish", iso(finish));
			list.add(ordered);
			t = end;
		}
		JsonObject o = new JsonObject();
		o.addProperty("finish", iso(finish));
		o.add("interval", list);
		return o;
	}

	/**
	 * The season of a month (1..12) from the monthly mean temperature: winter below 0 C, naked (bare
	 * trees) below 7 C, spring or autumn below 14 C as the year warms or cools, summer above.
	 */
	static String season(Places.Place p, int month) {
		double a = 2 * Math.PI * ((month - 0.5) * 30.44 - 15) / 365.25;
		double hemisphere = p.lat < 0 ? -1 : 1;
		double t = p.mean - p.amp * Math.cos(a) * hemisphere;
		if (t < 0) return "winter";
		if (t < 7) return "naked";
		if (t < 14) return Math.sin(a) * hemisphere > 0 ? "spring" : "autumn";
		return "summer";
	}

	static JsonObject value(String v) {
		JsonObject o = new JsonObject();
		o.addProperty("value", v);
		return o;
	}

	static JsonObject value(double v) {
		JsonObject o = new JsonObject();
		if (v == Math.rint(v) && Math.abs(v) < 1e9) o.addProperty("value", (long) v);
		else o.addProperty("value", v);
		return o;
	}

	static double round1(double v) {
		return Math.round(v * 10) / 10.0;
	}

	static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	/** Smooth value noise in [0, 1): knots every period hours, eased between them. */
	static double noise(String key, int channel, double hours, double period) {
		double x = hours / period;
		long k = (long) Math.floor(x);
		double f = x - k;
		f = f * f * (3 - 2 * f);
		return hash(key, channel, k) * (1 - f) + hash(key, channel, k + 1) * f;
	}

	static double hash(String key, int channel, long k) {
		long z = key.hashCode() * 0x9E3779B97F4A7C15L + channel * 0xBF58476D1CE4E5B9L + k * 0x94D049BB133111EBL;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		z = z ^ (z >>> 31);
		return (z >>> 11) / (double) (1L << 53);
	}
}
