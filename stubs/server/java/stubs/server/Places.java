/*
 * Stand-in for the location server's data (places, their countries, climate and weather stations):
 * read from stubs/server/data/places.json, shipped with the stand-in server.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Places {
	static final class Station {
		String id, name, type;
		double lat, lon;
		Place place;

		boolean isPws() {
			return "pws".equals(type);
		}
	}

	static final class Place {
		String id, name, country, region, timezone, feature, cityId;
		double lat, lon, elevation;
		double mean, amp, day, wet;
		final List<Station> stations = new ArrayList<>();
		JsonArray landscapes;
		/** The landscape the server suggests for the place, or null. */
		String landscape;

		/** Local UTC offset in hours at the given time, e.g. 5.5 for Asia/Kolkata. */
		float offsetHours(long timeMs) {
			return ZoneId.of(timezone).getRules().getOffset(Instant.ofEpochMilli(timeMs)).getTotalSeconds() / 3600f;
		}
	}

	final Map<String, Place> byId = new LinkedHashMap<>();
	final Map<String, Station> stationsById = new LinkedHashMap<>();
	final Map<String, String[]> countries = new LinkedHashMap<>();
	final String defaultId;
	final JsonObject providers;

	Places(JsonObject json) {
		defaultId = json.get("default").getAsString();
		providers = json.getAsJsonObject("providers");
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("countries").entrySet()) {
			JsonObject c = e.getValue().getAsJsonObject();
			countries.put(e.getKey(), new String[] {c.get("id").getAsString(), c.get("name").getAsString()});
		}
		for (JsonElement el : json.getAsJsonArray("places")) {
			JsonObject o = el.getAsJsonObject();
			Place p = new Place();
			p.id = o.get("id").getAsString();
			p.name = o.get("name").getAsString();
			p.country = o.get("country").getAsString();
			p.region = o.get("region").getAsString();
			p.timezone = o.get("timezone").getAsString();
			p.feature = o.get("feature").getAsString();
			p.lat = o.get("lat").getAsDouble();
			p.lon = o.get("lon").getAsDouble();
			p.elevation = o.get("elevation").getAsDouble();
			p.cityId = o.has("city") ? o.get("city").getAsString() : null;
			p.landscapes = o.has("landscapes") ? o.getAsJsonArray("landscapes") : new JsonArray();
			p.landscape = o.has("landscape") ? o.get("landscape").getAsString() : null;
			if (o.has("climate")) {
				JsonObject c = o.getAsJsonObject("climate");
				p.mean = c.get("mean").getAsDouble();
				p.amp = c.get("amp").getAsDouble();
				p.day = c.get("day").getAsDouble();
				p.wet = c.get("wet").getAsDouble();
			}
			for (JsonElement se : o.getAsJsonArray("stations")) {
				JsonObject so = se.getAsJsonObject();
				Station s = new Station();
				s.id = so.get("id").getAsString();
				s.name = so.get("name").getAsString();
				s.type = so.get("type").getAsString();
				s.lat = so.get("lat").getAsDouble();
				s.lon = so.get("lon").getAsDouble();
				s.place = p;
				p.stations.add(s);
				stationsById.put(s.id.toUpperCase(Locale.ROOT), s);
			}
			byId.put(p.id, p);
		}
		// a district takes its city's climate
		for (Place p : byId.values()) {
			Place city = p.cityId == null ? null : byId.get(p.cityId);
			if (city != null) {
				p.mean = city.mean;
				p.amp = city.amp;
				p.day = city.day;
				p.wet = city.wet;
			}
		}
	}

	static Places load() {
		try (InputStream in = open()) {
			return new Places(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (IOException e) {
			throw new IllegalStateException("places.json not readable", e);
		}
	}

	/** The data file from the class path (test resources), else from the working directory. */
	static InputStream open(String name) throws IOException {
		InputStream in = Places.class.getResourceAsStream("/stubs/server/data/" + name);
		if (in != null) return in;
		return Files.newInputStream(Path.of("stubs/server/data", name));
	}

	private static InputStream open() throws IOException {
		return open("places.json");
	}

	/** Accepts "123" as well as "gn:123"; "auto" gives the place the data marks as default. */
	Place get(String id) {
		if (id == null) return null;
		id = id.trim();
		if (id.startsWith("gn:")) id = id.substring(3);
		if ("auto".equals(id)) id = defaultId;
		return byId.get(id);
	}

	Place nearest(double lat, double lon) {
		Place best = null;
		double bestD = Double.MAX_VALUE;
		for (Place p : byId.values()) {
			double d = distanceKm(lat, lon, p.lat, p.lon);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}

	/** Stations within radiusKm, nearest first; metar stations and personal ones alike. */
	List<Station> stationsNear(double lat, double lon, double radiusKm) {
		List<Station> list = new ArrayList<>();
		for (Station s : stationsById.values()) {
			if (distanceKm(lat, lon, s.lat, s.lon) <= radiusKm) list.add(s);
		}
		list.sort(Comparator.comparingDouble(s -> distanceKm(lat, lon, s.lat, s.lon)));
		return list;
	}

	/** The nearest metar station of a place (a district looks around it), or null. */
	Station defaultStation(Place p) {
		for (Station s : stationsNear(p.lat, p.lon, 80)) {
			if (!s.isPws()) return s;
		}
		return null;
	}

	Station station(String id) {
		if (id == null) return null;
		if (id.startsWith("pws:")) id = id.substring(4);
		return stationsById.get(id.toUpperCase(Locale.ROOT));
	}

	/**
	 * Places whose name, or a word of it, starts with the text (case and accents ignored). Whole-name
	 * matches come before word matches, shorter names before longer ones.
	 */
	List<Place> search(String text, int limit) {
		String q = fold(text);
		List<Place> list = new ArrayList<>();
		if (q.isEmpty()) return list;
		for (Place p : byId.values()) {
			String n = fold(p.name);
			if (n.startsWith(q) || n.contains(" " + q)) list.add(p);
		}
		list.sort(Comparator.comparing((Place p) -> fold(p.name).startsWith(q) ? 0 : 1)
				.thenComparingInt(p -> p.name.length()).thenComparing(p -> p.name));
		return list.size() > limit ? new ArrayList<>(list.subList(0, Math.max(0, limit))) : list;
	}

	String countryName(Place p) {
		String[] c = countries.get(p.country);
		return c == null ? p.country : c[1];
	}

	String countryId(Place p) {
		String[] c = countries.get(p.country);
		return c == null ? "0" : c[0];
	}

	/** "London, England, United Kingdom"; a district names its city: "Brooklyn, New York City, ...". */
	String label(Place p) {
		StringBuilder sb = new StringBuilder(p.name);
		Place city = p.cityId == null ? null : byId.get(p.cityId);
		if (city != null) sb.append(", ").append(city.name);
		if (!p.region.equals(p.name) && (city == null || !p.region.equals(city.name))) sb.append(", ").append(p.region);
		return sb.append(", ").append(countryName(p)).toString();
	}

	static String fold(String s) {
		if (s == null) return "";
		String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return n.toLowerCase(Locale.ROOT).replace('-', ' ');
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
