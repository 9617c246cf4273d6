package app.event

/**
 * A property of this user changed, such as "update.info".
 */
class PropertyChangedEvent(val property: String)
