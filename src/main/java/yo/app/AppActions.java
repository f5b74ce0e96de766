package yo.app;

/**
 * The actions the app offers its screens, made on first use by App.getActions.
 */
public class AppActions {
	private final App myApp;

	public AppActions(App app) {
		myApp = app;
	}
}
