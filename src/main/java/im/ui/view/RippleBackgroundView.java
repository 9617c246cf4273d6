/*
 * Layout that shows pulsing circles around its centre. When built with XML attributes, it reads
 * colour, size, count, scale and timing, adds that many centred circle children, and gives each
 * one a repeating scale-up and fade-out animation. Later circles are staggered by start delay and
 * shorter duration, and use a different easing from the first. All animators run in one
 * AnimatorSet that startRippleAnimation and stopRippleAnimation toggle, guarded by
 * animationRunning so repeated calls do nothing.
 */
package im.ui.view;

import app.im.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import androidx.core.view.animation.PathInterpolatorCompat;

import java.util.ArrayList;

public class RippleBackgroundView extends RelativeLayout {

    private Paint paint;

    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    private ArrayList<RippleCircleView> rippleViews;
    private LayoutParams layoutParams;
    //Attributes
    private boolean animationRunning;
    private int rippleColor;
    private float rippleStrokeWidth;
    private float rippleRadius;
    private int rippleDuration;
    private int rippleType;
    private int rippleDelay;
    private float rippleScale;
    private int rippleAmount;

    public RippleBackgroundView(Context context) {
        super(context);
    }

    public RippleBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RippleBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Layout editor previews skip all setup, so no circles or animators exist there.
        if (isInEditMode()) {
            return;
        }
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided  to this view");
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackgroundView);
        rippleColor = typedArray.getColor(R.styleable.RippleBackgroundView_ripple_color, Color.WHITE);
        rippleDuration = typedArray.getInt(R.styleable.RippleBackgroundView_ripple_duration, 3428);
        rippleAmount = typedArray.getInt(R.styleable.RippleBackgroundView_ripple_amount, 1);
        rippleType = typedArray.getInt(R.styleable.RippleBackgroundView_ripple_type, 0);
        rippleScale = typedArray.getFloat(R.styleable.RippleBackgroundView_ripple_scale, 6.0f);
        rippleStrokeWidth = typedArray.getDimension(
                R.styleable.RippleBackgroundView_ripple_width, //attribute
                getResources().getDimension(R.dimen.ripple_stroke_width)); //default value
        rippleRadius = typedArray.getDimension(R.styleable.RippleBackgroundView_ripple_radius, getResources().getDimension(R.dimen.ripple_radius));
        typedArray.recycle();

        // Each further circle starts 800 ms after the previous one.
        rippleDelay = 800;
        animationRunning = false;

        paint = new Paint();
        paint.setAntiAlias(true);
        // type 0 draws filled circles, anything else draws outlines
        if (rippleType == 0) {
            // Zeroing the stroke keeps a filled circle at the full radius and leaves it out of the
            // child size computed below.
            rippleStrokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(rippleColor);

        // Each child is a square wide enough for the radius plus the stroke on both sides. For
        // example, radius 40 px and stroke 4 px give 88 px, and all children share this one params
        // object.
        layoutParams = new LayoutParams((int) (2 * (rippleRadius + rippleStrokeWidth)), (int) (2 * (rippleRadius + rippleStrokeWidth)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        animatorSet = new AnimatorSet();
        animators = new ArrayList<>();
        rippleViews = new ArrayList<>();

        for (int i = 0; i < rippleAmount; i++) {
            // The path starts at (0,0) and ends at (1,1), as PathInterpolatorCompat requires. The
            // first circle reaches 80% of its progress at 37% of its time and the others at 20%,
            // so later circles expand faster early on.
            Path path = new Path();
            if(i == 0) {
                path.lineTo(0.37f, 0.8f);
                path.lineTo(0.67f, 1f);
                path.lineTo(1, 1);
            } else {
                path.lineTo(0.2f, 0.8f);
                path.lineTo(0.4f, 1f);
                path.lineTo(1, 1);
            }

            Interpolator interpolator = PathInterpolatorCompat.create(path);
            final RippleCircleView rippleView = new RippleCircleView(getContext());
            addView(rippleView, layoutParams);
            rippleViews.add(rippleView);

            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, rippleScale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setStartDelay(i * rippleDelay);
            // Duration shrinks by 1000 ms per circle and is clamped at 0. With the default 3428
            // ms, circle 1 runs 2428 ms after an 800 ms delay, and circle 4 would get 0.
            scaleXAnimator.setDuration(Math.max(0, rippleDuration - (i * 1000)));
            scaleXAnimator.setInterpolator(interpolator);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, rippleScale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * rippleDelay);
            scaleYAnimator.setDuration(Math.max(0, rippleDuration - (i * 1000)));
            scaleYAnimator.setInterpolator(interpolator);
            animators.add(scaleYAnimator);

            // Opacity goes from 0.2 to fully transparent over each cycle, so each circle fades as
            // it grows.
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 0.2f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * rippleDelay);
            alphaAnimator.setDuration(Math.max(0, rippleDuration - (i * 1000)));
            alphaAnimator.setInterpolator(interpolator);
            animators.add(alphaAnimator);
        }

        animatorSet.playTogether(animators);

    }

    public boolean isAnimationRunning() {
        return animationRunning;
    }

    public void startRippleAnimation() {
        if (!isAnimationRunning()) {
            for (RippleCircleView rippleView : rippleViews) {
                // Circles start invisible from their constructor and become visible only here.
                rippleView.setVisibility(VISIBLE);
            }
            animatorSet.start();
            animationRunning = true;
        }
    }

    public void stopRippleAnimation() {
        if (isAnimationRunning()) {
            // Ending the set leaves the circle views visible; only the animators stop.
            animatorSet.end();
            animationRunning = false;
        }
    }

    private class RippleCircleView extends View {

        public RippleCircleView(Context context) {
            super(context);
            this.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the smaller side, minus the stroke width. For example, an 88 px
            // square with a 4 px stroke gives a circle of radius 40 centred at (44,44).
            int radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - rippleStrokeWidth, paint);
        }
    }

}
