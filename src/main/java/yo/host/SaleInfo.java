package yo.host;

/**
 * The running sale, as the host settings announce it.
 */
public class SaleInfo {
	private final HostSettings mySettings;

	public SaleInfo(HostSettings settings) {
		mySettings = settings;
	}

	public long getDiscountPercent() {
		return mySettings.getSaleDiscount();
	}

	public boolean isActive() {
		return getDiscountPercent() != 0;
	}
}
