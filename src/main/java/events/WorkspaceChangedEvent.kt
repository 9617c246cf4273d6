package events

/**
 * The workspace was opened or closed.
 */
class WorkspaceChangedEvent
