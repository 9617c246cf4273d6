// Stand-in for Easy Android Animations' shake (not served): moves a view left and right a number
// of times over the given duration.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class ShakeAnimation {
    private final View view;
    private long duration = 300;
    private int numOfShakes = 2;

    public ShakeAnimation(View view) {
        this.view = view;
    }

    public ShakeAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ShakeAnimation setNumOfShakes(int numOfShakes) {
        this.numOfShakes = numOfShakes;
        return this;
    }

    /** Runs the shake: each shake goes out to one side, to the other and back to rest. */
    public void animate() {
        float distance = view.getResources().getDisplayMetrics().density * 10;
        float[] values = new float[numOfShakes * 2 + 1];
        for (int i = 0; i < numOfShakes * 2; i++) {
            values[i] = i % 2 == 0 ? distance : -distance;
        }
        values[values.length - 1] = 0f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, values);
        animator.setDuration(duration);
        animator.start();
    }
}
