package event

/**
 * Asks to make newOwner the owner of group simpleName.
 */
class TransferOwnerEvent(val simpleName: String, val newOwner: String)
