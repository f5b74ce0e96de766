package yo.host.model;

public class Store {
	public enum StoreType {
		GOOGLE,
		AMAZON,
		HUAWEI,
		BETA
	}

	private static final String AMAZON_INSTALLER = "com.amazon.venezia";
	private static final String HUAWEI_INSTALLER = "com.huawei.appmarket";

	/**
	 * The store the app was installed from, by the installer's package name.
	 */
	public static StoreType detect(String installerPackageName) {
		if (AMAZON_INSTALLER.equals(installerPackageName)) {
			return StoreType.AMAZON;
		}
		if (HUAWEI_INSTALLER.equals(installerPackageName)) {
			return StoreType.HUAWEI;
		}
		return StoreType.GOOGLE;
	}
}
