package event

import org.json.JSONArray

/**
 * The messages with these unique ids were removed.
 */
class MessagesRemovedEvent(@JvmField val uniqueIds: JSONArray?)
