/*
 * Wraps ForecaApi with bearer-token handling for capability and tile downloads. Each public call
 * first gets a token through obtainToken, which authenticates only when none is held. A 401 reply
 * makes reauthenticate zero the token's lifetime so that authenticate asks for a new one; the
 * failing call still returns null, and the next call uses the new token. The token methods are
 * synchronized on the instance, so concurrent tile threads share one token and one login. Network
 * IOExceptions are printed and turn into null.
 */
package yo.radar.foreca.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.RsSystemContext;
import rs.lib.net.HttpClientProvider;

import yo.lib.utils.IoUtils;
import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;
import yo.radar.log.LogConfig;
import yo.radar.log.RadarLog;
import yo.radar.tile.RadarSettings;
import yo.skyeraser.io.StreamUtils;

public class ForecaWebClient {
   // ISO time format
   public static final SimpleDateFormat utcFormat;
   /**
    * SimpleDateFormat is not thread-safe: getTile runs on executor threads and formats under a
    * lock on this instance.
    */
   static
   {
      // The quoted T and Z are literal text, and the UTC zone makes the digits match that Z
      // whatever the device time zone is.
      utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
      utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   public static final String TAG = LogConfig.TAG_PREFIX + "::ForecaWebClient";
   private final ForecaApi api;
   private Context context;
   /**
    * When true, getCapabilities reads the bundled asset instead of calling the server, though a
    * token is still obtained first.
    */
   private boolean useBundledCapabilities = false;
   /**
    * Guarded by this instance's lock; null until the first successful authenticate and again after
    * a failed one.
    */
   private AuthToken authToken;

   public ForecaWebClient() {
      api = new Retrofit.Builder().baseUrl(RadarSettings.getInstance().getBaseUrl()).addConverterFactory(GsonConverterFactory.create()).client(HttpClientProvider.getClient()).build().create(ForecaApi.class);
      context = RsSystemContext.getInstance().getContext();
   }

   /**
    * Returns the parsed capabilities, or null when no token can be had, when the reply is not
    * successful, or when an IOException occurs.
    */
   public Capabilities getCapabilities() {
      AuthToken token = obtainToken();
      if (token == null) return null;
      if (useBundledCapabilities) return loadBundledCapabilities();
      Call<Capabilities> call = api.fetchCapabilities(token.getAuthorization());

      RadarLog.debug(TAG, "getCapabilities: %s", call.request().url());

      try {
         Response<Capabilities> resp = call.execute();
         logDownloadEvent("caps");
         if (resp == null) {
            RadarLog.error(TAG, "getCapabilities: resp null");
         } else {
            RadarLog.debug(TAG, "getCapabilities: resp code=%d", resp.code());
            if (resp.isSuccessful()) {
               return resp.body();
            } else {
               // After a 401 a fresh token is fetched, but this call still ends with null.
               if (resp.code() == 401) reauthenticate();
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Parses the capabilities JSON bundled in the app assets (UTF-8).
    */
   private Capabilities loadBundledCapabilities() {
      InputStream is = null;
      try {
         is = context.getAssets().open("radar/capabilities_response.json");
         byte[] data = StreamUtils.readBytes(is);
         String json = new String(data, "UTF-8");
         Gson gson = new Gson();

         Capabilities caps = gson.fromJson(json, Capabilities.class);
         return caps;
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         IoUtils.closeSilently(is);
      }

      return null;
   }

   /**
    * Returns tile bytes on success, an empty array for HTTP 400 and null for any other failure.
    * timestamp is in epoch milliseconds and is formatted into the request path.
    */
   public byte[] getTile(int x, int y, int zoom, int imageId, long timestamp) {
      AuthToken token = obtainToken();
      if (token == null) return null;
      Date date = new Date(timestamp);
      String dateString;
      synchronized (utcFormat) {
         dateString = utcFormat.format(date);
      }
      Call<ResponseBody> call = api.fetchTile(zoom, x, y, dateString, imageId, token.getAuthorization());
      try {
         RadarLog.debug(TAG, "getTile: %s", call.request().url());
         Response<ResponseBody> resp = call.execute();
         logDownloadEvent("tile");
         String targetDescription = String.format("x=%d, y=%d, z=%d, id=%d %s", x, y, zoom, imageId, dateString);
         if (resp == null) {
            RadarLog.error(TAG, "getTile: %s resp null", targetDescription);
         } else {
            RadarLog.debug(TAG, "getTile: resp code=%d for %s", resp.code(), targetDescription);
            if (resp.isSuccessful()) {
               byte[] data = resp.body().bytes();
               return data;
            } else {
               // The 400 case returns before the error body is read and logged.
               if (resp.code() == 400) {
                  return new byte[0];
               } else if (resp.code() == 401) reauthenticate();
               RadarLog.debug(TAG, "getTile: error=%s", resp.errorBody().string());
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Keeps a still-valid token and returns true. Otherwise it clears the token first, so a failed
    * login leaves authToken null and obtainToken then returns null. On success, receivedAt is
    * stamped with the local clock, which isTokenValid measures expiresIn against.
    */
   private synchronized boolean authenticate() {
      if (authToken != null && isTokenValid()) return true;
      authToken = null;
      Call<AuthToken> call = api.authorize(RadarSettings.getInstance().getUser(), RadarSettings.getInstance().getPassword());

      try {
         // Only the scheme, host and path segments are logged; the query string, which carries
         // user and password, is left out.
         HttpUrl url = call.request().url();
         StringBuilder sb = new StringBuilder();
         sb.append(url.scheme());
         sb.append("://");
         sb.append(url.host());
         for (int i = 0; i < url.pathSize(); i++) {
            sb.append("/");
            sb.append(url.pathSegments().get(i));
         }

         RadarLog.debug(TAG, "authenticate: %s", sb.toString());
         Response<AuthToken> resp = call.execute();
         logDownloadEvent("auth");
         if (resp == null) {
            RadarLog.error(TAG, "authenticate: resp null");
         } else {
            RadarLog.debug(TAG, "authenticate: resp code=%d", resp.code());
            if (resp.isSuccessful()) {
               AuthToken token = resp.body();
               token.receivedAt = System.currentTimeMillis();
               // Stored as the full header value, so callers pass getAuthorization() straight to
               // ForecaApi.
               token.setAuthorization("Bearer " + token.getAccessToken());
               authToken = token;
               return true;
            } else RadarLog.error(TAG, "authenticate: error");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * The current token, asked for first when there is none; null when that fails.
    */
   private synchronized AuthToken obtainToken() {
      if (authToken == null) authenticate();
      return authToken;
   }

   /**
    * The server refused the token before its time ran out: it is dropped and a new one asked for.
    */
   private synchronized boolean reauthenticate() {
      // Zeroing expiresIn makes isTokenValid false, so authenticate cannot short-circuit and must
      // log in again.
      if (authToken != null) authToken.expiresIn = 0;
      return authenticate();
   }

   /**
    * Needs a non-null authToken, which both callers check. Elapsed time is truncated to whole
    * seconds: with expiresIn 3600, 3599999 ms gives 3599 and is valid, while 3600000 ms gives 3600
    * and is not.
    */
   private boolean isTokenValid() {
      long msec = System.currentTimeMillis() - authToken.receivedAt;
      return (TimeUnit.MILLISECONDS.toSeconds(msec) < authToken.expiresIn);
   }

   /**
    * Logs one analytics event per server call, whether auth, capabilities or tile, with action set
    * to download.
    */
   private void logDownloadEvent(String s) {
      Bundle eventPayload = new Bundle();
      eventPayload.putString("action", "download");
      RsSystemContext.getInstance().analytics.logEvent("radar_foreca", eventPayload);
   }

}
