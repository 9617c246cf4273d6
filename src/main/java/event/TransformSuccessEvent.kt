package event

/**
 * A group was transformed.
 */
class TransformSuccessEvent
