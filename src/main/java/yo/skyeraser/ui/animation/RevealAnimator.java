package yo.skyeraser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Circular reveal and hide. A view is revealed from the top right corner of the anchor, where the
 * button that opens it sits; hide() closes the anchor itself into that corner. A view that is not
 * laid out yet changes at once, still telling onStart and onFinish.
 */
public class RevealAnimator {
    private static final long DURATION_MS = 300;

    private final View myAnchor;
    public final Signal<Event> onStart = new Signal<>();
    public final Signal<Event> onFinish = new Signal<>();

    public RevealAnimator(View anchor) {
        myAnchor = anchor;
    }

    public void reveal(View view) {
        run(view, true);
    }

    public void hide() {
        run(myAnchor, false);
    }

    private void run(View view, boolean show) {
        int w = view.getWidth();
        int h = view.getHeight();
        if (!view.isAttachedToWindow() || w == 0 || h == 0) {
            onStart.dispatch(new Event("start"));
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            onFinish.dispatch(new Event("finish"));
            return;
        }
        int cx = w;
        int cy = 0;
        float radius = (float) Math.hypot(w, h);
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, show ? 0 : radius, show ? radius : 0);
        animator.setDuration(DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
                onStart.dispatch(new Event("start"));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    view.setVisibility(View.INVISIBLE);
                }
                onFinish.dispatch(new Event("finish"));
            }
        });
        animator.start();
    }
}
