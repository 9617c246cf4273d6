/*
 * Shows a clear icon in the end drawable slot while clearing is allowed, the field has focus and
 * it holds text, and clears the text when a touch lifts over that icon. Focus changes and each
 * text change recompute whether the icon shows.
 */
package im.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import androidx.annotation.NonNull;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.im.R;

/**
 * An input with a clear button at its end, shown while it has text and focus.
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearIcon;
    private boolean clearAllowed = true;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_input_clear);
        // setCompoundDrawablesRelative uses a drawable's existing bounds, so they are set once
        // here to the icon's intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // A later setOnFocusChangeListener from a caller replaces this one, after which focus
        // changes no longer update the icon.
        setOnFocusChangeListener((v, hasFocus) -> updateClearIcon());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateClearIcon();
    }

    private void updateClearIcon() {
        boolean show = clearAllowed && hasFocus() && getText() != null && getText().length() > 0;
        Drawable[] d = getCompoundDrawablesRelative();
        // Keeps the start, top and bottom drawables and swaps only the end one.
        setCompoundDrawablesRelative(d[0], d[1], show ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        // Only an ACTION_UP within one icon width of the padded right edge clears: width 300,
        // paddingEnd 10 and a 24 px icon mean x above 266. Clearing fires onTextChanged, which
        // hides the icon, and all other touches go to the normal handling.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingEnd() - end.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Allows or forbids the clear button (for an input that may not be changed). */
    public void setClearDrawableVisible(boolean visible) {
        clearAllowed = visible;
        updateClearIcon();
    }

    /** The text, never null (empty before any is set). */
    @NonNull
    @Override
    public Editable getText() {
        Editable text = super.getText();
        // With no text this returns a new empty Editable, so edits to it do not reach the field.
        return text != null ? text : Editable.Factory.getInstance().newEditable("");
    }
}
