/*
 * Tells a listener when a finger goes down on the map and when it lifts or the gesture is
 * cancelled, while passing every touch on to the map. onInterceptTouchEvent returns false in every
 * case, so the gesture is never taken from the map.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Lies over the map and tells when a finger is on it, without taking the touches from the map.
 */
public class MapTouchInterceptView extends FrameLayout {
    private MapTouchInterceptionListener listener;

    public MapTouchInterceptView(Context context) {
        super(context);
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapTouchInterceptionListener(MapTouchInterceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        MapTouchInterceptionListener l = listener;
        if (l != null) {
            // Only the first finger's down and the final up or cancel are reported; moves and
            // extra pointers pass silently.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    l.onMapTouch(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    l.onMapTouch(false);
                    break;
            }
        }
        // False keeps the events flowing to the children; true would take the gesture away from
        // the map.
        return false;
    }

    public interface MapTouchInterceptionListener {
        void onMapTouch(boolean touching);
    }
}
