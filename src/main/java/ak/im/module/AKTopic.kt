package ak.im.module

/**
 * A topic a message can be about: its name, written in a message as "#name#" at the start.
 */
data class AKTopic(val name: String) {

    /** The topic as it is written in a message. */
    fun text(): String = "$MARK$name$MARK"

    override fun toString(): String = text()

    companion object {
        const val MARK = "#"
        private val LEADING_TOPIC = Regex("^#[^#\\n]+#")

        /** The topic ("#name#") the text starts with, or null. */
        @JvmStatic
        fun findTopic(text: String?): String? =
            if (text == null) null else LEADING_TOPIC.find(text)?.value
    }
}
