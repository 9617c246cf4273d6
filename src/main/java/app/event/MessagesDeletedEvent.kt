package app.event

import org.json.JSONArray

/**
 * The messages with these unique ids were deleted.
 */
class MessagesDeletedEvent(val uniqueIds: JSONArray?)
