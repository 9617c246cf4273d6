package ak.im.module;

import android.text.Spanned;

/**
 * Lets only letters, digits and ASCII punctuation through into a password.
 */
public class PasswordInputFilter implements android.text.InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Keeps only chars 33 to 126, dropping spaces, control chars and anything outside
            // ASCII; typing "a b" keeps "ab".
            if (c > ' ' && c < 127) {
                sb.append(c);
            }
        }
        // Returning null tells Android to accept the typed text as is; otherwise the shorter
        // filtered copy replaces it.
        return sb.length() == end - start ? null : sb.toString();
    }
}
