package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Single-purpose code input (passcodes, verification codes); its tags carry the pending request.
 */
public class EditableTextView extends EditText {
    public EditableTextView(Context context) {
        super(context);
    }

    public EditableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
