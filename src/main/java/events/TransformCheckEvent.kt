package events

/**
 * Asks the main screen to check for a group to transform.
 */
class TransformCheckEvent
