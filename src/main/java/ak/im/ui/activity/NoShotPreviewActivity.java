/*
 * Shows a full-screen preview of an anti-screenshot image message and lets the user choose between
 * an animated effect and an eraser effect before sending. onCreate secures the window outside
 * debug builds, then init pulls the pending message and binds the views. loadImage fetches the
 * bitmap off the main thread, and for anti-shot messages loadPreviewFrames builds the zoomed,
 * blurred and frame bitmaps on a worker thread before wiring the buttons on the UI thread. The
 * chosen effect is written into the message attachment and returned as the activity result, and
 * releaseBitmaps frees the bitmaps and effect views on back, title back, send and destroy.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import app.im.BroadcastActions;
import im.ui.view.CanvasEraserView;
import im.ui.view.ZoomBitmapView;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.BitmapUtils;
import ak.im.utils.DensityUtil;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.ScreenUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.event.ToastEvents;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import rx.RxObserver;

/**
 * 抗截屏效果预览界面
 */
public class NoShotPreviewActivity extends ActivitySupport {
	/**
	 * Holds "animation_no_shot_type" or "erase_no_shot_type" after a button tap; null means no
	 * choice yet, which the send handler treats like the animation effect.
	 */
	private String noShotType = null;
	private ChatMessage message = null;
	private Bitmap sourceBitmap;
	/**
	 * zoomedBitmap, lightBitmap and icon are written on the worker thread in loadPreviewFrames and
	 * recycled in releaseBitmaps, which nulls each field so a second call skips it.
	 */
	private Bitmap zoomedBitmap;
	private Bitmap lightBitmap;
	private Bitmap icon;

	private Context appContext;
	private RelativeLayout previewLayout;
	private Button defaultButton;
	private Button eraserButton;
	private CanvasEraserView eraserView;
	private ZoomBitmapView animationView;
	private TextView sendView;
	private TextView titleBackView;

