package events

/**
 * Contacts changed; type 0 is the linkman list.
 */
class RefreshContactsEvent(val type: Int)
