package im.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;

/**
 * CommonDialog with a text input under its title, for entering a short value such as a name.
 */
public class EditTextDialog extends CommonDialog {
    public EditTextDialog(Context context) {
        super(context);
        inputView.setVisibility(View.VISIBLE);
    }

    /** The text typed, trimmed. */
    public String getInputText() {
        return inputView.getText().toString().trim();
    }

    public void setMaxInputLength(int length) {
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void setMaxInputLines(int lines) {
        inputView.setSingleLine(lines == 1);
        inputView.setMaxLines(lines);
    }
}
