package app.event

/**
 * The number of pending approvals changed.
 */
class ApprovalCountEvent
