/*
 * Answers search-suggestion queries for places by calling the location server and turning its JSON
 * array into a cursor of suggestion rows. query caches the server url and language on its first
 * call, takes the typed text from the last path segment and skips the network for short non-CJK
 * input. It then checks the internet lock and connectivity before a blocking HTTP GET with short
 * timeouts. Each array element becomes a row whose intent data is the whole JSON object, while an
 * empty result or a failed request or parse yields one error row, except when the authority
 * contains ".tv", where the cursor stays empty. Insert, delete, update and getType do nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.json.JsonUtils;
import rs.lib.locale.Platform;
import rs.lib.net.InternetAccessLock;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

/**
 * Provides suggestions for location from the search field
 */
public class LocationSuggestionProvider extends ContentProvider {
	/**
	 * Set together with myLanguage on the first query and never reloaded, so a later change of
	 * server url or locale is not seen by this provider instance.
	 */
	private String myServerUrl;
	private String myLanguage;

	@Override
	public boolean onCreate() {
		// Nothing is prepared here; the state query needs is loaded lazily on its first call.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		Logger.logDebug("LocationSuggestionProvider.query()");

		//============================ load server url
		if (myServerUrl == null) {
			myServerUrl = YoServer.geti().locationServerUrl;
			myLanguage = Platform.getLanguage(Platform.getLocale());
		}

		//============================ prepare matrixCursor to be filled

		// Set up Cursor columns for SUGGEST
		String[] cols = new String[] {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
				SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
		};
		// Set up row builder
		MatrixCursor cursor = new MatrixCursor(cols);

		//============================ extract user input
		//Last segment of the uri contains user input (or activity name)
		String userInput = uri.getLastPathSegment().toLowerCase(Locale.getDefault());

		//if activity is searched for SearchManager sends "search_suggest_query"
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(userInput)) {
			// Empty input then falls under the short-input rule below and gets an empty cursor.
			userInput = "";
		}


		//============================ check if device is Android TV
		boolean isTv = uri.getAuthority().indexOf(".tv") != -1;

		//============================ prepare url

		String urlString;
		String requestCharset;
		try {
			requestCharset = "utf-8";
			URLEncoder.encode(userInput, requestCharset);
		}
		catch (UnsupportedEncodingException e) {
			Logger.logException(e);
			// Returns null rather than an empty cursor when utf-8 is not supported.
			return null;
		}
		String serverUrl = myServerUrl;
		if (myServerUrl == null) {
			Logger.failWithStack("serverUrl is null");
			return null;
		}

		//==== do not bother server if input is short and non CJK
		boolean isCjk = StringUtils.containsCjk(userInput);
		// Example: "par" (3 chars) is sent to the server while "pa" returns the empty cursor;
		// input containing CJK characters is sent at any length.
		if (!isCjk && userInput.length() <= 2) {
			return cursor;
		}

		urlString = LocationServer.geti().composeLocationSearchUrl(serverUrl, userInput, myLanguage, 20, "full_search");


		//============================ send request

