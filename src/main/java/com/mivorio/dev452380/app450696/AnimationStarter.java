/*
 * Starts a stored Animation on a View when run, typically after being posted for later. The view
 * is held only weakly, so the task does nothing if the view has been collected, the animation is
 * null, or the view is GONE by then.
 */
package com.mivorio.dev452380.app450696;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation animation = this.animation;
        if (view == null
                || animation == null
                || view.getVisibility() == View.GONE) {
            return;
        }

        view.startAnimation(animation);
    }
}
