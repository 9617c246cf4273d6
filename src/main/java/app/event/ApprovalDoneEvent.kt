package app.event

/**
 * An approval of the workflow workFlowId was handled.
 */
class ApprovalDoneEvent(val workFlowId: String)
