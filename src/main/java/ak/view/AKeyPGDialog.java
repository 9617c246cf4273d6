/*
 * Builds a Dialog from akey_pg_dialog_layout and keeps its title and hint views. The title starts
 * hidden and appears only after setTitle with non-null text, while the hint stays in the layout
 * and is read and changed through the hint methods.
 */
package ak.view;

import app.im.R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The app's progress dialog: a spinner with a title and a hint.
 */
public class AKeyPGDialog extends Dialog {
    private final TextView titleView;
    private final TextView hintView;

    public AKeyPGDialog(Context context) {
        super(context);
        setContentView(R.layout.akey_pg_dialog_layout);
        titleView = findViewById(R.id.akey_pg_title);
        hintView = findViewById(R.id.akey_pg_hint);
        titleView.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Passing null hides the title again.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public void setHintText(CharSequence hint) {
        hintView.setText(hint);
    }

    public CharSequence getHintText() {
        return hintView.getText();
    }
}
