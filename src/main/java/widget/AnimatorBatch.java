/*
 * Collects animators while idle. start then applies the shared duration, interpolator and listener
 * adapter to each animator and runs it. The started flag blocks further adds and repeated starts
 * until cancel runs or the adapter resets after the last animator ends. The adapter passes one
 * start and one end per run to the listener, with null in place of the view.
 */
package widget;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Starts a group of ViewPropertyAnimatorCompat animators together and routes their callbacks through
 * one shared adapter to a single ViewPropertyAnimatorListener.
 */
public class AnimatorBatch {

    /**
     * Shared by every animator, so its counters track the whole batch. It is only attached when a
     * listener is set; without one, no reset runs and started stays true until cancel.
     */
    private final ViewPropertyAnimatorListenerAdapter listenerAdapter = new ViewPropertyAnimatorListenerAdapter() {
        private boolean notified = false;
        private int finishedCount = 0;

        @Override
        public void onAnimationStart(View view) {
            // Only the first start call is forwarded until reset, however many animators report it.
            if (notified) {
                return;
            }
            notified = true;
            if (listener != null) {
                listener.onAnimationStart(null);
            }
        }

        @Override
        public void onAnimationEnd(View view) {
            ++finishedCount;
            // The listener's end fires once every animator has ended; with three animators, the
            // third call triggers it.
            if (finishedCount == animators.size()) {
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
                reset();
            }
        }

        void reset() {
            finishedCount = 0;
            notified = false;
            // Clearing started here lets the batch be started again once every animator has ended.
            markStopped();
        }
    };

    private Interpolator interpolator;
    /**
     * -1 means unset; start applies a duration only when it is 0 or more, and otherwise each
     * animator keeps its own.
     */
    private long duration = -1;
    private ViewPropertyAnimatorListener listener;
    private boolean started;
    /**
     * A raw list that is cast to ViewPropertyAnimatorCompat when iterated. Nothing removes
     * entries, so a later start runs the same animators again.
     */
    private final ArrayList animators;

    public AnimatorBatch() {
        animators = new ArrayList();
    }

    private void markStopped() {
        started = false;
    }

    public void cancel() {
        // Does nothing unless started; after it, add and start are accepted again.
        if (!started) {
            return;
        }
        for (ViewPropertyAnimatorCompat anim : (ArrayList<ViewPropertyAnimatorCompat>) animators) {
            anim.cancel();
        }
        started = false;
    }

    public AnimatorBatch setListener(ViewPropertyAnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public AnimatorBatch add(ViewPropertyAnimatorCompat animator) {
        // Animators added while a run is in progress are dropped, not queued.
        if (!started) {
            animators.add(animator);
        }
        return this;
    }

    public void start() {
        if (started) {
            return;
        }
        for (ViewPropertyAnimatorCompat animator : (ArrayList<ViewPropertyAnimatorCompat>) animators) {
            if (duration >= 0) {
                animator.setDuration(duration);
            }
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            if (listener != null) {
                // Set only when a listener exists, so the adapter's counting depends on a listener
                // having been given before start.
                animator.setListener(listenerAdapter);
            }
            animator.start();
        }
        started = true;
    }

}
