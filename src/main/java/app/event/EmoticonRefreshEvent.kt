package app.event

/**
 * The emoticon list changed.
 */
class EmoticonRefreshEvent
