/*
 * Caps the edited text at mMax characters. An insertion is cut to the room that is left, and the
 * optional toast shows whenever the insertion does not fully fit.
 */
package ak.im.module

import app.im.ContextBroadcaster
import android.text.InputFilter
import android.text.Spanned
import app.util.ToastUtil

class AKTextLengthInputFilter(val mMax: Int, val mToast: String = "") : InputFilter {

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        // Room left is the maximum minus the text that survives the edit. For example, with mMax
        // 10 and dest length 8, replacing 2 chars gives keep = 10 - 6 = 4.
        val keep = mMax - (dest!!.length - (dend - dstart))
        val sorceLength = end - start
        if (keep < sorceLength) {
            if (mToast.isNotEmpty()) {
                ToastUtil.showToast(ContextBroadcaster.get(), mToast)
            }
        }

        return when {
            keep <= 0 -> ""
            // Returning null tells the framework to accept the source unchanged.
            keep >= sorceLength -> null
            else -> {
                var endIndex = start + keep
                // Stepping back over a trailing high surrogate keeps a surrogate pair from being
                // split. If that leaves no characters, nothing is inserted.
                if (Character.isHighSurrogate(source!![endIndex - 1])) {
                    endIndex -= 1
                    if (endIndex == start) {
                        return ""
                    }
                }
                source.subSequence(start, endIndex)
            }
        }
    }

}
