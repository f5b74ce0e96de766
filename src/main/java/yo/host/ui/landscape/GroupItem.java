package yo.host.ui.landscape;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the organizer and the landscapes it holds.
 */
public class GroupItem {
	public String id;
	public String title;
	public int index;
	public long age;
	public boolean isNew;
	public boolean isPremium;
	public boolean loading;
	public boolean hasItems;
	public boolean hasSelectedItem;
	public boolean actionVisible;
	public boolean hintVisible;
	public List<LandscapeItem> items = new ArrayList<>();
	public List<LandscapeItem> landscapes = new ArrayList<>();

	public GroupItem(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Groups are shown by their index.
	 */
	public int getOrder() {
		return index;
	}

	@Override
	public String toString() {
		return "GroupItem[" + id + ", items=" + items.size() + "]";
	}
}
