package event

/**
 * This user's right to handle feedback changed; isOld is the value before.
 */
class FeedbackMasterChangedEvent(val isOld: Boolean)
