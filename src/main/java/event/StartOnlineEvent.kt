package event

/**
 * Going online started; action names the step.
 */
class StartOnlineEvent(val action: String)
