package ak.view;

import app.im.IdRes;
import app.im.LayoutRes;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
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

    public AKeyDialog(Context context) {
        super(context);
        setContentView(LayoutRes.akey_dialog_layout);
        titleView = findViewById(IdRes.akey_dialog_title);
        messageView = findViewById(IdRes.akey_dialog_message);
        negativeButton = findViewById(IdRes.akey_dialog_negative);
        positiveButton = findViewById(IdRes.akey_dialog_positive);
        titleView.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public AKeyDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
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
    private android.widget.CheckBox journalCheck;

    /** The dialog's text; the same as its message. */
    public AKeyDialog setTip(CharSequence tip) {
        return setMessage(tip);
    }

    public AKeyDialog setTip(int tipRes) {
        return setMessage(getContext().getString(tipRes));
    }

    public AKeyDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(getContext().getString(textRes), listener);
    }

    public AKeyDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setNegativeButton(getContext().getString(textRes), listener);
    }

    /** The dialog's width, in dp. */
    public AKeyDialog setViewWidth(int widthDp) {
        android.view.Window w = getWindow();
        if (w != null) {
            int px = (int) (widthDp * getContext().getResources().getDisplayMetrics().density);
            w.setLayout(px, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    /** Shows a check box under the message, with this text. */
    public AKeyDialog setJournal(CharSequence text) {
        journalCheck().setText(text);
        return this;
    }

    public AKeyDialog setCheck(boolean checked) {
        journalCheck().setChecked(checked);
        return this;
    }

    /** Whether the check box is ticked; false when there is none. */
    public Boolean getChecked() {
        return journalCheck != null && journalCheck.isChecked();
    }

    private android.widget.CheckBox journalCheck() {
        if (journalCheck == null) {
            journalCheck = new android.widget.CheckBox(getContext());
            android.view.ViewGroup parent = (android.view.ViewGroup) messageView.getParent();
            parent.addView(journalCheck, parent.indexOfChild(messageView) + 1);
        }
        return journalCheck;
    }
}
