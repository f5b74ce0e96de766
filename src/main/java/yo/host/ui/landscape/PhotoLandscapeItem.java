package yo.host.ui.landscape;

/**
 * A photo landscape of the landscape server, shown under "Nearby".
 */
public class PhotoLandscapeItem extends LandscapeItem {
	public boolean isPhoto = true;
	public boolean isRemote;
	public boolean isDownloaded;
	public String landscapeUrl;

	public PhotoLandscapeItem(String id) {
		super("near", id);
	}
}
