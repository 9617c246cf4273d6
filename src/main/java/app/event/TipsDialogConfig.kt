package app.event

/**
 * Both fields have defaults: empty tips and twoBtn false when they are omitted.
 */
class TipsDialogConfig(val tips: String = "", val twoBtn: Boolean = false)
