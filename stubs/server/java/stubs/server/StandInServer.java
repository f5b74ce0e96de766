/*
 * Stand-in for the app's remote servers, which can't be had: the weather and location server (with
 * its photo landscape files), the landscape showcase API, the radar tile API and the appdata
 * server. A plain JDK HTTP server on 127.0.0.1; every answer is computed from the request and the
 * data it ships (stubs/server/data). Any path prefix is accepted, so the app reaches it through
 * its server-URL settings. Tests: StandInServer.start(0) (returns the port), stop(); alone: main(port).
 *
 * Weather and location server (the forms YoServer describes; dispatched on query parameters):
 *   ?request=location_info&id=<id|gn:id|auto>&...    -> {"l":{id, name, path, city, digest, e_city_digest, feature_code, lat, lon,
 *        timezone, icao, station, providers, landscape, landscapes, seasons, yrno_path, ...}}   (auto: the data's default place)
 *   ?request=location_info&lat=<lat>&lon=<lon>       -> {"l":{...}} of the nearest place
 *   ?request=search|full_search&q=<text>&limit=<n>   -> [{geoname_id, id, name, value}]
 *   ?request=station_list&lat=&lon=                   -> {"station":[{id, name, type, lat, lon, distance}]}
 *   ?request=current|forecast&id=<id>[&provider=][&station=|icao=] -> {"weather":{...}, "nowcasting":{...}, "httpHeaders":{"maxAge":N}}
 *   ?request=landscape&id=<shortId>&file=<landscape.ywlj|photo.jpg|mask.png|depth_map.jpg|parallax_map.jpg|thumb.jpg>
 *   errors: {"error":{"$t":"..."}} (location), {"result":"failure"} (weather), HTTP 404 (files)
 * Showcase: .../showcase[?version_only=true | groupId=N | from=A&to=B (B exclusive)]
 * Radar: POST .../authorize/token?user=&password=, GET .../api/v1/capabilities, GET .../api/v1/image/tile/z/x/y/time/id
 *   (Authorization: Bearer <token>; 401 when missing or expired)
 * Appdata: .../landscape/<path>/<season>_<version>.zip, .../flag/<size>/<cc>.png
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
	private static final Pattern TILE = Pattern.compile(".*/api/v1/image/tile/(\\d+)/(\\d+)/(\\d+)/([^/]+)/(\\d+)/?");
	private static final Pattern ZIP = Pattern.compile(".*/landscape/(.+)/([a-z]+)_(\\d+)\\.zip");
	private static final Pattern FLAG = Pattern.compile(".*/flag/(\\d+)/([A-Za-z]{2})\\.png");

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static HttpServer ourServer;
	private static ExecutorService ourExecutor;
	private static StandInServer ourInstance;

	private final Places myPlaces = Places.load();
	private final Radar myRadar = new Radar(myPlaces);
	private final JsonObject myShowcase;
	private final Content myContent;
	private final AtomicInteger myRequestCount = new AtomicInteger();
	private final AtomicInteger myFailNext = new AtomicInteger();

	private StandInServer() {
		try (InputStream in = Places.open("showcase.json")) {
			myShowcase = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("showcase.json not readable", e);
		}
		myContent = new Content(myPlaces, myShowcase);
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) and returns its port. */
	public static synchronized int start(int port) throws IOException {
		if (ourServer != null) return ourServer.getAddress().getPort();
		StandInServer instance = new StandInServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ourExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StandInServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(ourExecutor);
		server.createContext("/", instance::handle);
		server.start();
		ourServer = server;
		ourInstance = instance;
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (ourServer == null) return;
		ourServer.stop(0);
		ourExecutor.shutdownNow();
		ourServer = null;
		ourInstance = null;
	}

	/** "http://127.0.0.1:<port>/" of the running server. */
	public static synchronized String baseUrl() {
		return "http://" + ourServer.getAddress().getHostString() + ":" + ourServer.getAddress().getPort() + "/";
	}

	/** Requests answered since start. */
	public static int requestCount() {
		return ourInstance.myRequestCount.get();
	}

	/** The next count requests fail with HTTP 500 and {"result":"failure"}. */
	public static void failNext(int count) {
		ourInstance.myFailNext.set(count);
	}

	public static void expireRadarTokens() {
		ourInstance.myRadar.expireTokens();
	}

	public static void setRadarTokenLifetimeSec(int seconds) {
		ourInstance.myRadar.tokenLifetimeSec = seconds;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			myRequestCount.incrementAndGet();
			if (myFailNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				send(ex, 500, failure("Server failure"));
				return;
			}
			route(ex);
		} catch (RuntimeException e) {
			send(ex, 500, failure(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		long now = System.currentTimeMillis();
		Matcher m;
		if (path.endsWith("/authorize/token")) {
			JsonObject token = myRadar.authorize(q.get("user"), q.get("password"));
			send(ex, token == null ? 401 : 200, token == null ? error("Wrong user or password") : token);
		} else if (path.endsWith("/api/v1/capabilities")) {
			if (!myRadar.isAuthorized(ex.getRequestHeaders().getFirst("Authorization"))) send(ex, 401, error("Unauthorized"));
			else send(ex, 200, myRadar.capabilities(now));
		} else if ((m = TILE.matcher(path)).matches()) {
			if (!myRadar.isAuthorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, error("Unauthorized"));
				return;
			}
			byte[] png = myRadar.tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					decode(m.group(4)), Integer.parseInt(m.group(5)));
			if (png == null) send(ex, 400, error("Bad tile request"));
			else send(ex, 200, "image/png", png);
		} else if (path.endsWith("/showcase")) {
			JsonObject showcase = showcase(q, now);
			send(ex, showcase == null ? 404 : 200, showcase == null ? error("No such group") : showcase);
		} else if ((m = ZIP.matcher(path)).matches()) {
			send(ex, 200, "application/zip", Content.seasonZip(m.group(1), m.group(2) + "_" + m.group(3)));
		} else if ((m = FLAG.matcher(path)).matches()) {
			send(ex, 200, "image/png", Content.flag(Integer.parseInt(m.group(1)), m.group(2).toLowerCase()));
		} else if ("landscape".equals(q.get("request"))) {
			Object[] file = myContent.landscapeFile(q.get("id"), q.get("file"));
			if (file == null) send(ex, 404, error("No such landscape file"));
			else send(ex, 200, (String) file[0], (byte[]) file[1]);
		} else {
			send(ex, 200, world(q, now, "http://" + ex.getRequestHeaders().getFirst("Host") + path));
		}
	}

	/** The weather and location server: dispatched on the request's query parameters. */
	JsonElement world(Map<String, String> q, long now, String scriptUrl) {
		String request = q.getOrDefault("request", "");
		String text = first(q, "q", "query", "text", "term");
		if (request.endsWith("search") || text != null) return search(text, q);
		Places.Place place = q.containsKey("id") || q.containsKey("location_id") ? myPlaces.get(first(q, "id", "location_id")) : null;
		Double lat = number(q.get("lat")), lon = number(q.get("lon"));
		if (place == null && !q.containsKey("id") && !q.containsKey("location_id") && lat != null && lon != null) {
			place = myPlaces.nearest(lat, lon);
		}
		switch (request) {
			case "station_list":
				if (lat == null || lon == null) return error("lat and lon required");
				return stationList(lat, lon);
			case "current":
			case "forecast":
				if (place == null) return failure("Unknown location, id=" + first(q, "id", "location_id"));
				return weather(place, request, q, now, scriptUrl);
			default:
				if (place == null) return error("Location not found, id=" + first(q, "id", "location_id") + ", lat=" + lat + ", lon=" + lon);
				JsonObject o = new JsonObject();
				o.add("l", locationNode(place, now));
				return o;
		}
	}

	private JsonArray search(String text, Map<String, String> q) {
		Double limit = number(first(q, "limit", "max", "n", "count"));
		JsonArray a = new JsonArray();
		for (Places.Place p : myPlaces.search(text, limit == null ? 10 : limit.intValue())) {
			JsonObject o = new JsonObject();
			o.addProperty("geoname_id", p.id);
			o.addProperty("id", p.id);
			o.addProperty("name", p.name);
			o.addProperty("value", myPlaces.label(p));
			a.add(o);
		}
		return a;
	}

	private JsonObject stationList(double lat, double lon) {
		JsonArray a = new JsonArray();
		for (Places.Station s : myPlaces.stationsNear(lat, lon, 100)) {
			JsonObject node = stationNode(s, lat, lon);
			// the list gives a personal station's own id, the app puts "pws:" before it
			node.addProperty("id", s.id);
			a.add(node);
		}
		JsonObject o = new JsonObject();
		o.add("station", a);
		return o;
	}

	/** A station of a location or a weather answer; a personal station's id is "pws:<id>". */
	private static JsonObject stationNode(Places.Station s, double lat, double lon) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.isPws() ? "pws:" + s.id : s.id);
		o.addProperty("name", s.name);
		o.addProperty("type", s.type);
		o.addProperty("lat", s.lat);
		o.addProperty("lon", s.lon);
		o.addProperty("distance", Math.round(Places.distanceKm(lat, lon, s.lat, s.lon) * 10) / 10.0);
		return o;
	}

	/**
	 * The "l" node: id, name, country, region, path (country id / city id / id), lat, lon,
	 * elevation, timezone (UTC offset in hours now) and timezone_id, feature_code, a district's city
	 * and e_city_digest, icao and station (the nearest metar station), provider ids, landscapes
	 * [shortId, name, version], the suggested landscape where the data has one, yrno_path and a digest
	 * of all of it.
	 */
	JsonObject locationNode(Places.Place p, long now) {
		JsonObject l = new JsonObject();
		l.addProperty("id", p.id);
		l.addProperty("name", p.name);
		l.addProperty("country", p.country);
		l.addProperty("country_name", myPlaces.countryName(p));
		l.addProperty("region", p.region);
		Places.Place city = p.cityId == null ? null : myPlaces.byId.get(p.cityId);
		l.addProperty("path", myPlaces.countryId(p) + "/" + (city != null ? city.id + "/" : "") + p.id);
		l.addProperty("lat", p.lat);
		l.addProperty("lon", p.lon);
		l.addProperty("elevation", Math.round(p.elevation));
		l.addProperty("timezone", p.offsetHours(now));
		l.addProperty("timezone_id", p.timezone);
		l.addProperty("feature_code", p.feature);
		if (city != null) {
			l.addProperty("city", city.id);
			l.addProperty("e_city_digest", locationNode(city, now).get("digest").getAsString());
		}
		Places.Station station = myPlaces.defaultStation(p);
		if (station != null) {
			l.addProperty("icao", station.id);
			l.add("station", stationNode(station, p.lat, p.lon));
		}
		JsonObject providers = new JsonObject();
		providers.addProperty("current", myPlaces.providers.get("current").getAsString());
		providers.addProperty("forecast", myPlaces.providers.get("forecast").getAsString());
		l.add("providers", providers);
		l.add("landscapes", p.landscapes.deepCopy());
		if (p.landscape != null) l.addProperty("landscape", p.landscape);
		JsonObject seasons = new JsonObject();
		for (int month = 1; month <= 12; month++) seasons.addProperty(Integer.toString(month), Weather.season(p, month));
		l.add("seasons", seasons);
		l.addProperty("yrno_path", (myPlaces.countryName(p) + "/" + p.region + "/" + p.name).replace(' ', '_'));
		l.addProperty("digest", Integer.toHexString(l.toString().hashCode()));
		return l;
	}

	/**
	 * current: the moment now at the place, or at the station asked (icao= or station=), with
	 * a 2-hour nowcasting of 15-minute intervals; forecast: hourly intervals for 48 hours, then
	 * 6-hourly up to 10 days. maxAge runs to the next update (30 min for current, 3 h for forecast).
	 */
	private JsonObject weather(Places.Place p, String request, Map<String, String> q, long now, String scriptUrl) {
		boolean current = "current".equals(request);
		Places.Station station = null;
		String stationId = first(q, "icao", "station", "stationId", "station_id");
		if (current) {
			station = stationId != null ? myPlaces.station(stationId) : myPlaces.defaultStation(p);
			if (station == null && stationId != null) return failure("Unknown station, id=" + stationId);
		}
		String provider = first(q, "provider", "providerId", "provider_id");
		if (provider == null) provider = stationId != null ? myPlaces.providers.get("station").getAsString() : myPlaces.providers.get(request).getAsString();

		long step = current ? (station != null && station.isPws() ? 10 : 30) * Weather.MIN : 3 * Weather.HOUR;
		long updateTime = Weather.floor(now, step);
		JsonObject w;
		if (current) {
			Weather.Moment m = station != null && stationId != null
					? Weather.at(station.place, station.id, updateTime) : Weather.at(p, null, updateTime);
			w = Weather.momentJson(m, true);
			if (station != null) w.add("station", stationNode(station, p.lat, p.lon));
		} else {
			w = new JsonObject();
			long start = Weather.floor(now, Weather.HOUR);
			w.add("intervals", Weather.intervals(p, start, start + 240 * Weather.HOUR, Weather.HOUR, 6 * Weather.HOUR, false));
		}
		JsonObject providerNode = new JsonObject();
		providerNode.addProperty("id", provider);
		w.add("provider", providerNode);
		JsonObject time = new JsonObject();
		time.addProperty("value", Weather.iso(updateTime));
		w.add("updateTime", time);
		String url = scriptUrl + "?location_id=" + p.id;
		JsonObject link = new JsonObject();
		link.addProperty("url", url);
		link.addProperty("text", "Stand-in weather");
		w.add("link", link);
		w.addProperty("url", url);

		JsonObject o = new JsonObject();
		o.add("weather", w);
		if (current) {
			long start = Weather.floor(now, 15 * Weather.MIN);
			JsonObject nowcasting = new JsonObject();
			nowcasting.add("intervals", Weather.intervals(p, start, start + 2 * Weather.HOUR, 15 * Weather.MIN, 0, true));
			o.add("nowcasting", nowcasting);
		}
		JsonObject headers = new JsonObject();
		headers.addProperty("maxAge", Math.max(60, (updateTime + step - now) / 1000 + 300));
		o.add("httpHeaders", headers);
		return o;
	}

	/** Groups as the data holds them; downloads grow by (id % 7 + 1) a day since the data's base date. */
	private JsonObject showcase(Map<String, String> q, long now) {
		JsonArray all = myShowcase.getAsJsonArray("groups");
		long days = Math.max(0, (now - LocalDate.parse(myShowcase.get("base").getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()) / (24 * Weather.HOUR));
		JsonObject o = new JsonObject();
		o.add("version", myShowcase.get("version"));
		o.addProperty("groupCount", all.size());
		if ("true".equals(q.get("version_only"))) return o;
		Double groupId = number(q.get("groupId")), from = number(q.get("from")), to = number(q.get("to"));
		JsonArray groups = new JsonArray();
		for (int i = 0; i < all.size(); i++) {
			JsonObject g = all.get(i).getAsJsonObject().deepCopy();
			if (groupId != null && g.get("id").getAsInt() != groupId.intValue()) continue;
			if (from != null && i < from || to != null && i >= to) continue;
			for (JsonElement l : g.getAsJsonArray("landscapes")) {
				JsonObject lo = l.getAsJsonObject();
				lo.addProperty("id", lo.get("id").getAsLong());
				lo.addProperty("downloads", lo.get("downloads").getAsLong() + days * (lo.get("id").getAsLong() % 7 + 1));
			}
			groups.add(g);
		}
		if (groupId != null && groups.size() == 0) return null;
		o.add("groups", groups);
		return o;
	}

	static JsonObject error(String text) {
		JsonObject e = new JsonObject();
		e.addProperty("$t", text);
		JsonObject o = new JsonObject();
		o.add("error", e);
		return o;
	}

	static JsonObject failure(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("result", "failure");
		o.addProperty("message", message);
		return o;
	}

	private static String first(Map<String, String> q, String... keys) {
		for (String k : keys) {
			String v = q.get(k);
			if (v != null && !v.isEmpty()) return v;
		}
		return null;
	}

	private static Double number(String s) {
		if (s == null) return null;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "a=1&&b&c=x%20y" gives a=1, b="", c="x y"; the first value of a repeated key wins. */
	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String part : raw.split("[&?]")) {
			if (part.isEmpty()) continue;
			int i = part.indexOf('=');
			String k = decode(i < 0 ? part : part.substring(0, i));
			map.putIfAbsent(k, i < 0 ? "" : decode(part.substring(i + 1)));
		}
		return map;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
