/*
 * Builds a Dialog from akey_dialog_layout and hides its title and both buttons at first, so only
 * the parts a caller sets appear. Most setters return this, so they can be chained before show().
 * A check box is made in code and put right after the message; setJournal shows it, setCheck ticks
 * it and getChecked reads it. setView replaces the whole content, after which the other setters
 * still change the original views, but those views are no longer shown.
 */
package ak.view;

import app.im.R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The app's alert: a title, a message and up to two buttons.
 */
public class AKeyDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final TextView negativeButton;
    private final TextView positiveButton;
    /**
     * Made in code, not from the layout, and GONE until setJournal is called.
     */
    private final android.widget.CheckBox journalBox;

    public AKeyDialog(Context context) {
        super(context);
        setContentView(R.layout.akey_dialog_layout);
        titleView = findViewById(R.id.akey_dialog_title);
        messageView = findViewById(R.id.akey_dialog_message);
        negativeButton = findViewById(R.id.akey_dialog_negative);
        positiveButton = findViewById(R.id.akey_dialog_positive);
        journalBox = new android.widget.CheckBox(context);
        journalBox.setVisibility(View.GONE);
        android.view.ViewGroup body = (android.view.ViewGroup) messageView.getParent();
        // Index of the message plus one puts the box directly below the message in the same
        // parent; this cast needs the message's parent in the layout to be a ViewGroup.
        body.addView(journalBox, body.indexOfChild(messageView) + 1);
        titleView.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Only null hides the title; an empty string leaves an empty title visible.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public AKeyDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    /** Shows a check box with the text under the message, for an option that goes with the answer. */
    public AKeyDialog setJournal(CharSequence text) {
        journalBox.setText(text);
        journalBox.setVisibility(View.VISIBLE);
        return this;
    }

    /** Whether the check box set with setJournal is ticked. */
    public boolean getChecked() {
        // The visibility check makes a dialog without setJournal report false, even after
        // setCheck(true).
        return journalBox.getVisibility() == View.VISIBLE && journalBox.isChecked();
    }

    /** The tip the dialog tells: its message. */
    public AKeyDialog setTip(CharSequence tip) {
        return setMessage(tip);
    }

    public AKeyDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(listener);
        return this;
    }

    public AKeyDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(listener);
        return this;
    }

    /** Colours of the left (negative) and right (positive) buttons, as colour resources. */
    public void setButtonColors(int leftColorRes, int rightColorRes) {
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), leftColorRes));
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), rightColorRes));
    }


    public CharSequence getMessage() {
        return messageView.getText();
    }

    /** Shows the view as the whole dialog in place of its title, message and buttons. */
    public AKeyDialog setView(View view) {
        // Android throws IllegalStateException when a view that still has a parent is added again,
        // so the view is first detached from any parent it has.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        setContentView(view);
        return this;
    }

    public AKeyDialog setPositiveButton(CharSequence text, int colorRes, View.OnClickListener listener) {
        setPositiveButton(text, listener);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    public AKeyDialog setNegativeButton(CharSequence text, View.OnClickListener listener, int colorRes) {
        setNegativeButton(text, listener);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    public AKeyDialog setTip(int tipRes) {
        // The resource overloads resolve the text with getString and delegate, so they behave like
        // the CharSequence versions.
        return setTip(getContext().getString(tipRes));
    }

    public AKeyDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(getContext().getString(textRes), listener);
    }

    public AKeyDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setNegativeButton(getContext().getString(textRes), listener);
    }

    /** The dialog's width, in dp. */
    public AKeyDialog setViewWidth(int widthDp) {
        View root = (View) messageView.getParent();
        android.view.ViewGroup.LayoutParams lp = root.getLayoutParams();
        // Converts dp to pixels and truncates: 300 dp at density 2.0 gives 600 px, and 300 dp at
        // density 1.5 gives 450 px.
        int px = (int) (widthDp * getContext().getResources().getDisplayMetrics().density);
        // The root may have no LayoutParams yet; new ones keep the height at WRAP_CONTENT. The
        // width applies to the message's parent, not to the window.
        if (lp == null) {
            root.setLayoutParams(new android.view.ViewGroup.LayoutParams(px, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            lp.width = px;
            root.setLayoutParams(lp);
        }
        return this;
    }

    public AKeyDialog setCheck(boolean checked) {
        journalBox.setChecked(checked);
        return this;
    }
}
