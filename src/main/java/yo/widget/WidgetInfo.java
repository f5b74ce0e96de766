package yo.widget;

/**
 * A home-screen widget the app keeps up to date: its id, the location it shows and its layout
 * (layouts 3 and 6 show a forecast).
 */
public class WidgetInfo {
	public int id;
	public String locationId;
	public int layoutId;

	public WidgetInfo(int id, String locationId, int layoutId) {
		this.id = id;
		this.locationId = locationId;
		this.layoutId = layoutId;
	}
}
