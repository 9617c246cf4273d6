package callback

/**
 * An action to run later, with nothing passed in or back.
 */
typealias Callback = () -> Unit
