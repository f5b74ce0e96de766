package yo.app.location.header;

import yo.lib.gl.stage.YoStage;

/**
 * The landscape with the HUD put aside: while active the HUD's panel slides away, so the whole
 * landscape can be looked over (the egg hunt); deactivate brings it back.
 */
public class ScreenView {
    private final ScreenController myController;
    private boolean myIsActive = false;

    public ScreenView(ScreenController controller) {
        myController = controller;
    }

    /**
     * The landscape stage shown.
     */
    public YoStage getContent() {
        return myController.yoStage;
    }

    public boolean isActive() {
        return myIsActive;
    }

    public void activate() {
        if (myIsActive) return;
        myIsActive = true;
        SlidingPanel hud = myController.hud;
        if (hud != null && hud.stage != null) {
            hud.animateVisible(false);
        }
    }

    public void deactivate() {
        if (!myIsActive) return;
        myIsActive = false;
        SlidingPanel hud = myController.hud;
        if (hud != null && hud.stage != null) {
            hud.animateVisible(true);
        }
    }
}
