/*
 * Turns a launch Intent into startup choices: a location id, an optional file or content URI, a
 * date, a time, and whether the app should simply open at home. parseIntent sets these fields in
 * one pass. The location id comes first from the "locationId" extra, then, for VIEW intents, from
 * JSON data or a weather web link. The data is checked as a local file or content URI only when it
 * did not parse as JSON. The home decision is taken last, after the other fields are set.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.json.JsonUtils;
import rs.lib.time.TimeUtils;
import rs.lib.util.UriUtils;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.ui.landscape.storage.LandscapeUris;
import yo.lib.model.location.Location;

public class ActivityInput {


	/**
	 * Taken from the system context singleton at construction and used only to resolve content
	 * URIs.
	 */
	private Context context;
    public String locationId;
	/**
	 * Set here only for a file URI or for a content URI that resolves as readable or writable; it
	 * is cleared just before an InvalidUriException and otherwise left as it was.
	 */
	public Uri uri;
    
    public long dateMillis;
    public long timeMillis;
	public boolean startsAtHome;

	/**
	 * Must match the whole data string, case-insensitively, and only for plain http, so an https
	 * link never yields a location id here.
	 */
	private static final Pattern WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);

	public ActivityInput() {
		this.context = RsSystemContext.getInstance().getContext();
    }

	public void parseIntent(Intent i) throws InvalidUriException {
		String action = i.getAction();
		String dataString = i.getDataString();
		JSONObject premiumPass = null;
        this.locationId = i.getStringExtra("locationId");
        // A data string of "error" is ignored, just like missing data.
        if (Intent.ACTION_VIEW.equals(action) && dataString != null && !Utils.equal(dataString,"error")) {
            if (this.locationId == null) {
                try {
                    // If the data parses as JSON, premiumPass stays non-null even without a
                    // geoname_id, and that skips the URI handling below.
                    premiumPass = new JSONObject(dataString);
                    this.locationId = JsonUtils.getString(premiumPass, "geoname_id");
                } catch (JSONException e) {
                    premiumPass = null;
                }

                if (this.locationId == null) {
					if (dataString.indexOf("http://") != -1) {
                        //http://host.example/weather?location_id=dar_es_salaam-tanzania
                        Uri u = Uri.parse(dataString);
                        if (WEATHER_URL_PATTERN.matcher(dataString).matches()) {
                            this.locationId = u.getQueryParameter("location_id");
                        }
                    }
                }
            }

            if(premiumPass == null) {
                if(dataString != null) {
                    // Web links are dropped so that only non-URL data, such as file or content
                    // URIs, can become this.uri.
                    if(dataString.indexOf("http://") == 0 || dataString.indexOf("https://") == 0) {
                        dataString = null;
                    }

                    if(dataString != null && UriUtils.isUrl(dataString)) {
                        dataString = null;
                    }

                    if(dataString != null) {
                        Logger.logFormatted("YoActivityInput", "parse: view %s", new Object[]{dataString});
                        // Not null here, since getDataString returned a non-null value.
                        Uri u1 = i.getData();
                        String scheme = u1.getScheme();
                        if(scheme != null && scheme.startsWith("file")) {
                            this.uri = u1;
                        }

                        if(scheme != null && scheme.startsWith("content")) {
                            LandscapeUris.ResolvedUri lu = LandscapeUris.resolve(this.context, u1);
                            // An unresolvable content URI ends parsing with InvalidUriException,
                            // so the date, time and home fields keep their earlier values.
                            if(lu == null) {
                                this.uri = null;
                                throw new InvalidUriException("Can not open uri");
                            }

                            if(lu.writable || lu.readable) {
                                this.uri = u1;
                            }
                        }
                    }

                }
            }
        }


        if(i.hasCategory("rain_notification")) {
            Bundle analyticsLocationId = new Bundle();
            RsSystemContext.getInstance().analytics.logEvent("morning_rain_notification_app_opened", analyticsLocationId);
            if(this.locationId != null) {
                // A rain notification that names the home location by its real id is rewritten to
                // Location.ID_HOME, so the home test below treats it as home.
                String homeId = HostApp.getInstance().getHostModel().getLocationManager().resolveHomeId();
                if(this.locationId.equals(homeId)) {
                    this.locationId = Location.ID_HOME;
                }
            }
        }

        // Missing extras still go through the parsers, and the results are later checked with
        // TimeUtils.isValid.
        this.dateMillis = TimeUtils.parseDate(i.getStringExtra("date"));
        this.timeMillis = TimeUtils.parseTime(i.getStringExtra("time"));
		// Starts at home only for a launcher start or no action, no location or the home location,
		// no date and no time, no file, and no origin extra.
		if((action == null || Intent.ACTION_MAIN.equals(action)) && (this.locationId == null || Location.ID_HOME.equals(this.locationId)) && !TimeUtils.isValid(this.timeMillis) && !TimeUtils.isValid(this.dateMillis) && this.uri == null && i.getStringExtra("origin") == null) {
			this.startsAtHome = true;
        } else {
            this.startsAtHome = false;
        }

    }
}
