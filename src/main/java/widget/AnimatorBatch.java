package widget;

import android.support.v4.view.j0;
import android.support.v4.view.m0;
import android.support.v4.view.n0;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Starts a group of j0 animators together and routes their callbacks through one shared adapter to
 * a single m0 listener.
 */
public class AnimatorBatch {

    private final n0 listenerAdapter = new n0() {
        private boolean notified = false;
        private int finishedCount = 0;

        @Override
        public void b(View view) {
            // Only the first b call is forwarded until reset, however many animators report it.
            if (notified) {
                return;
            }
            notified = true;
            if (listener != null) {
                listener.b(null);
            }
        }

        @Override
        public void a(View view) {
            ++finishedCount;
            // The listener's a fires once every animator has called a; with three animators, the
            // third call triggers it.
            if (finishedCount == animators.size()) {
                if (listener != null) {
                    listener.a(null);
                }
                reset();
            }
        }

        void reset() {
            finishedCount = 0;
            notified = false;
            markStopped();
        }
    };

    private Interpolator interpolator;
    private long duration = -1;
    private m0 listener;
    private boolean started;
    private final ArrayList animators;

    public AnimatorBatch() {
        animators = new ArrayList();
    }

    private void markStopped() {
        started = false;
    }

    public void cancel() {
        if (!started) {
            return;
        }
        for (j0 anim : (ArrayList<j0>) animators) {
            anim.a();
        }
        started = false;
    }

    public AnimatorBatch add(j0 animator) {
        // Animators added while the batch is running are dropped.
        if (!started) {
            animators.add(animator);
        }
        return this;
    }

    public void start() {
        if (started) {
            return;
        }
        for (j0 animator : (ArrayList<j0>) animators) {
            // A negative duration, the default -1, leaves each animator's own duration in place.
            if (duration >= 0) {
                animator.c(duration);
            }
            if (interpolator != null) {
                animator.d(interpolator);
            }
            // Without a listener the adapter is never attached, so started stays true until
            // cancel().
            if (listener != null) {
                animator.e(listenerAdapter);
            }
            animator.f();
        }
        started = true;
    }

}
