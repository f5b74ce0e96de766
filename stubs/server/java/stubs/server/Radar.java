/*
 * Stand-in for the radar tile API: POST authorize/token, GET api/v1/capabilities and
 * GET api/v1/image/tile/{z}/{x}/{y}/{time}/{id}. A tile is one colour: the precipitation the
 * stand-in weather gives at the tile's centre at that time (clear tiles are transparent).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Radar {
	/** Image ids served; past radar frames for 1-4, a 15-minute precipitation forecast for 5. */
	static final String[] IMAGES = {null, "eu-radar", "na-radar", "australia-radar", "japan-radar", "precip-forecast-15min"};
	static final long STEP = 15 * Weather.MIN;

	private final Places myPlaces;
	private final Map<String, Long> myTokens = new ConcurrentHashMap<>();
	volatile int tokenLifetimeSec = 3600;

	Radar(Places places) {
		myPlaces = places;
	}

	/** Any non-empty user and password get a token; null means refused. */
	JsonObject authorize(String user, String password) {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) return null;
		String token = UUID.randomUUID().toString().replace("-", "");
		myTokens.put(token, System.currentTimeMillis() + tokenLifetimeSec * 1000L);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token);
		o.addProperty("accessToken", token);
		o.addProperty("token_type", "bearer");
		o.addProperty("expires_in", tokenLifetimeSec);
		o.addProperty("expiresIn", tokenLifetimeSec);
		return o;
	}

	boolean isAuthorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
		Long expiry = myTokens.get(header.substring(7).trim());
		return expiry != null && expiry > System.currentTimeMillis();
	}

	void expireTokens() {
		myTokens.clear();
	}

	/**
	 * Per image: series.times (ISO UTC, 15 minutes apart) with currentIndex at the latest frame not
	 * after now, the same times as timeline.labels, and zoomRange.
	 */
	JsonObject capabilities(long now) {
		long current = Weather.floor(now, STEP);
		JsonArray images = new JsonArray();
		for (int id = 1; id < IMAGES.length; id++) {
			boolean forecast = IMAGES[id].startsWith("precip");
			long first = current - 2 * Weather.HOUR;
			long last = forecast ? current + 6 * Weather.HOUR : current;
			JsonArray times = new JsonArray();
			for (long t = first; t <= last; t += STEP) times.add(Weather.iso(t));
			int currentIndex = (int) ((current - first) / STEP);
			JsonObject series = new JsonObject();
			series.add("times", times);
			series.addProperty("currentIndex", currentIndex);
			JsonObject timeline = new JsonObject();
			timeline.add("labels", times.deepCopy());
			timeline.addProperty("currentIndex", currentIndex);
			JsonObject zoom = new JsonObject();
			zoom.addProperty("minZoom", 1);
			zoom.addProperty("maxZoom", forecast ? 8 : 10);
			JsonObject image = new JsonObject();
			image.addProperty("id", id);
			image.addProperty("name", IMAGES[id]);
			image.addProperty("type", forecast ? "forecast" : "radar");
			image.add("series", series);
			image.add("timeline", timeline);
			image.add("zoomRange", zoom);
			images.add(image);
		}
		JsonObject o = new JsonObject();
		o.addProperty("updated", Weather.iso(current));
		o.add("images", images);
		return o;
	}

	/** The tile's PNG, or null when z/x/y, time or id are out of range. */
	byte[] tile(int z, int x, int y, String time, int id) {
		int n = 1 << Math.min(z, 30);
		if (z < 0 || z > 20 || x < 0 || y < 0 || x >= n || y >= n || id < 1 || id >= IMAGES.length) return null;
		long t;
		try {
			t = Instant.parse(time).toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
		double lon = (x + 0.5) / n * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 0.5) / n))));
		// the sky of a 2-degree cell, with the climate of the nearest place
		String cell = Math.round(lat / 2) + ":" + Math.round(lon / 2);
		Weather.Moment m = Weather.compute(myPlaces.nearest(lat, lon), cell, lat, lon, 0, t);
		int argb;
		if ("no".equals(m.mode)) argb = 0;
		else if ("snow".equals(m.mode)) argb = 0xA0C8E6FF;
		else if ("heavy".equals(m.intensity)) argb = 0xB4E03C28;
		else if ("regular".equals(m.intensity)) argb = 0xA0F0D232;
		else argb = 0x8C46C850;
		return Content.image("png", 256, 256, (px, py) -> argb);
	}
}
