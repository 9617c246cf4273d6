package event

/**
 * Contacts changed; type 0 is the linkman list, 1 the groups, name the contact if known.
 */
class ContactRefreshEvent @JvmOverloads constructor(val type: Int, val name: String? = null)
