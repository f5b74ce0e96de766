package yo.host.ui.landscape;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One landscape of a category in the organizer.
 */
public class LandscapeItem {
	public String groupId;
	public String id;
	public String landscapeId;
	public String title;
	public String url;
	public String contentUrl;
	public String thumbnailUrl;
	public LandscapeInfo info;
	public boolean isDefault;
	public boolean isNew;
	public boolean isPremium;
	public boolean isSelected;
	public boolean selected;
	public boolean isSpecialGroup;
	public boolean editable;
	public boolean deletable;
	public boolean shown;
	public int downloads;

	public LandscapeItem(String groupId, String id) {
		this.groupId = groupId;
		this.id = id;
		this.landscapeId = id;
		this.url = id;
		// the landscape's own address (a content uri, a server url), which the thumbnail loader reads
		this.contentUrl = id;
	}

	@Override
	public String toString() {
		return "LandscapeItem[" + groupId + ", " + id + "]";
	}
}
