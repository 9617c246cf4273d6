package charset

import java.nio.charset.Charset

/**
 * The character sets the app reads its files in.
 */
object CharsetConstants {
    /** The one the app's text files are written in: UTF-8. */
    @JvmField
    val factory: Charset = Charsets.UTF_8

    /** The one text is turned into bytes with when nothing else is said: UTF-8. */
    @JvmField
    val DEFAULT_CHARSET: Charset = Charsets.UTF_8
}
