/*
 * Builds localized display strings for a moment model's sunrise, sunset and day length. A stored
 * time of zero counts as absent and is shown as the translated word "Absent" in lower case.
 */
package yo.lib.model.location.moment;

import java.util.Locale;

import rs.lib.locale.Platform;
import rs.lib.RsSystemContext;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeProviderFactory;

public class MomentModelUtil {
	public static String formatSunrise(MomentModel m) {
		long sunrise = m.day.getSunRiseSetTime().getSunrise();
		String sval = sunrise != 0 ? RsSystemContext.getInstance().getTimeProvider().formatTime(sunrise, false, true): Platform.translate("Absent").toLowerCase(Locale.getDefault());
		return Platform.translate("Sunrise") + " " + sval;
	}

	public static String formatSunset(MomentModel m) {
		long sunset = m.day.getSunRiseSetTime().getSunset();
		String sval = sunset != 0 ? RsSystemContext.getInstance().getTimeProvider().formatTime(sunset, false, true): Platform.translate("Absent").toLowerCase(Locale.getDefault());
		return Platform.translate("Sunset") + " " + sval;
	}

	public static String formatDayLength(MomentModel m) {
		String r = Platform.translate("Day Length");

		long sunrise = m.day.getSunRiseSetTime().getSunrise();
		long sunset = m.day.getSunRiseSetTime().getSunset();

		String sval;
		if (sunrise == 0 || sunset == 0) {
			sval = Platform.translate("Absent").toLowerCase(Locale.getDefault());
		} else {
			// Minutes since midnight, taken from the hour and minute only, so seconds are dropped.
			float a = TimeUtils.getHours(sunrise) * 60 + TimeUtils.getMinutes(sunrise);
			float b = TimeUtils.getHours(sunset) * 60 + TimeUtils.getMinutes(sunset);
			// Adding 1440 before the modulo wraps a sunset that falls after midnight. For example,
			// sunrise 6:30 (390) and sunset 1:00 (60) give (60 + 1440 - 390) % 1440 = 1110
			// minutes, which is 18.5 hours.
			float dayLength = (b + 1440 - a) % 1440;
			sval = TimeProviderFactory.formatDuration(dayLength / 60);
		}
		return r + " " + sval;
	}
}
