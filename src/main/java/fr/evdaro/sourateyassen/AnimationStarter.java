/*
 * Runnable that later starts an animation on a view, held only weakly so a pending task does not
 * keep the view alive.
 */
package fr.evdaro.sourateyassen;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        super();
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    public final void run() {
        View view = (View) viewRef.get();
        // It skips the animation if the view was collected, no animation was given, or the view is
        // GONE; INVISIBLE views still animate.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
