package yo.lib.model.server;

import android.net.Uri;

/**
 * The weather and location server. Its URL is a setting (setServerUrl, for example from the debug
 * options or a stand-in server on 127.0.0.1); there is no built-in address.
 *
 * URL forms; every request is a GET of the server URL with query parameters, the answer is JSON:
 * <pre>
 * location info  ?request=location_info&id=ID | &lat=LAT&lon=LON [&background] [&no_cache=X] [&citem=C] &output=json&format=2
 *                ID is a geonames id ("gn:5128581" or "5128581") or "auto" (the caller's IP location).
 *                -> {"l":{"id","name","path","city","digest","e_city_digest","feature_code","lat","lon","timezone","icao",
 *                    "landscape","landscapes":[{"shortId","name","version"}],"providers":{"current","forecast"},
 *                    "station":{"id","name","type"},"seasons":{"1".."12"}}}  (see ServerLocationInfo)
 * search         ?request=search|full_search&q=TEXT&lang=LANG&limit=N&output=json
 *                -> [{"geoname_id","name","value"}]
 * station list   ?request=station_list&lat=LAT&lon=LON&output=json&format=2
 *                -> {"station":[{"id","name","type"}]}  (type "pws" = personal station, id "pws:...")
 * weather        ?request=current|forecast&id=ID [&provider=P] [&station=S] [&icao=I] [&no_cache=X]
 *                [&background] [&citem=C] &output=json&format=2
 *                -> {"weather":{"provider":{"id"},"station":{..},"temperature":{"value"},"feelsLike":{"value"},
 *                    "sky":{"clouds":{"value"},"precipitation":{"mode","intensity","probability","amount":{"value"}},
 *                    "thunderstorm":{"value"}},"wind":{"speed":{"value"},"gustsSpeed":{"value"},"direction":{"value"}},
 *                    "humidity":{"value"},"pressure":{"value"},"visibility":{"value"},"updateTime":{"value"},
 *                    "link":{"url"},
 *                    forecast: "intervals":{"finish","interval":[{"start", ...the same weather nodes..., "finish" on the last}]}},
 *                    "nowcasting":{"intervals":{...}} (current only, optional), "httpHeaders":{"maxAge":SECONDS}}
 *                Values (numbers or strings) are in the units c, m/s, mbar, m, mm; times "yyyy-MM-ddTHH:mm:ssZ" (GMT).
 *                A weather node that holds weather (the "weather" node of current weather, each forecast
 *                interval) carries "value": true, which MomentWeather reads as its "have" flag.
 * landscape file ?request=landscape&id=SHORT_ID&file=NAME   (photo.jpg, mask.png, landscape.ywlj, thumb.jpg ...)
 * errors         {"result":"failure"} or {"error":{"$t":"message"}}
 * </pre>
 */
public class YoServer {
	private static YoServer ourInstance;

	public static synchronized YoServer geti() {
		if (ourInstance == null) {
			ourInstance = new YoServer();
		}
		return ourInstance;
	}

	/**
	 * The protocol version the app speaks; below 2 the location info asks for "&detail=full".
	 */
	public int version = 2;
	/**
	 * The URL search requests go to, the server URL unless set apart.
	 */
	public String locationServerUrl;
	private String myServerUrl;

	public void setServerUrl(String url) {
		myServerUrl = normalizeUrl(url);
		locationServerUrl = myServerUrl;
	}

	/**
	 * Throws when no server URL was set.
	 */
	public String getServerUrl() {
		if (myServerUrl == null) throw new IllegalStateException("server url is not set");
		return myServerUrl;
	}

	public String getServerName() {
		return myServerUrl == null ? null : Uri.parse(myServerUrl).getHost();
	}

	/**
	 * The start of a location info URL; the caller appends "&" parameters.
	 */
	public StringBuilder formatBaseUrlForWorldRequest() {
		return new StringBuilder(getServerUrl()).append("?request=location_info");
	}

	/**
	 * A URL without path gets "/", so "?request=..." can be appended directly.
	 */
	private static String normalizeUrl(String url) {
		if (url == null) return null;
		int scheme = url.indexOf("://");
		if (scheme != -1 && url.indexOf('/', scheme + 3) == -1) {
			return url + "/";
		}
		return url;
	}
}
