package events

/**
 * The right to handle feedback changed.
 */
class ChangeFeedbackMasterEvent
