package app.event

/**
 * A policy link was tapped; type is the WebViewActivity purpose to open.
 */
class PolicyLinkClickedEvent(val type: String)
