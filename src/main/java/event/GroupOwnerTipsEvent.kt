package event

/**
 * The owner of group groupSimpleName passed from oldOwner to newOwner; from is the source.
 */
class GroupOwnerTipsEvent(val oldOwner: String, val newOwner: String, val groupSimpleName: String, val from: String)
