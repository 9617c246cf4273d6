/*
 * A SurfaceView that cycles through a list of bitmaps on a background thread and draws an overlay
 * bitmap on top. The current bitmap can be dragged and pinch-zoomed. The view state is srcRect, a
 * region in bitmap pixels centered on centerX/centerY and sized by scale, and dstRect, the area it
 * fills in view pixels. updateRects derives both rectangles from scale and view size, and
 * clampOffset keeps srcRect inside the bitmap. Surface callbacks start and stop the drawing thread
 * and refit on size changes. Touch handling and drawing share this state through synchronized
 * methods.
 */
package im.ui.view;

import ak.im.utils.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class ZoomBitmapView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private void resetZoom() {
		// Multiplies scale by bitmap height over screen height, clamps the result to [1,
		// maxScale], then sets centerY to half the view height before clamping. Example: a 3000 px
		// tall bitmap on a 1500 px screen turns scale 1 into 2.
		float sc = (float) this.bitmapHeight / (float) ScreenUtils.screenHeight();
		this.scale *= sc;
		if (this.scale > this.maxScale) {
			this.scale = this.maxScale;
		}
		if (this.scale < 1.0f) {
			this.scale = 1.0f;
		}
		updateRects();
		this.centerY = this.viewHeight / 2;
		clampOffset();

	}

	private void clampOffset() {
		// Keeps the size of srcRect and shifts it on each axis so it lies inside the bitmap,
		// moving the center with it. Example: bitmap width 1000, srcWidth 400, centerX 100 gives
		// centerX 200, left 0, right 400.
		int srcWidth = this.srcRect.right - this.srcRect.left;
		int srcHeight = this.srcRect.bottom - this.srcRect.top;

		if (this.centerX - (srcWidth / 2) < 0) {//左边越界
			this.centerX = srcWidth / 2;
			this.srcRect.left = 0;
			this.srcRect.right = srcWidth;
		} else if (this.centerX + (srcWidth / 2) >= this.bitmapWidth) {
			this.centerX = this.bitmapWidth - srcWidth / 2;
			this.srcRect.right = this.bitmapWidth;
			this.srcRect.left = this.bitmapWidth - srcWidth;
		} else {
			this.srcRect.left = this.centerX - srcWidth / 2;
			this.srcRect.right = this.srcRect.left + srcWidth;
		}

		if (this.centerY - (srcHeight / 2) < 0) {//上边越界
			this.centerY = srcHeight / 2;
			this.srcRect.top = 0;
			this.srcRect.bottom = srcHeight;
		} else if (this.centerY + (srcHeight / 2) >= this.bitmapHeight) {//底部越界
			this.centerY = this.bitmapHeight - srcHeight / 2;
			this.srcRect.bottom = this.bitmapHeight;
			this.srcRect.top = this.bitmapHeight - srcHeight;
		} else {
			this.srcRect.top = this.centerY - srcHeight / 2;
			this.srcRect.bottom = this.srcRect.top + srcHeight;
		}
	}

	private void updateRects() {
		float dstLeft, dstTop, dstRight, dstBottom;
		int dstWidth, dstHeight;

		// Calculate the "visible" area within the view
		int vWidth = this.viewWidth;
		int vHeight = this.viewHeight;
		// The bitmap is first fitted inside the view at its own aspect ratio. Scale then enlarges
		// it up to the view size, and the result is centered as dstRect. Example: in a 1080x1920
		// view, a 1000x1000 bitmap fits at 1080x1080, and at scale 2 it is capped to 1080x1920.
		float bitmapWidthRatio = this.bitmapWidth * 1.0f / this.bitmapHeight;
		float viewRatio = vWidth * 1.0f / vHeight;
		if (bitmapWidthRatio < viewRatio) {
			dstHeight = vHeight;
			dstWidth = (int) (dstHeight * bitmapWidthRatio);
		} else {
			dstWidth = vWidth;
			dstHeight = (int) (dstWidth / bitmapWidthRatio);
		}

		if (this.scale > 1.0f) {
			dstWidth *= this.scale;
			dstHeight *= this.scale;
			if (dstWidth > vWidth) dstWidth = vWidth;
			if (dstHeight > this.viewHeight) dstHeight = this.viewHeight;
		} else {
			// A scale at or below 1 is forced to 1, so the image never shrinks below the fitted
			// size.
			this.scale = 1.0f;
		}
		dstLeft = (vWidth - dstWidth) / 2;
		dstTop = (this.viewHeight - dstHeight) / 2;
		dstRight = dstLeft + dstWidth;
		dstBottom = dstTop + dstHeight;
		this.dstRect.left = (int) dstLeft;
		this.dstRect.top = (int) dstTop;
		this.dstRect.right = (int) dstRight;
		this.dstRect.bottom = (int) dstBottom;

		float dstRatio = dstWidth * 1.0f / dstHeight;

		int srcWidth, srcHeight;
		// srcRect takes the bitmap region with the same aspect ratio as dstRect, reduced by scale.
		// Continuing the example: dstRatio 0.5625 is not above 1, so srcWidth = 1000/2 = 500 and
		// srcHeight = (int)(500/0.5625) = 888.
		if (dstRatio > bitmapWidthRatio) {
			srcHeight = (int) (this.bitmapHeight / this.scale);
			srcWidth = (int) (srcHeight * dstRatio);
		} else {
			srcWidth = (int) (this.bitmapWidth / this.scale);
			srcHeight = (int) (srcWidth / dstRatio);
		}

		this.srcRect.left = this.centerX - srcWidth / 2;
		this.srcRect.top = this.centerY - srcHeight / 2;
		this.srcRect.right = this.srcRect.left + srcWidth;
		this.srcRect.bottom = this.srcRect.top + srcHeight;

		// 叠加图：宽度为view的三分之一，水平居中，底部距目标区域20像素
		int Width = this.viewWidth;

		// Example: view width 1080 and a 300x100 overlay give left 360, right 720 and height
		// 100*1080/3/300 = 120.
		this.overlayDstRect.left = Width / 3;
		this.overlayDstRect.top = (int) dstBottom - this.overlayBitmap.getHeight() * this.viewWidth / 3 / this.overlayBitmap.getWidth() - 20;
		this.overlayDstRect.right = this.overlayDstRect.left * 2;
		this.overlayDstRect.bottom = this.overlayDstRect.top + this.overlayBitmap.getHeight() * this.viewWidth / 3 / this.overlayBitmap.getWidth();

	}

	// 拖动
	private void dragBy(MotionEvent event) {
		PointF input = new PointF();
		input.set(event.getX(), event.getY());
		// The center moves opposite to the finger, so the image follows it. lastTouch is replaced
		// each time, so each call applies only the movement since the last applied point.
		float dx = input.x - this.lastTouch.x;
		float dy = input.y - this.lastTouch.y;
		this.lastTouch = input;

		this.centerX = (int) (this.centerX - dx);
		this.centerY = (int) (this.centerY - dy);
		clampOffset();
	}

	public ZoomBitmapView(Context context, List<Bitmap> bitmaps, boolean fitOnSize, Bitmap overlay) {
		super(context);
		// Requires a non-empty list, since the first bitmap is set and drawn immediately.
		// initPending makes the first surfaceChanged apply resetZoom when fitOnSize is true.
		this.holder = getHolder();
		this.holder.addCallback(this);
		this.bitmaps = bitmaps;
		this.overlayBitmap = overlay;
		this.fitOnSize = fitOnSize;
		this.initPending = true;
		setBitmap(this.bitmaps.get(0));
	}

	private synchronized void drawFrame() {
		// Clears to transparent, draws the current bitmap only while running, and always draws the
		// overlay. Posting sits in its own try, so a drawing failure still unlocks the canvas.
		Canvas canvas = this.holder.lockCanvas();
		if (this.holder != null && canvas != null) {
			try {
				// 绘制多张图片的关键是清掉
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				if (isRun()) {
					canvas.drawBitmap(this.currentBitmap, this.srcRect, this.dstRect, null);
				}
				canvas.drawBitmap(this.overlayBitmap, this.overlaySrcRect, this.overlayDstRect, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				this.holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void resetToFit() {
		// maxScale is four times the smaller bitmap-to-view ratio, and at least 1. Example: a
		// 4000x3000 bitmap in a 1000x2000 view has ratios 4 and 1.5, giving maxScale 6. The center
		// moves back to the middle of the bitmap.
		float vWidthRatio = this.bitmapWidth * 1.0f / this.viewWidth;
		float vHeightRatio = this.bitmapHeight * 1.0f / this.viewHeight;
		this.maxScale = Math.max(1.0f, Math.min(vHeightRatio, vWidthRatio) * 4.0f);
		this.scale = 1.0f;
		this.centerX = this.bitmapWidth / 2;
		this.centerY = this.bitmapHeight / 2;
		this.overlaySrcRect.set(0, 0, this.overlayBitmap.getWidth(), this.overlayBitmap.getHeight());
		updateRects();
	}

	private void drawStatic() {
		// Draws on black without the overlay; lockCanvas returns null before the surface exists,
		// and then nothing is drawn.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null && this.currentBitmap != null) {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(this.currentBitmap, this.srcRect, this.dstRect, null);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	private float pointerDistance(MotionEvent event) {
		// Needs at least two pointers; it measures between pointers 0 and 1.
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	// 缩放
	private void zoomBy(MotionEvent event) {
		// Scales by the ratio of the new pointer spacing to the previous one, then clamps to [1,
		// maxScale]. Example: a spacing change from 200 to 220 multiplies scale by 1.1.
		float dist = pointerDistance(event);
		float factor = dist / this.lastSpacing;
		this.lastSpacing = dist;

		this.scale *= factor;
		if (this.scale > this.maxScale) {
			this.scale = this.maxScale;
		}
		if (this.scale < 1.0f) {
			this.scale = 1.0f;
		}

		updateRects();
		clampOffset();
	}


	private void setBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		this.currentBitmap = bitmap;
		// Only a change in dimensions triggers a refit, which resets zoom and center; a bitmap of
		// the same size keeps the current view.
		if (this.bitmapHeight != this.currentBitmap.getHeight() || this.bitmapWidth != this.currentBitmap.getWidth()) {
			this.bitmapHeight = this.currentBitmap.getHeight();
			this.bitmapWidth = this.currentBitmap.getWidth();
			resetToFit();
		}
		drawStatic();
	}

	// 回收所有位图
	public synchronized void bitmapRecycle() {
		// Afterwards bitmaps is null, so the next getNextBitmap throws and run returns, ending the
		// drawing thread.
		if (null != this.bitmaps) {
			for (int i = 0; i < this.bitmaps.size(); i++) {
				if (null != this.bitmaps.get(i)) {
					this.bitmaps.get(i).recycle();
				}
			}
			this.bitmaps = null;
		}

		if (null != this.currentBitmap) {
			this.currentBitmap.recycle();
			this.currentBitmap = null;
		}
	}

	private Bitmap getNextBitmap() {
		// Returns the bitmap at the current index and then advances the index, wrapping to 0; with
		// 3 bitmaps the order is 0, 1, 2, 0, and so on.
		int before = this.bitmapIndex;
		if (this.bitmapIndex + 1 < this.bitmaps.size()) {
			this.bitmapIndex++;
		} else {
			this.bitmapIndex = 0;
		}
		return this.bitmaps.get(before);
	}

	public boolean isRun() {
		return this.running;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		float dist;

		// Masking with 255 keeps only the action code and drops the pointer-index bits, so
		// secondary pointer events match their cases.
		switch (event.getAction() & 255) {
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				this.touchMode = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				dist = pointerDistance(event);
				// A second pointer closer than 10 px is ignored, so a near-zero spacing never
				// becomes the zoom baseline.
				if (dist > 10.0f) {
					this.touchMode = 2;
					this.lastSpacing = dist;
				}
				break;

			case MotionEvent.ACTION_DOWN:
				this.lastTouch.set(event.getX(), event.getY());
				this.touchMode = 1;
				break;

			case MotionEvent.ACTION_MOVE:
				if (this.touchMode == 1) {
					// Moves under 10 px leave lastTouch unchanged, so small moves add up until
					// they pass the threshold.
					if (Math.abs(event.getX() - this.lastTouch.x) >= 10.0F || Math.abs(event.getY() - this.lastTouch.y) >= 10.0F) {
						dragBy(event);
					}
				} else if (event.getPointerCount() != 1) {
					zoomBy(event);
				}
				break;
		}
		return true;
	}

	@Override
	public void run() {
		// Each pass sleeps 1 ms, advances to the next bitmap and draws it. When running turns
		// false, a last drawFrame skips the bitmap and draws only the overlay.
		while (this.running) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				this.currentBitmap = getNextBitmap();
			} catch (Exception e) {
				return;
			}
			drawFrame();
		}
		drawFrame();
	}

	public void setRun(boolean running) {
		this.running = running;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// resetToFit recomputes dstRect right after this. The fitOnSize zoom applies only on the
		// first change; later changes refit at scale 1.
		this.dstRect.set(0, 0, width, height);
		this.viewHeight = height;
		this.viewWidth = width;
		if (this.fitOnSize && this.initPending) {
			resetToFit();
			resetZoom();
			this.initPending = false;
		} else {
			resetToFit();
		}
		if (this.currentBitmap != null) {
			drawStatic();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// running is set before the thread starts, so its loop runs; surfaceDestroyed clears the
		// flag to stop it.
		this.running = true;
		new Thread(this).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.running = false;
	}

	private PointF lastTouch;
	private Rect overlayDstRect;
	private Rect overlaySrcRect;
	private float maxScale;
	private float scale;
	private Bitmap currentBitmap;
	private int centerX;
	private int centerY;
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * Volatile because the drawing thread reads it while the UI callbacks write it.
	 */
	private volatile boolean running;
	private List<Bitmap> bitmaps;
	private int bitmapIndex;
	private float lastSpacing;
	private SurfaceHolder holder;
	private Rect srcRect;
	private Rect dstRect;
	// 0 无操作, 1 拖动, 2 缩放
	private int touchMode;
	private int viewWidth;
	private int viewHeight;
	private boolean fitOnSize;
	private boolean initPending;
	private Bitmap overlayBitmap;

	{
		// This instance initializer runs before the constructor body, so the rectangles and
		// lastTouch already exist when the constructor calls setBitmap.
		this.touchMode = 0;
		this.maxScale = 4.0f;
		this.scale = 1.0f;
		this.srcRect = new Rect();
		this.dstRect = new Rect();
		this.overlaySrcRect = new Rect();
		this.overlayDstRect = new Rect();
		this.lastTouch = new PointF();
		this.lastSpacing = 0.0f;
		this.running = true;
		this.bitmapIndex = 0;
	}
}