		Exception exception = null;
		boolean isNetworkConnected = false;
		InputStream responseIS = null;
		ByteArrayOutputStream baos = null;
		JSONArray jsArray = null;
		try {
			//fail early if internet access is locked
			if (InternetAccessLock.isLocked()) {
				// Each later stage runs only while exception is still null, so setting it here
				// skips the connectivity check and the request.
				exception = new AppException("internetAccessLocked", "No connection");
				((AppException)exception).setInternalMessage("InternetAccessLock");
			}

			//if no exception - check network connectivity
			if (exception == null) {
				isNetworkConnected = RsSystemContext.getInstance().isNetworkConnected();
				if (!isNetworkConnected) {
					exception = new AppException("noConnection", "No connection");
				}
			}

			//if no exception - proceed
			if (exception == null) {
				Logger.logDebug("LocationSuggestionProvider.query(): urlString=" + urlString);

                // The call blocks the calling thread; the timeouts bound a stalled request to
                // about 2 s to connect and 5 s per read or write.
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder().url(urlString).build();
                Response response = httpClient.newCall(request).execute();

				if (response == null) {
					Logger.logDebug("LocationSuggestionProvider.query(): response null!");
					exception = new Exception("response null!");
				}
				else {
					Logger.logDebug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
					if (!response.isSuccessful()) {
						// Any non-success status becomes an httpError, which gives the "Network
						// error" row.
						exception = new AppException("httpError", "Http error " + response.code());
					}
					else {
						//extract response to bytes
						responseIS = new BufferedInputStream(response.body().byteStream());
						baos = new ByteArrayOutputStream();
						// The whole body is read into memory before it is decoded as UTF-8 and
						// parsed.
						copy(responseIS, baos);
						byte[] data = baos.toByteArray();
						Logger.logDebug(String.format("LocationSuggestionProvider.query(): response bytes read %d", data.length));

						//parse
						String responseData = null;
						try {
							responseData = new String(data, "UTF-8");
							jsArray = new JSONArray(responseData);
						}
						catch (Exception e) {
							// A body that is not a JSON array is handled like a failed request.
							exception = e;
						}
					}
				}
			}
		}
		catch (IOException e) {
			// Only IOExceptions are caught here; other exceptions leave query.
			exception = e;
		}
		finally {
			if (responseIS != null) {
				try {
					responseIS.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
			}

			if (baos != null) {
				try {
					baos.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}




		//============================ process results

		if (exception == null) {
			// jsArray is non-null here: every path that skips a successful parse sets exception.
			if (jsArray.length() != 0) {
				//loop through array an fill cursor
				int n = jsArray.length();
				for (int i = 0; i < n; i++) {
					// get JSONObject from JSONArray
					JSONObject obj;
					try {
						obj = (JSONObject) jsArray.get(i);
						String id = obj.getString("geoname_id");
						String label = obj.getString("name");
						// With debug logging on, the geoname id is shown in quotes after the name.
						if (Logger.debugLogging) label += " \"" + id + "\"";
						String value = obj.getString("value");
						int index = value.indexOf(", ");
						String secondaryLabel = "";
						// Example: value "Paris, Ile-de-France, France" gives secondary label
						// "Ile-de-France, France"; a value without ", " gives "".
						if (index != -1) secondaryLabel = value.substring(index + 2);
						// Values follow the order of cols: id, name, secondary label, the full
						// object as JSON for the intent data, icon, card image and content type.
						cursor.addRow(new Object[] {
								id,
								label,
								secondaryLabel,
								JsonUtils.toJsonString(obj),
								R.drawable.ic_empty,
								R.drawable.ic_yowindow_card,
								"application/mime"

						});

					}
					catch (JSONException e) {
						Logger.logException(e);
						// One malformed element ends the loop; rows already added stay in the
						// cursor.
						break;
					}
				}
			}
			else {
				//Server did not found the place
				if (isTv) {
					//TV just shows what it find
				}
				else {
					// Placeholder row with id "0" and intent data "error" instead of a place's
					// JSON.
					cursor.addRow(new Object[] {
							"0",
							Platform.translateFormat("Nothing was found for \"{0}\"", userInput),
							"",
							"error",
							R.drawable.ic_action_about,
							R.drawable.ic_yowindow_card,
							"application/mime"
					});
				}
			}
		}
		else {
			//Server request failed
			if (isTv) {
				//TV just shows what it find
			}
			else {
				String title = Platform.translate("Network error");
				// isNetworkConnected is still false when the lock check failed first, so that case
				// also shows "Network not available".
				if (!isNetworkConnected) title = Platform.translate("Network not available");
				cursor.addRow(new Object[] {
						"0",
						title,
						"",
						"error",
						R.drawable.ic_action_about,
						R.drawable.ic_yowindow_card,
						"application/mime"
				});
			}
		}

		// Empty for TV when nothing was found or the request failed.
		return cursor;
	}

	private void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// Copies in 4 KB chunks until read returns -1 at end of stream.
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Write operations and getType are no-ops; the provider only serves queries.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
