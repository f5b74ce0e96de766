/*
 * Adds an extra horizontal shift for screen positions whose projection distance is greater than
 * 975 vector units. It maps that distance to a land parallax distance between 220 and 275 and
 * returns the difference between the land's projected shifts at the mapped distance and at 220. It
 * also relays the landscape view's parallax-change events to its own change listeners until reset
 * is called.
 */
package yo.lib.gl.landscape;

import rs.lib.ViewTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DecimalFormatter;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;

public class LandParallaxShift extends ViewTransform {

    private LandscapeView view;
    private final EventListener parallaxListener;

    public LandParallaxShift(LandscapeView view) {
        parallaxListener = (EventListener<Event>) e -> { onParallaxChanged(e); };
        this.view = view;
        view.onParallaxChange.add(parallaxListener);
    }

    @Override
    public void reset() {
        // After reset, view parallax changes stop reaching changeListeners, although the view
        // reference is kept.
        view.onParallaxChange.remove(parallaxListener);
    }

    private void onParallaxChanged(Event e) {
        // The event carries no payload; listeners must read the new state through toScreenOffset.
        changeListeners.dispatch(null);
    }

    @Override
    public float toScreenOffset(float offset, float projectionDistance) {
        float offsetX = super.toScreenOffset(offset, projectionDistance);
        float scale = view.getVectorScale();
        float Y_START = 975;
        float Y_END = 1095;
        float D_START = 220;
        float D_END = 275;
        float y = projectionDistance;
        // The thresholds are in vector units, so they are multiplied by the view's vector scale
        // before comparing. Up to the threshold, the base offset is returned unchanged.
        if (y <= Y_START*scale) {
            return offsetX;
        }
        // Below Y_START the parallax distance is interpolated from D_START to D_END
        float D = DecimalFormatter.mapRange(y, Y_START*scale, Y_END*scale, D_START, D_END);
        LandPart landPart = view.getLand();
        float ox1 = landPart.projectShiftAtDistance(D_START).x;
        float ox2 = landPart.projectShiftAtDistance(D).x;
        // The shift is measured relative to D_START, so at the threshold the extra offset is zero
        // and grows as the distance increases.
        return offsetX + (ox2-ox1);
    }
}
