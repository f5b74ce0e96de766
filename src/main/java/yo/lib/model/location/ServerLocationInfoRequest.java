/*
 * Carries the parameters of one location info request: an id fixed at construction, optional
 * coordinates and two flags. The getters and setters only store and return values, with no checks.
 * toString() renders every field, clientItem included, for logging.
 */
package yo.lib.model.location;

/**
 * A location info request to the server: by id ("auto" for the caller's IP) or by coordinates.
 */
public class ServerLocationInfoRequest {
	private final String myId;
	/**
	 * NaN stands for no coordinate. haveCoordinates() needs both values non-NaN, so
	 * setCoordinates(10f, Float.NaN) still reports no coordinates.
	 */
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private boolean myIsBackground;
	private boolean myIsForceUpdate;
	public String clientItem;
	/**
	 * Adds "&background" to the URL like setBackground(true) does.
	 */
	public boolean background;

	public ServerLocationInfoRequest(String id) {
		myId = id;
	}

	public String getId() {
		return myId;
	}

	/**
	 * Either argument may be NaN. Both values are stored as given, without range checks.
	 */
	public void setCoordinates(float latitude, float longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public boolean haveCoordinates() {
		return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	public boolean isBackground() {
		return myIsBackground;
	}

	public void setBackground(boolean value) {
		myIsBackground = value;
	}

	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}

	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	@Override
	public String toString() {
		return "id=" + myId + ", lat=" + myLatitude + ", lon=" + myLongitude + ", background=" + myIsBackground + ", forceUpdate=" + myIsForceUpdate + ", clientItem=" + clientItem;
	}
}
