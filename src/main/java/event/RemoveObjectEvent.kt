package event

/**
 * Files were removed from the attachment list.
 */
class RemoveObjectEvent
