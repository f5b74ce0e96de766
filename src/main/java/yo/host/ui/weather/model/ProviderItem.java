package yo.host.ui.weather.model;

/**
 * A row of the weather provider lists: the provider's id ("" for the default), its name and a
 * line about it.
 */
public class ProviderItem {
	public String providerId;
	public String name;
	public String description;
}
