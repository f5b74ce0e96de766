/*
 * Turns a WeatherRequest into a weather server GET URL and downloads its JSON through the
 * inherited download task. The URL is built in the static createUrl because it must be ready for
 * the super constructor call, before any field is set.
 */
package yo.lib.model.weather;

import android.net.Uri;

import java.util.Map;

import rs.lib.json.JsonDownloadTask;
import rs.lib.util.StringUtils;

import yo.lib.model.server.YoServer;

/**
 * Downloads the server's weather for a WeatherRequest; the URL form is described in YoServer.
 */
public class WeatherDownloadTask extends JsonDownloadTask {
	private final WeatherRequest myRequest;

	public WeatherDownloadTask(WeatherRequest request) {
		super(createUrl(request));
		myRequest = request;
		manual = request.manual;
		setName("WeatherDownloadTask, request=" + request.getRequestId());
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	/**
	 * Throws IllegalStateException via getServerUrl when no server URL is set. Example: request
	 * "current" for "gn:5128581" with no options gives
	 * "<server>?request=current&id=gn%3A5128581&output=json&format=2".
	 */
	private static String createUrl(WeatherRequest request) {
		StringBuilder sb = new StringBuilder(YoServer.geti().getServerUrl());
		sb.append("?request=").append(Uri.encode(request.getRequestId()));
		sb.append("&id=").append(Uri.encode(request.getLocationId()));
		String providerId = request.resolveServerProviderId();
		if (providerId != null) {
			sb.append("&provider=").append(Uri.encode(providerId));
		}
		if (request.getStationId() != null) {
			sb.append("&station=").append(Uri.encode(request.getStationId()));
		}
		if (request.params != null) {
			for (Map.Entry<String, String> entry : request.params.entrySet()) {
				sb.append("&").append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
			}
		}
		if (request.ignoreServerCache) {
			// A fresh unique value on each request, so the server never answers from its cache.
			sb.append("&no_cache=").append(StringUtils.createUniqueString());
		}
		if (request.background) {
			sb.append("&background");
		}
		if (request.clientItem != null) {
			sb.append("&citem=").append(Uri.encode(request.clientItem));
		}
		sb.append("&output=json&format=2");
		return sb.toString();
	}
}
