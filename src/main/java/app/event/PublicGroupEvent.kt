package app.event

/**
 * The public group settings changed.
 */
class PublicGroupEvent
