package yo.lib.model.landscape;

/**
 * What the app keeps about a showcase group: whether it is new to the user, whether the user was
 * told, and when it appeared.
 */
public class LocalGroupInfo {
	public boolean isNew;
	public boolean isNotified;
	public long timestamp;
}
