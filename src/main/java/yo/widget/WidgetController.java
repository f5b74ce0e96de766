package yo.widget;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The widgets placed on the home screen; onChange tells when one is added or removed.
 */
public class WidgetController {
	public final Signal<Event> onChange = new Signal<>();
	private final ArrayList<WidgetInfo> myWidgetInfos = new ArrayList<>();

	public ArrayList<WidgetInfo> getWidgetInfos() {
		return myWidgetInfos;
	}

	public void add(WidgetInfo info) {
		remove(info.id);
		myWidgetInfos.add(info);
		onChange.dispatch(new Event(Event.CHANGE));
	}

	public void remove(int id) {
		for (int i = 0; i < myWidgetInfos.size(); i++) {
			if (myWidgetInfos.get(i).id == id) {
				myWidgetInfos.remove(i);
				onChange.dispatch(new Event(Event.CHANGE));
				return;
			}
		}
	}
}
