package app.event

/**
 * Privacy option mOption (1 to 7) was turned on or off.
 */
class OptionChangedEvent(
    @get:JvmName("getmOption") val mOption: Int,
    @get:JvmName("ismOptionState") val mOptionState: Boolean,
)
