package ak.im.module;

import android.text.Spanned;

/**
 * Lets only the characters of an identity card number through: digits and X.
 */
public class IDNOInputFilter implements android.text.InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c >= '0' && c <= '9') || c == 'x' || c == 'X') {
                sb.append(c);
            }
        }
        return sb.length() == end - start ? null : sb.toString();
    }
}
