/*
 * Shows text with its web addresses, e-mail addresses and phone numbers as tappable links. Every
 * text set on the view passes through setText, which finds those links and, when there are any,
 * shows them and makes sure taps reach them.
 */
package im.ui.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that turns the web addresses, e-mail addresses and phone numbers in its text into
 * links that open on a tap.
 */
public class AKLinkTextView extends AppCompatTextView {
    public AKLinkTextView(Context context) {
        super(context);
    }

    public AKLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AKLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty or null text has nothing to link, so it is passed on unchanged.
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        Spannable spannable = new SpannableString(text);
        // addLinks returns true only if it found at least one link. Text without links keeps the
        // caller's own buffer type.
        if (Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
            super.setText(spannable, BufferType.SPANNABLE);
            // Links respond to taps only under a LinkMovementMethod. The check keeps one that is
            // already set instead of setting it again on each call.
            if (!(getMovementMethod() instanceof LinkMovementMethod)) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            super.setText(text, type);
        }
    }
}
