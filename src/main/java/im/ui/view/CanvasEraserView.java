/*
 * Shows topBitmap as a cover over bottomBitmap and lets the user rub the cover away with a finger;
 * each rubbed segment later fades back in. Until the first drag, a background thread slides
 * overlayBitmap back and forth across the cover and asks the handler to redraw. Drag segments are
 * painted into an off-screen stroke bitmap that onDraw XORs against the cover, and each segment is
 * also queued in PathCache with a two-second delay. When that delay ends, the cache's daemon
 * thread pushes the segment into a lock-guarded queue and messages the handler, which repaints it
 * fainter and re-queues it until it is wiped.
 */
package im.ui.view;

import ak.im.utils.CacheItem;
import ak.im.utils.DelayedCacheEntry;
import ak.im.utils.DensityUtil;
import ak.im.utils.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CanvasEraserView extends View {
    /**
     * Drawn at the cover's offsets underneath topBitmap and revealed wherever the stroke bitmap
     * cancels the cover.
     */
    private Bitmap bottomBitmap = null;
    private Bitmap topBitmap = null;
    private PointF lastPoint = new PointF();
    /**
     * Segments whose delay has ended, waiting for the handler; addPath fills it on the daemon
     * thread and getNextPath empties it, both under lock.
     */
    private Queue pathQueue = new LinkedList();
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * Same size as bottomBitmap; opaque where the user has rubbed, and lower in alpha along
     * segments that are fading back.
     */
    private Bitmap strokeBitmap = null;
    private Paint strokePaint = null;
    private Paint erasePaint = null;
    private Canvas strokeCanvas = null;
    /**
     * True until the first drag. While it is true the animation thread keeps looping, and onDraw
     * shows the cover with the sliding overlay instead of the erased view.
     */
    private boolean showingTopLayer = true;
    private boolean movingRight = true;
    /**
     * One-shot guard: a Thread can be started only once, so onMeasure starts the animation thread
     * only on its first pass.
     */
    private boolean animationPending = true;
    /**
     * Cleared by setNoShotEraserStop; while it is false, onDraw draws nothing of its own and the
     * handler drops fading segments without repainting them.
     */
    private boolean drawEnabled = true;
    private Rect bottomSrcRect = new Rect();
    private Rect bottomDstRect = new Rect();
    private Rect overlaySrcRect = new Rect();
    private Rect overlayDstRect = new Rect();
    private Bitmap overlayBitmap;
    private int topBitmapHeight;
    private int topBitmapWidth;
    private int overlayHeight;
    private int overlayWidth;
    private int bottomHeight;
    private int bottomWidth;
    private Bitmap bottomBitmapRef;
    private int offsetX;
    private int offsetY;
    /**
     * Replaced in the constructor by a width chosen from the screen height.
     */
    private int strokeWidth = 150;
    private int screenWidth;
    private int screenHeight;
    /**
     * Size of bottomBitmap; it sizes the stroke bitmap so that stroke coordinates line up with the
     * images drawn at the same offsets.
     */
    private RectF bounds;
    /**
     * Created in a field initializer, so it runs on the looper of the thread that constructs the
     * view. arg1 is 1 for a fade step and 2 for a plain redraw.
     */
    private Handler eraseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.arg1) {
                case 1:
                    // Blocks until a segment is queued; the daemon adds one before sending this
                    // message, and null means the wait was interrupted.
                    FadingPath fadingPath = CanvasEraserView.this.getNextPath();
                    if (fadingPath != null) {
                        if (drawEnabled) {
                            // A segment with alpha below 10 is wiped for good and not re-queued.
                            // Otherwise CLEAR wipes it, it is repainted 10 alpha lower and then
                            // re-queued. Starting from 255 this gives 25 repaints (245 down to 5)
                            // and a final wipe on the 26th message.
                            if (fadingPath.getAlpha() - 10 < 0) {
                                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                strokeCanvas.drawPath(fadingPath.getPath(), erasePaint);
                            } else {
                                fadingPath.setAlpha(fadingPath.getAlpha() - 10);
                                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                strokeCanvas.drawPath(fadingPath.getPath(), erasePaint);
                                // DST_OVER paints beneath what is left on the stroke canvas, so
                                // overlapping segments that are still stronger keep their pixels.
                                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                                erasePaint.setAlpha(fadingPath.getAlpha());
                                strokeCanvas.drawPath(fadingPath.getPath(), erasePaint);

                                // The 800-nanosecond delay hands the segment back almost at once
                                // for its next fade step.
                                pathCache.put("0", fadingPath, 800, TimeUnit.NANOSECONDS);
                            }

                            postInvalidate();
                        }
                    }
                    break;
                case 2:
                    postInvalidate();
                    break;
                default:
                    break;
            }
        }
    };
    private CanvasEraserView.PathCache pathCache;
    private Paint xorPaint;
    /**
     * Loops only while showingTopLayer is true: every 20 ms it moves the overlay 5 px and sends a
     * redraw message, and the first drag ends it.
     */
    private Thread animationThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (showingTopLayer) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (movingRight) {
                    // Bounces the overlay between offsetX / 2 and measuredWidth - offsetX,
                    // snapping to the edge when the next step would pass it. Example: with
                    // measuredWidth 1080 and offsetX 90, the left edge travels between 45 and 990.
                    if (overlayDstRect.left + 5 < measuredWidth - offsetX) {
                        overlayDstRect.left += 5;
                        overlayDstRect.right = overlayDstRect.left + overlayWidth;
                    } else {
                        movingRight = false;

                        overlayDstRect.left = measuredWidth - offsetX;
                        overlayDstRect.right = overlayDstRect.left + overlayWidth;
                    }

                } else {
                    if (overlayDstRect.left - 5 > offsetX / 2) {
                        overlayDstRect.left -= 5;
                        overlayDstRect.right = overlayDstRect.left + overlayWidth;
                    } else {
                        movingRight = true;

                        overlayDstRect.left = offsetX / 2;
                        overlayDstRect.right = overlayDstRect.left + overlayWidth;
                    }

                }

                // The handler only calls postInvalidate for arg1 2, so this tick just asks for a
                // redraw.
                Message message = new Message();
                message.arg1 = 2;
                eraseHandler.sendMessage(message);
            }
        }
    });
    private int measuredWidth;
    private int measuredHeight;

    /**
     * All four bitmaps must be non-null, since sizes are read from each of them here.
     * screenheight, not the measured view height, drives offsetY and the stroke width.
     */
    public CanvasEraserView(Context context, Bitmap bottomBitmap, Bitmap topBitmap, Bitmap
            overlayBitmap, Bitmap bottomBitmapRef, int screenheight) {
        super(context);

        this.topBitmap = topBitmap;

        this.bottomBitmap = bottomBitmap;
        this.overlayBitmap = overlayBitmap;
        this.bottomBitmapRef = bottomBitmapRef;

        bounds = new RectF(0, 0, bottomBitmap.getWidth(), bottomBitmap.getHeight());
        pathCache = new PathCache();

        topBitmapHeight = topBitmap.getHeight();
        topBitmapWidth = topBitmap.getWidth();
        overlayHeight = this.overlayBitmap.getHeight();
        overlayWidth = this.overlayBitmap.getWidth();
        bottomHeight = this.bottomBitmapRef.getHeight();
        bottomWidth = this.bottomBitmapRef.getWidth();

        screenWidth = ScreenUtils.screenWidth();
        screenHeight = screenheight;

        // Example: a screenheight of 800 falls in the middle band and gets a 40 dp stroke; 1000
        // also gets 40 dp because the test is strictly greater.
        if (screenheight > 1000)
            strokeWidth = DensityUtil.dip2px(60);
        else if (screenheight > 600)
            strokeWidth = DensityUtil.dip2px(40);
        else
            strokeWidth = DensityUtil.dip2px(30);

        // The offsets must exist before any drawing rect is built; the rects themselves wait until
        // onMeasure.
        computeOffsetY();
        computeOffsetX();

        // initCanvas needs bounds, set above, and initPaints reads strokeWidth, so both must
        // follow the size choice.
        initCanvas();
        initPaints();
    }

    /**
     * Returns null only if the waiting thread is interrupted; the lock is released in every case.
     */
    private FadingPath getNextPath() {
        lock.lock();
        try {
            while (pathQueue.isEmpty()) {
                condition.await();
            }

            return (FadingPath) pathQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return null;
    }

    private void computeOffsetX() {
        // Centres topBitmap horizontally; for example, a screen width of 1080 and a bitmap width
        // of 900 give 90.
        offsetX = (screenWidth - topBitmapWidth) / 2;
    }

    /**
     * Scales bottomBitmapRef into the middle third of the screen width, keeping its aspect ratio,
     * and places its bottom edge 20 px above the bottom of topBitmap. Example: width 1080 with a
     * 300 x 150 bitmap gives left 360, right 720 and height 180.
     */
    private void initBottomRects() {
        bottomDstRect.left = screenWidth / 3;
        bottomDstRect.top = offsetY + topBitmapHeight - (screenWidth * bottomHeight / 3) /
                bottomWidth - 20;
        bottomDstRect.right = (screenWidth * 2 / 3);
        bottomDstRect.bottom = bottomDstRect.top + (screenWidth * bottomHeight / 3) / bottomWidth;

        bottomSrcRect.left = 0;
        bottomSrcRect.top = 0;
        bottomSrcRect.right = bottomWidth;
        bottomSrcRect.bottom = bottomHeight;
    }

    /**
     * The overlay keeps its natural size, starts at offsetX / 2 and sits three eighths of the way
     * down topBitmap.
     */
    private void initOverlayRects() {
        overlayDstRect.left = offsetX / 2;
        overlayDstRect.top = offsetY + ((topBitmapHeight) * 3) / 8;
        overlayDstRect.right = overlayDstRect.left + overlayWidth;
        overlayDstRect.bottom = overlayDstRect.top + overlayHeight;

        overlaySrcRect.left = 0;
        overlaySrcRect.top = 0;
        overlaySrcRect.right = overlayWidth;
        overlaySrcRect.bottom = overlayHeight;
    }

    private void computeOffsetY() {
        offsetY = (screenHeight - topBitmapHeight) / 2;
    }

    private void initCanvas() {
        // strokeCanvas is set only when bounds is non-null; the constructor always sets bounds
        // before calling this.
        if (bounds != null) {
            int width = (int) bounds.width();
            int height = (int) bounds.height();

            if (strokeBitmap == null) {
                strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }

        if (strokeBitmap != null) {
            strokeCanvas = new Canvas(strokeBitmap);
        }
        strokeCanvas.drawColor(Color.TRANSPARENT);
    }

    /**
     * Round joins and caps let the short segments from consecutive move events meet without gaps;
     * a null paint is replaced by a new one.
     */
    private Paint configurePaint(Paint paint) {
        if (paint == null) {
            paint = new Paint();
        }

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        return paint;
    }

    private void initPaints() {
        erasePaint = new Paint();
        erasePaint = configurePaint(erasePaint);

        strokePaint = new Paint();
        strokePaint = configurePaint(strokePaint);

        xorPaint = new Paint();
        // XOR cancels the cover wherever the stroke bitmap is opaque and leaves it untouched where
        // the stroke bitmap is transparent.
        xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }

    /**
     * Called on the daemon thread; the signal wakes a getNextPath waiter. A null path is not
     * queued, but the signal is still sent.
     */
    public void addPath(FadingPath fadingPath) {
        lock.lock();

        if (fadingPath != null)
            pathQueue.add(fadingPath);

        condition.signal();
        lock.unlock();
    }

    /**
     * After this, onDraw skips all of its own drawing because topBitmap is null.
     */
    public void bitmapRecycle() {
        if (bottomBitmap != null) {
            bottomBitmap.recycle();
            bottomBitmap = null;
        }

        if (topBitmap != null) {
            topBitmap.recycle();
            topBitmap = null;
        }

        if (strokeBitmap != null) {
            strokeBitmap.recycle();
            strokeBitmap = null;
        }

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        if (bottomBitmapRef != null) {
            bottomBitmapRef.recycle();
            bottomBitmapRef = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (topBitmap != null) {
            if (drawEnabled) {
                // The top-layer branch draws the cover and the sliding overlay. The erased branch
                // draws bottomBitmap first, then the cover XORed with the strokes, so the bottom
                // image shows through the holes.
                if (showingTopLayer) {
                    canvas.drawBitmap(topBitmap, offsetX, offsetY, null);
                    canvas.drawBitmap(overlayBitmap, overlaySrcRect, overlayDstRect, null);
                } else {
                    canvas.drawBitmap(bottomBitmap, offsetX, offsetY, null);
                    // The layer confines the XOR to the cover; without it the strokes would also
                    // cancel the bottomBitmap drawn just before.
                    int layerCount = canvas.saveLayer(offsetX, offsetY, offsetX + bottomBitmap
                            .getWidth(), offsetY + bottomBitmap.getHeight(), null);
                    canvas.drawBitmap(topBitmap, offsetX, offsetY, null);
                    canvas.drawBitmap(strokeBitmap, offsetX, offsetY, xorPaint);
                    canvas.restoreToCount(layerCount);
                }

                // Drawn last in both branches, so the small bitmap stays on top of the erased
                // area.
                canvas.drawBitmap(bottomBitmapRef, bottomSrcRect, bottomDstRect, null);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The animation thread reads measuredWidth, so the rects and the thread are set up here
        // rather than in the constructor.
        if (!animationThread.isAlive()) {
            if (animationPending) {
                animationPending = false;
                initOverlayRects();
                initBottomRects();
                animationThread.start();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch points are shifted by the offsets into strokeBitmap coordinates, since
                // that bitmap is drawn at offsetX, offsetY.
                lastPoint.set(x - offsetX, y - offsetY);
                break;

            case MotionEvent.ACTION_MOVE:
                // The first move stops the overlay animation and switches onDraw to the erased
                // view.
                showingTopLayer = false;

                // Each move draws only the segment from the previous point, and that segment
                // becomes its own fading path.
                Path erasePath = new Path();

                erasePath.moveTo(lastPoint.x, lastPoint.y);
                erasePath.lineTo(x - offsetX, y - offsetY);
                strokeCanvas.drawPath(erasePath, strokePaint);

                FadingPath fadingPath = new FadingPath(255, erasePath);

                // The segment stays fully erased for two seconds before the daemon hands it to the
                // fade steps.
                pathCache.put("0", fadingPath, 2, TimeUnit.SECONDS);

                lastPoint.set(x - offsetX, y - offsetY);
                invalidate();
                break;
        }

        // Returning true for every event, including the down event, keeps move events coming to
        // this view.
        return true;
    }

    /**
     * Stops both the overlay loop and all of this view's own drawing.
     */
    public void setNoShotEraserStop() {
        drawEnabled = false;
        showingTopLayer = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A second attach while a daemon is still set starts no new thread.
        pathCache.startDaemon();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Interrupting the blocked take ends drainQueue, and clearing the field lets a later
        // attach start a fresh thread.
        pathCache.stopDaemon();
        super.onDetachedFromWindow();
    }

    /**
     * Holds each stroke until its delay expires, then hands it to pathQueue and posts one fade
     * message. The daemon thread runs while the view is attached to a window; it does not keep the
     * process alive and exits only when interrupted.
     */
    private class PathCache {
        private DelayQueue delayQueue = new DelayQueue();
        private Thread daemonThread;

        private void drainQueue() {
            try {
                while (true) {
                    // Take will block if there is no data available, and will take at least one
                    // entry
                    //  from the DelayQueue when available. If a take() returns an entry, it 
                    // should be expired already
                    DelayedCacheEntry entry = (DelayedCacheEntry) delayQueue.take();
                    if (entry != null) {
                        CacheItem item = entry.getItem();
                        // The segment is queued before the message is sent, so getNextPath finds
                        // it when the handler runs.
                        addPath((FadingPath) item.getPathValue());

                        Message message = new Message();
                        message.arg1 = 1;
                        eraseHandler.sendMessage(message);
                    }
                }
            } catch (InterruptedException iex) {
                return;
            }
        }

        public void put(String key, FadingPath pathValue, long delay, TimeUnit unit) {
            // Example: a delay of 2 seconds becomes 2,000,000,000 ns.
            long delayInNanos = TimeUnit.NANOSECONDS.convert(delay, unit);
            delayQueue.put(new DelayedCacheEntry(new CacheItem(key, pathValue), delayInNanos));
        }

        private void startDaemon() {
            if (daemonThread == null) {
                daemonThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PathCache.this.drainQueue();
                    }
                });
                daemonThread.setDaemon(true);
                daemonThread.setName("Cache Daemon");
                daemonThread.start();
            }
        }

        private void stopDaemon() {
            if (daemonThread != null) {
                daemonThread.interrupt();
                daemonThread = null;
            }
        }
    }

    /**
     * A stroke segment and the alpha it is repainted with; the alpha starts at 255 and drops by 10
     * with each fade step.
     */
    private class FadingPath {
        int alpha;
        Path path;

        public FadingPath(int aAlpha, Path aPath) {
            super();
            alpha = aAlpha;
            path = aPath;
        }

        public int getAlpha() {
            return alpha;
        }

        public Path getPath() {
            return path;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setPath(Path path) {
            this.path = path;
        }
    }
}
