package ak.event

/**
 * A failure whose server hint, error, is shown to the user as it is.
 */
class NeedShowHintFromServerException(val error: String) : Exception(error)
