/*
 * A TextView that takes over its own touch dispatch to tell a tap, a long press and a fast swipe
 * apart. A down posts a delayed long-press check, and moving past a small slop cancels it. On an
 * up without a long press, a fling above the system minimum velocity finishes the hosting
 * Activity. A slow release instead broadcasts CHAT_CONTENT_CLICK and passes the event to TextView
 * touch handling. If that handling throws, the text is handed to an email, dial or web-search
 * intent instead.
 */
package im.ui.view;

import app.im.BroadcastActions;
import app.im.ContextBroadcaster;
import ak.im.utils.Log;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.regex.Pattern;

public class ChatContentTextView extends TextView {

	private Context context;
	/**
	 * Created lazily on the first event and fed every event; it is not recycled in this class.
	 */
	private VelocityTracker velocityTracker;
	private boolean moved = false;
	private int downX = 0;
	private int downY = 0;

	/**
	 * Counts outstanding long-press callbacks so that only the one from the latest down can fire.
	 */
	private int pressCount = 0;
	private boolean released = false;
	private boolean longPressTriggered = false;
	private int maxVelocity;
	private int minVelocity;

	public ChatContentTextView(Context context) {
		this(context, null);
	}

	public ChatContentTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChatContentTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Kept for the fling path, which casts it to Activity, so that path needs the view built
		// with an Activity context.
		this.context = context;
		this.maxVelocity = ViewConfiguration.getMaximumFlingVelocity();
		this.minVelocity = ViewConfiguration.getMinimumFlingVelocity();
	}

	private void cancelPress() {
		this.released = true;
		removeCallbacks(longPressRunnable);
		this.pressCount = 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.w("ChatContentTextView",
				"dispatch touch event in chat content view,a:" + ev.getAction() + ",x:" + ev.getX());
		if (null == velocityTracker) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressCount++;
			moved = false;
			longPressTriggered = false;
			released = false;
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			// Returning true on down is what makes the later move and up events arrive here.
			postDelayed(longPressRunnable,
					ViewConfiguration.getLongPressTimeout());
			return true;
		case MotionEvent.ACTION_UP:
			released = true;
			if (!longPressTriggered) {
				if (null == velocityTracker) {
					velocityTracker = VelocityTracker.obtain();
				}
				VelocityTracker tracker = velocityTracker;
				int pointId = ev.getPointerId(0);
				// Units of 1000 give pixels per second, capped at the system maximum fling
				// velocity.
				tracker.computeCurrentVelocity(1000, maxVelocity);
				float yVelocity = tracker.getYVelocity(pointId);
				float xVelocity = tracker.getXVelocity(pointId);
				if ((Math.abs(yVelocity) > minVelocity)
						|| (Math.abs(xVelocity) > minVelocity)) {
					((Activity) context).finish();
					return true;
				} else {
					try {
						ContextBroadcaster.get().sendBroadcast(new Intent(BroadcastActions.CHAT_CONTENT_CLICK));
						return super.onTouchEvent(ev);
					} catch (java.lang.Exception e) {
						e.printStackTrace();
						Log.d("ChatContentTextView", "e:"
								+ e.getMessage());
						// The exception message picks the intent; a match launches ACTION_SEND
						// with the text as the email extra.
						if (e.getMessage().contains("x@x")) {
							String[] str = { getText().toString() };
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_EMAIL, str);
							context.startActivity(intent);
						} else {
							Pattern pat = Pattern.compile("[^0-9]");
							String num = pat.matcher(getText().toString())
									.replaceAll("").trim();
							// More than four digits left after stripping non-digits are dialed.
							// For example, "call 555-12345" reduces to 55512345 and opens the
							// dialer; shorter results go to a web search instead.
							if (num.length() > 4) {
								Uri uri = Uri.parse("tel:"
										+ pat.matcher(getText().toString())
												.replaceAll("").trim());
								Log.i("ChatContentTextView", "match number br.");
								Intent it = new Intent(Intent.ACTION_DIAL, uri);
								context.startActivity(it);
							} else {
								Log.i("ChatContentTextView", "this is web");
								Intent lIntent = new Intent();
								lIntent.setAction("android.intent.action.WEB_SEARCH");
								lIntent.putExtra(SearchManager.QUERY, getText()
										.toString());
								context.startActivity(lIntent);
							}
						}
						return true;
					}
				}

			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved) {
				int clickX = (int) ev.getX();
				int clickY = (int) ev.getY();
				// Movement of more than 12 pixels on either axis counts as a drag and cancels the
				// pending long press.
				if ((Math.abs(this.downX - clickX) > 12) || (Math.abs(clickY - this.downY) > 12)) {
					moved = true;
					Log.d("ChatContentTextView",
							"y more mDownY or x more mDownX");
					removeCallbacks(longPressRunnable);
					pressCount = 0;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelPress();
			break;
		default:
			Log.w("ChatContentTextView", "release click event,code:" + ev.getAction());
			cancelPress();
			break;
		}
		return false;
	}

	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// For example, two quick downs leave pressCount at 2; the first callback lowers it to
			// 1 and does nothing, and only the second can trigger the long click.
			pressCount--;
			if (pressCount <= 0 && !released && !moved) {
				longPressTriggered = true;
				performLongClick();
			} else {
				longPressTriggered = false;
			}
		}
	};

}
