package event

/**
 * The group owner was transferred.
 */
class TransferDoneEvent
