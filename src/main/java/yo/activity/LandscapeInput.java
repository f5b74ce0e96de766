package yo.activity;

import android.content.Intent;
import android.net.Uri;

import rs.lib.time.TimeUtils;

/**
 * What an intent asks the main screen to open: a location, and a local day and time (0 when not
 * given), read by ActivityInput.
 */
public class LandscapeInput {
	public String locationId;
	public long day;
	public long time;
	public Uri uri;
	/**
	 * A plain launch that opens home at the live moment.
	 */
	public boolean startsAtHome = true;

	public LandscapeInput() {
	}

	public void parseIntent(Intent intent) throws LandscapeInputException {
		if (intent == null) {
			return;
		}
		ActivityInput input = new ActivityInput();
		try {
			input.parseIntent(intent);
		} catch (InvalidUriException e) {
			throw new LandscapeInputException(e.getMessage(), e);
		} finally {
			locationId = input.locationId;
			uri = input.uri;
			day = valid(input.dateMillis);
			time = valid(input.timeMillis);
			startsAtHome = input.startsAtHome;
		}
	}

	private static long valid(long value) {
		return TimeUtils.isUnset(value) ? 0 : value;
	}
}
