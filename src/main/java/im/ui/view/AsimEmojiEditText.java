/*
 * An EditText that re-renders emoji images in its text on every change by passing the content,
 * size, alignment and text size to EmojiHelper.addEmojis. The attribute-based constructors read
 * the emoji settings and an optional hint from the Emojicon styleable. Every constructor hands the
 * application context, not the given one, to the superclass.
 */
package im.ui.view;

import ak.im.utils.ResourceUtils;
import ak.im.utils.EmojiHelper;
import app.im.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 
 * Emoji edittext class<br/>
 * 
 */
public class AsimEmojiEditText extends EditText {
	/**
	 * Pixel size passed to EmojiHelper; it falls back to the current text size when the attribute
	 * is absent.
	 */
	private int emojiconSize;
	private int textSize;
	/**
	 * Stays 0 under the single-argument constructor, which skips readAttributes.
	 */
	private int emojiconAlignment;
	private boolean useSystemDefault = false;

	public AsimEmojiEditText(Context context) {
		super(context.getApplicationContext());
		emojiconSize = (int) getTextSize();
		textSize = (int) getTextSize();
	}

	public AsimEmojiEditText(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		readAttributes(attrs, context);
	}

	public AsimEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		readAttributes(attrs, context);
	}

	private void readAttributes(AttributeSet attrs, Context context) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.Emojicon);
		emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize,
				getTextSize());
		emojiconAlignment = a
				.getInt(R.styleable.Emojicon_emojiconAlignment,
						DynamicDrawableSpan.ALIGN_BASELINE);
		useSystemDefault = a
				.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,
						false);
		// -1 marks an absent hint attribute, and the resolved string is applied only when it is
		// non-empty.
		int resourceId = a.getResourceId(R.styleable.Emojicon_hint, -1);
		if (resourceId != -1) {
			String hint = ResourceUtils.getString(context, resourceId);
			if (!TextUtils.isEmpty(hint)) {
				setHint(hint);
			}
		}
		a.recycle();
		textSize = (int) getTextSize();
		// Setting the current text again fires onTextChanged, so existing content is redrawn with
		// the attributes just read.
		setText(getText());
	}

	private void updateEmojis() {
		EmojiHelper.addEmojis(getContext()
				.getApplicationContext(), getText(), emojiconSize,
				emojiconAlignment, textSize, useSystemDefault);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		updateEmojis();
	}

	/**
	 * Set the size of emojicon in pixels.
	 */
	public void setEmojiconSize(int pixels) {
		// Takes effect on the current text at once.
		emojiconSize = pixels;
		updateEmojis();
	}

	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
	}
}
