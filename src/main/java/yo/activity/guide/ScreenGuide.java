package yo.activity.guide;

import yo.app.App;

/**
 * The guide to the main screen's screen (HUD panels). It shows nothing yet: the app creates it on
 * first request and disposes it with the app; its steps come with the guides' own work.
 */
public class ScreenGuide {
    private App myApp;

    public ScreenGuide(App app) {
        myApp = app;
    }

    public void dispose() {
        myApp = null;
    }
}
