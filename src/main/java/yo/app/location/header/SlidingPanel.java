/*
 * A container the user drags vertically between two slider states, where state 0 is open and state
 * 1 is closed. Each slider value change moves the panel and reports the open fraction to the host.
 * Drags report the fraction and the open state and fire onDragged. When a slide finishes, the host
 * is told the panel settled, the stored open preference is updated through the dispatcher if it
 * changed, and onSettled fires. animateVisible slides the panel off or back, and sets its
 * visibility when the animation finishes.
 */
package yo.app.location.header;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.Slider;
import rs.lib.gl.ui.SliderEvent;

import yo.host.HostApp;
import yo.host.model.options.AppPreferences;
import yo.host.prefs.app.PanelPreferences;

public class SlidingPanel extends Container {
    private final ScreenController host;
    private final EventListener dragListener = new EventListener() {
        @Override
        public void onEvent(Object event) { onDragUpdate((Event)event);}

        public void onDragUpdate( Event event) {
            SliderEvent e = (SliderEvent)event;
            // dragging stays true until the slide-end listener resets it.
            dragging = true;
            float openFraction = toOpenFraction(getY());
            boolean isOpen = SlidingPanel.this.isOpen();
            // The slider's flip flag inverts the open state reported to the host.
            if (e.flip) {
                isOpen = !isOpen();
            }
            host.onPanelDrag(openFraction, isOpen);
            onDragged.dispatch(null);
        }
    };

    private EventListener positionListener = new EventListener() {
        @Override
        public void onEvent(Object event) { onPositionChanged((Event)event); }

        public void onPositionChanged(Event event) {
            float y = slider.getValue();
            setPanelY(y);
        }
    };

    private EventListener slideEndListener = new EventListener() {
        @Override
        public void onEvent(Object event) { onSlideEnd((Event)event);}

        public void onSlideEnd(Event event) {
            host.onPanelSettled();
            boolean isOpen = slider.getState() == 0;
            // Only a changed state is stored; the preference write and the analytics events are
            // posted to the dispatcher, while the host is invalidated at once.
            if (PanelPreferences.isOpen() != isOpen) {
                RsSystemContext.getInstance().dispatcher.post(() -> {
                    PanelPreferences.setOpen(isOpen);
                    if(isOpen) {
                        AppPreferences.onPanelOpened();
                        HostApp.geti().appEventsLogger.logEvent("fb_mobile_tutorial_completion");
                    }
                    else {
                        AppPreferences.onPanelClosed();
                    }
                    return null;
                });
                host.invalidate();
            }
            dragging = false;
            onSettled.dispatch(null);
        }
    };
    public Signal onDragged = new Signal();
    public Signal onSettled = new Signal();
    private boolean dragging = false;
    private boolean animating = false;
    private float openFraction = 0;
    protected Slider slider;

    public SlidingPanel(ScreenController host) {
        this.host = host;
        setInteractive(true);

        this.slider = new Slider();
        this.slider.setDirection("vertical");
        this.slider.onDrag.add(dragListener);
        this.slider.onValueChange.add(positionListener);
        this.slider.onFinish.add(slideEndListener);
        // Starts closed (state 1) with a range of 400, value 0 and no bounce.
        this.slider.setState(1);
        this.slider.setStateCount(2);
        this.slider.setRange(400f);
        this.slider.setValue(0f);
        this.slider.setMinValue(0f);
        this.slider.bounceEnabled = false;
        this.slider.attach(this);
    }

    @Override
    protected void doDispose() {
        this.slider.onDrag.remove(dragListener);
        this.slider.onValueChange.remove(positionListener);
        this.slider.onFinish.remove(slideEndListener);
        this.slider.dispose();
    }

    @Override
    public boolean hitTest(float localX, float localY) {
        // Only local y above the slide range counts as a hit.
        return super.hitTest(localX, localY) && localY < getSlideRange();
    }

    public void setSlideRange(float range) {
        // An unchanged range returns early, so the slider is not updated again.
        if(this.slider.getRange() == range) return;
        this.slider.setRange(range);
        this.slider.update();
    }

    private float getSlideRange() {
        return this.slider.getRange();
    }

    private void setPanelY(float y) {
       // The y is floored to a whole pixel, but the open fraction uses the unfloored value.
       super.setY((float) Math.floor(y));
        openFraction = toOpenFraction(y);
        host.onPanelMove(openFraction);
    }

    public void collapse() {
        this.slider.animateToState(1);
    }

    public void animateVisible(boolean flag) {
        final float sf = stage.getUiManager().density;
        // Calls made while an animation runs are ignored; the one-shot finish listener clears
        // animating and sets the final visibility.
        if (this.animating) return;
        this.animating = true;
        this.slider.onFinish.addOnce((EventListener<Event>) e -> onAnimationFinished(flag, e));
        if (flag) {
            // The panel is made visible before sliding in, and is hidden only after sliding out.
            this.setVisible(true);
            this.slider.animateToState(this.slider.getState());
        } else {
            // Slides out to -340dp, for example -680 at density 2.
            this.slider.animateTo(-340 * sf);
        }
    }

    private void onAnimationFinished(boolean isVisible, Event e) {
        this.animating = false;
        this.setVisible(isVisible);
    }

    public Slider getSlider() {
        return this.slider;
    }

    private float toOpenFraction(float y) {
        // Example with range 400: y -100 gives 1 - 0.25 = 0.75, y 0 gives 1, and y -500 clamps to
        // 0.
        return 1 - Math.min(1, Math.max(0, -y / this.slider.getRange()));
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public boolean isOpen() {
        return slider.getState() == 0;
    }

    public void open() {
        this.slider.animateToState(0);
    }
}
