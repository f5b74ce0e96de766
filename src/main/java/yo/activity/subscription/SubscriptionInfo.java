package yo.activity.subscription;

/**
 * A subscription the store reports as active: its product id.
 */
public class SubscriptionInfo {
	public final String sku;

	public SubscriptionInfo(String sku) {
		this.sku = sku;
	}
}
