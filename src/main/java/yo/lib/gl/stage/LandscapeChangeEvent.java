/*
 * Event named "landscape-change" that carries the outgoing and incoming landscapes;
 * YoStage.setLandscape dispatches it.
 */
package yo.lib.gl.stage;

import rs.lib.event.Event;

import yo.lib.gl.stage.landscape.Landscape;

public class LandscapeChangeEvent extends Event {
    public Landscape oldLandscape;
    public Landscape newLandscape;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}
