/*
 * Formats the text as it is typed. beforeTextChanged notes when the user has just removed one
 * space. afterTextChanged drops every space, counts the characters left of the cursor and rebuilds
 * the grouping. It then writes the result back with the formatting flag set and puts the cursor
 * after the same count of characters. Any non-space character is kept, not only digits.
 */
package listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a phone number as it is typed: three digits, then fours ("138 1234 5678"). The cursor
 * stays after the same digit, and deleting a space deletes the digit before it.
 */
public class PhoneTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean formatting;
    private boolean spaceDeleted;

    public PhoneTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This is set only for a single-character deletion of a space that did not come from this
        // watcher's own replace.
        spaceDeleted = !formatting && count == 1 && after == 0 && s.charAt(start) == ' ';
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String text = s.toString();
        int cursor = Math.max(0, Math.min(editText.getSelectionEnd(), text.length()));
        if (spaceDeleted && cursor > 0) {
            // Removes the digit before the deleted space. For "138 1234" with the space deleted,
            // the text is "1381234" with the cursor at 3, which becomes "131234" with the cursor
            // at 2 and is then shown as "131 234".
            text = text.substring(0, cursor - 1) + text.substring(cursor);
            cursor--;
        }
        spaceDeleted = false;

        int digitsBeforeCursor = 0;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') continue;
            digits.append(c);
            if (i < cursor) digitsBeforeCursor++;
        }
        String formatted = format(digits);
        // Stops once the text is already in shape, which also ends the cycle after this watcher's
        // own replace.
        if (formatted.equals(s.toString())) return;

        // replace() calls the watcher's callbacks again at once, and this flag makes those calls
        // return without acting.
        formatting = true;
        s.replace(0, s.length(), formatted);
        formatting = false;
        editText.setSelection(Math.min(positionAfterDigits(formatted, digitsBeforeCursor), editText.length()));
    }

    private static String format(CharSequence digits) {
        StringBuilder out = new StringBuilder(digits.length() + 4);
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before index 3 and every fourth index after it, so "13812345678"
            // becomes "138 1234 5678".
            if (i == 3 || (i > 3 && (i - 3) % 4 == 0)) out.append(' ');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    private static int positionAfterDigits(String formatted, int digits) {
        // Returns the place just after the given count of non-space characters, or the end if
        // there are fewer.
        if (digits == 0) return 0;
        int seen = 0;
        for (int i = 0; i < formatted.length(); i++) {
            if (formatted.charAt(i) != ' ' && ++seen == digits) return i + 1;
        }
        return formatted.length();
    }
}
