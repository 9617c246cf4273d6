package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field for a payment password; {@link #getPassword()} is what was typed.
 */
public class PasswordEditText extends EditText {

    public PasswordEditText(Context context) {
        super(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getPassword() {
        return getText() == null ? "" : getText().toString().trim();
    }
}
