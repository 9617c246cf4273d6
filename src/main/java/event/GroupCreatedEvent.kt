package event

/**
 * The group of full name groupName was created.
 */
class GroupCreatedEvent(val groupName: String)
