package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StandInServerTest {
	private static String base;

	@BeforeClass
	public static void startServer() throws IOException {
		StandInServer.start(0);
		base = StandInServer.baseUrl() + "any/prefix.php";
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void searchMatchesNamePrefixesAndWordsUpToTheLimit() throws IOException {
		JsonArray a = get("?request=search&q=san&limit=30").getAsJsonArray();
		assertEquals(1, a.size());
		JsonObject sf = a.get(0).getAsJsonObject();
		assertEquals("5391959", sf.get("geoname_id").getAsString());
		assertEquals("San Francisco, California, United States", sf.get("value").getAsString());
		// a word inside the name matches too, whole-name matches first
		assertEquals("New York City", get("?q=YORK&limit=5").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(1, get("?q=s&limit=1").getAsJsonArray().size());
		assertEquals(0, get("?q=zzz").getAsJsonArray().size());
	}

	@Test
	public void locationInfoByCoordinatesAutoAndDistrict() throws IOException {
		assertEquals("2988507", location("&lat=48.87&lon=2.36").get("id").getAsString());
		assertEquals("2643743", location("&id=auto").get("id").getAsString());
		JsonObject brooklyn = location("&id=gn:5110302");
		assertEquals("5128581", brooklyn.get("city").getAsString());
		assertEquals(location("&id=5128581").get("digest"), brooklyn.get("e_city_digest"));
		assertEquals(-5f, brooklyn.get("timezone").getAsFloat(), 1f);
		// seasons follow the climate and the hemisphere
		assertEquals("winter", location("&id=2013159").getAsJsonObject("seasons").get("1").getAsString());
		assertEquals("summer", location("&id=2147714").getAsJsonObject("seasons").get("1").getAsString());
	}

	@Test
	public void photoLandscapeFilesOfKnownLandscapesOnly() throws IOException {
		JsonObject manifest = get("?request=landscape&id=3721&file=landscape.ywlj").getAsJsonObject();
		assertEquals(3, manifest.get("version").getAsInt());
		assertEquals("image/jpeg", open(base + "?request=landscape&id=3721&file=photo.jpg", null, "GET").getContentType());
		assertEquals(404, open(base + "?request=landscape&id=1&file=photo.jpg", null, "GET").getResponseCode());
	}

	@Test
	public void weatherIsComputedFromPlaceAndTime() throws IOException {
		JsonObject current = get("?request=current&id=1850147&citem=test&output=json").getAsJsonObject();
		JsonObject w = current.getAsJsonObject("weather");
		assertEquals("foreca", w.getAsJsonObject("provider").get("id").getAsString());
		assertEquals("RJTT", w.getAsJsonObject("station").get("id").getAsString());
		String clouds = w.getAsJsonObject("sky").getAsJsonObject("clouds").get("value").getAsString();
		assertTrue(clouds, Arrays.asList("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast").contains(clouds));
		assertTrue(current.getAsJsonObject("httpHeaders").get("maxAge").getAsInt() > 0);
		assertEquals(w.get("temperature"), get("?request=current&id=1850147").getAsJsonObject().getAsJsonObject("weather").get("temperature"));
		// a personal station is asked through its own provider
		JsonObject pws = get("?request=current&id=1850147&icao=pws:ITOKYO88").getAsJsonObject().getAsJsonObject("weather");
		assertEquals("metar", pws.getAsJsonObject("provider").get("id").getAsString());
		assertEquals("pws:ITOKYO88", pws.getAsJsonObject("station").get("id").getAsString());

		JsonObject intervals = get("?request=forecast&id=1850147").getAsJsonObject().getAsJsonObject("weather").getAsJsonObject("intervals");
		JsonArray list = intervals.getAsJsonArray("interval");
		assertEquals(48 + 32, list.size());
		assertEquals(intervals.get("finish"), list.get(list.size() - 1).getAsJsonObject().get("finish"));
		assertNotNull(list.get(0).getAsJsonObject().get("start"));
	}

	@Test
	public void unknownIdsGetTheServerErrorForms() throws IOException {
		assertTrue(get("?id=999&output=json").getAsJsonObject().getAsJsonObject("error").get("$t").getAsString().contains("999"));
		assertEquals("failure", get("?request=forecast&id=999").getAsJsonObject().get("result").getAsString());
		assertEquals("failure", get("?request=current&id=2643743&icao=XXXX").getAsJsonObject().get("result").getAsString());
	}

	@Test
	public void radarAsksForATokenAndRefusesItOnceExpired() throws IOException {
		String radar = StandInServer.baseUrl() + "radar/";
		assertEquals(401, open(radar + "api/v1/capabilities", null, "GET").getResponseCode());
		HttpURLConnection auth = open(radar + "authorize/token?user=u&password=p", null, "POST");
		String token = read(auth).getAsJsonObject().get("access_token").getAsString();
		JsonObject caps = read(open(radar + "api/v1/capabilities", token, "GET")).getAsJsonObject();
		JsonObject image = caps.getAsJsonArray("images").get(0).getAsJsonObject();
		String time = image.getAsJsonObject("series").getAsJsonArray("times").get(0).getAsString();
		HttpURLConnection tile = open(radar + "api/v1/image/tile/4/8/5/" + time + "/1", token, "GET");
		assertEquals("image/png", tile.getContentType());
		StandInServer.expireRadarTokens();
		assertEquals(401, open(radar + "api/v1/image/tile/4/8/5/" + time + "/1", token, "GET").getResponseCode());
	}

	private static JsonObject location(String query) throws IOException {
		return get("?request=location_info" + query + "&output=json&format=2").getAsJsonObject().getAsJsonObject("l");
	}

	private static JsonElement get(String query) throws IOException {
		return read(open(base + query, null, "GET"));
	}

	private static HttpURLConnection open(String url, String token, String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
		return c;
	}

	private static JsonElement read(HttpURLConnection c) throws IOException {
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
