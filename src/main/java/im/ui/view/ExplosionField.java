package im.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Transparent layer over a window that breaks a view into coloured particles which fly apart and
 * fade, while the view itself shrinks away (the end of a burn-after-reading message).
 */
public class ExplosionField extends View {
    private static final long DURATION = 500;
    private static final int GRID = 16;
    private final List<Explosion> explosions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final int[] location = new int[2];

    public ExplosionField(Context context) {
        super(context);
    }

    public ExplosionField(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public ExplosionField(Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Adds a field over the whole content of the activity's window and returns it. */
    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup root = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField field = new ExplosionField(activity);
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    /** Explodes the view: particles from its pixels fly out and the view ends invisible. */
    public void explode(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.setVisibility(INVISIBLE);
            return;
        }
        Rect bounds = new Rect();
        getLocationOnScreen(location);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        bounds.set(viewLocation[0] - location[0], viewLocation[1] - location[1],
                viewLocation[0] - location[0] + view.getWidth(), viewLocation[1] - location[1] + view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(DURATION / 2)
                .withEndAction(() -> view.setVisibility(INVISIBLE)).start();

        Explosion explosion = new Explosion(bitmap, bounds);
        explosions.add(explosion);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.setInterpolator(new AccelerateInterpolator(0.6f));
        animator.addUpdateListener(a -> {
            explosion.progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                explosions.remove(explosion);
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion explosion : explosions) {
            float p = explosion.progress;
            for (Particle particle : explosion.particles) {
                paint.setColor(particle.color);
                paint.setAlpha((int) (Color.alpha(particle.color) * (1f - p)));
                float x = particle.x + particle.dx * p;
                float y = particle.y + particle.dy * p + particle.gravity * p * p;
                canvas.drawCircle(x, y, particle.radius * (1f - p * 0.5f), paint);
            }
        }
    }

    private final class Explosion {
        final List<Particle> particles = new ArrayList<>();
        float progress;

        Explosion(Bitmap bitmap, Rect bounds) {
            float cellW = bounds.width() / (float) GRID;
            float cellH = bounds.height() / (float) GRID;
            float spread = Math.max(bounds.width(), bounds.height());
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    int px = (int) Math.min(bitmap.getWidth() - 1, (j + 0.5f) * cellW);
                    int py = (int) Math.min(bitmap.getHeight() - 1, (i + 0.5f) * cellH);
                    int color = bitmap.getPixel(px, py);
                    if (Color.alpha(color) == 0) {
                        continue;
                    }
                    Particle particle = new Particle();
                    particle.color = color;
                    particle.x = bounds.left + px;
                    particle.y = bounds.top + py;
                    particle.dx = (random.nextFloat() - 0.5f) * spread;
                    particle.dy = (random.nextFloat() - 0.8f) * spread;
                    particle.gravity = spread * 0.6f;
                    particle.radius = Math.max(2f, Math.min(cellW, cellH) / 2f);
                    particles.add(particle);
                }
            }
            bitmap.recycle();
        }
    }

    private static final class Particle {
        int color;
        float x;
        float y;
        float dx;
        float dy;
        float gravity;
        float radius;
    }
}
