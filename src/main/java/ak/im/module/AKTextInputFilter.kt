/*
 * Builds Android input filters that let an edit through only when the whole inserted text matches
 * one fixed character-class pattern. The private constructor limits callers to the four factory
 * patterns.
 */
package ak.im.module

import android.text.InputFilter
import android.text.Spanned

class AKTextInputFilter private constructor(private val mRegex: String) : InputFilter {

    companion object {
        private const val CHINESE_WORD = "[\\u4e00-\\u9fa5]+"
        private const val ID_NO = "[0-9xX]+"
        private const val NUMBER_ALPHABET = "[0-9A-Za-z]+"
        private const val NUMBER = "[0-9]+"

        fun chineseWordFilter(): AKTextInputFilter {
            return AKTextInputFilter(CHINESE_WORD)
        }

        fun idNumberFilter(): AKTextInputFilter {
            return AKTextInputFilter(ID_NO)
        }

        fun numberAlphaBetFilter(): AKTextInputFilter {
            return AKTextInputFilter(NUMBER_ALPHABET)
        }

        fun numberFilter(): AKTextInputFilter {
            return AKTextInputFilter(NUMBER)
        }
    }

    /**
     * The entire source is matched, not just the start..end slice, and any mismatch drops the
     * whole insertion. For example, with the number filter, pasting "12a" returns "" and nothing
     * is inserted. The regex is compiled again on every call.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        return if (!Regex(mRegex).matches(source.toString())) {
            ""
        } else {
            source.toString()
        }
    }

}
