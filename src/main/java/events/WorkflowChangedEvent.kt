package events

/**
 * The workflows changed.
 */
class WorkflowChangedEvent