	private void applyTitleStyle() {
		View main_head = findViewById(R.id.main_head);
		// Secure mode picks the sec_ colour and selectors for the header and both title buttons;
		// titleBackView and sendView must already be bound by init.
		if (AKeyManager.isSecurity()) {
			main_head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
			sendView.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			main_head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
			sendView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	private void loadPreviewFrames(final Bitmap imgBitmap) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Fits the image to the full screen width and the screen height minus 115 dp, the
				// same height later given to the eraser view, so both effects draw at one size.
				zoomedBitmap = ImageUtil.zoomBitmapV2(imgBitmap, ScreenUtils.screenWidth(), ScreenUtils.screenHeight() - DensityUtil.dip2px(115.0F));
				Bitmap blurBitmap = BitmapUtils.blur(getApplicationContext(), zoomedBitmap);
				List<Bitmap> frames = BitmapUtils.getImageFrames(zoomedBitmap, blurBitmap, context);
				// Read on the worker thread so the UI runnable only needs the captured int.
				final int originTextLen = message.getAttachment().getOriginTextLen();
				icon = BitmapUtils.makeIcon(context);
				lightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fingerlight);
				// If any of these is null, no effect view is built and the buttons get no
				// listeners.
				if (frames == null || blurBitmap == null || zoomedBitmap == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getIBaseActivity().dismissPGDialog();
						// A zero original text length builds the animation view with its flag
						// false; any other length passes true.
						if (originTextLen == 0) {
							animationView = new ZoomBitmapView(context, frames, false, icon);
						} else {
							animationView = new ZoomBitmapView(context, frames, true, icon);
						}
						// Puts the surface above the window and makes it translucent so the frames
						// show over the layout instead of an opaque surface.
						animationView.setZOrderOnTop(true);
						animationView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
						// The eraser view is built now but only added to the layout when the
						// eraser button is tapped; the animation view is shown first.
						eraserView = new CanvasEraserView(context, zoomedBitmap, blurBitmap, lightBitmap, icon, ScreenUtils.screenHeight() - DensityUtil.dip2px(115.0F));
						previewLayout.addView(animationView);
						defaultButton.setBackgroundResource(R.drawable.flash_green);
						defaultButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								defaultButton.setBackgroundResource(R.drawable.flash_green);
								eraserButton.setBackgroundResource(R.drawable.natural_write);
								// Clears the layout before adding so only one effect view is
								// attached at a time; switching back reuses the same view
								// instances.
								previewLayout.removeAllViewsInLayout();
								previewLayout.addView(animationView);
								noShotType = "animation_no_shot_type";
							}
						});
						eraserButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								defaultButton.setBackgroundResource(R.drawable.flash_white);
								eraserButton.setBackgroundResource(R.drawable.natural_green);
								previewLayout.removeAllViewsInLayout();
								previewLayout.addView(eraserView);
								noShotType = "erase_no_shot_type";
							}
						});
						sendView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								stopAnimation();
								Intent intent = new Intent();
								String effect = "gesture";
								// No choice or the animation gives "default"; the eraser gives
								// "gesture".
								if ("animation_no_shot_type".equals(noShotType) || noShotType == null) {
									effect = "default";
								}
								message.getAttachment().setNoshotEffect(effect);
								// The message itself goes back as the result extra under
								// no_shot_type_key.
								intent.putExtra("no_shot_type_key", message);
								setResult(RESULT_OK, intent);
								releaseBitmaps();
								finish();
							}
						});
					}
				});
			}
		}).start();
	}

	private void stopAnimation() {
		if (animationView != null) {
			animationView.setRun(false);
		}
	}

	private void closePreview() {
		finish();
		// Passing 0, 0 after finish removes the exit transition animation.
		overridePendingTransition(0, 0);
	}

	private void init() {
		String tmpMsgKey = getIntent().getStringExtra("message.im.key");
		// The message comes from MessageManager's temporary store by the key in the intent;
		// loadImage and the send handler both read it, so init must run first.
		message = MessageManager.getTmpMsg(tmpMsgKey);
		previewLayout = (RelativeLayout) findViewById(R.id.noshot_preview_layout);
		defaultButton = (Button) findViewById(R.id.noshot_default);
		eraserButton = (Button) findViewById(R.id.noshot_eraser);
		sendView = (TextView) findViewById(R.id.noshot_send);
		titleBackView = (TextView) findViewById(R.id.tv_title_back);
		titleBackView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				releaseBitmaps();
				closePreview();
			}
		});
		// The dialog is dismissed only inside the UI runnable of loadPreviewFrames.
		getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.loading_no_shot_effect));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF); // 屏幕灭屏广播
		intentFilter.addAction(BroadcastActions.NO_SHOT_FILTER_ACTION);
	
	}

	/**
	 * Called from back, the title back button, send and onDestroy; the bitmap fields are nulled
	 * after recycling, so the later onDestroy call does not recycle them again.
	 */
	private void releaseBitmaps() {
		if (animationView != null) {
			animationView.setRun(false);
			animationView.bitmapRecycle();
		}
		if (eraserView != null) {
			eraserView.setNoShotEraserStop();
			eraserView.bitmapRecycle();
		}
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
		if (lightBitmap != null) {
			lightBitmap.recycle();
			lightBitmap = null;
		}
		if (zoomedBitmap != null) {
			zoomedBitmap.recycle();
			zoomedBitmap = null;
		}
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
	}

	private void loadImage() {
		// An antiShot value of 1 loads the original URI; any other value loads the source URI.
		final String uri = (this.message.getAttachment().getAntiShot() == 1) ? this.message.getAttachment().getOriginUri() : this.message.getAttachment().getSrcUri();
		// Decoding runs on the io scheduler and results arrive on the main thread.
		GardeRexUtils.loadBitmapWithRx(uri).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<Bitmap>() {
					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						Log.w("NoShotPreviewActivity", "load error");
						// A failed load shows a toast through the event bus and closes the
						// preview.
						EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.load_failed)));
						finish();
					}

					@Override
					public void onNext(Bitmap bitmap) {
						sourceBitmap = bitmap;
						Log.d("NoShotPreviewActivity", "image load onLoadingComplete: ");
						// Frames are built only for antiShot 1; otherwise the bitmap is stored but
						// no effect view is made.
						if (message.getAttachment().getAntiShot() == 1) {
							loadPreviewFrames(bitmap);
						}
					}

					@Override
					public void onComplete() {
					}
				});
	}

	@Override
	public void onBackPressed() {
		releaseBitmaps();
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE blocks screenshots and screen recording of this window outside debug builds.
		if (!AKApplication.isAppDebug()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_noshot_preview);
		// init must precede loadImage, which reads message, and applyTitleStyle, which uses the
		// views bound in init.
		init();
		this.appContext = this;
		loadImage();
		applyTitleStyle();

	}

	@Override
	protected void onDestroy() {
		releaseBitmaps();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
