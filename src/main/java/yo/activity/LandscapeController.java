package yo.activity;

/**
 * The main screen's way into the landscape organizer, for the screens that ask for it (the
 * settings' landscape entry).
 */
public class LandscapeController {
	private final MainFragment myFragment;

	public LandscapeController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void open() {
		myFragment.openLandscapeOrganizer(null);
	}
}
