package yo.host;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Marketing events (tutorial completed ...), recorded as analytics events.
 */
public class EventsLogger {
	private final FirebaseAnalytics myAnalytics;

	public EventsLogger(FirebaseAnalytics analytics) {
		myAnalytics = analytics;
	}

	public void logEvent(String name) {
		if (myAnalytics != null) {
			myAnalytics.logEvent(name, null);
		}
	}
}
