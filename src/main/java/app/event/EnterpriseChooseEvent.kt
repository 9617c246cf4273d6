package app.event

/**
 * An enterprise was chosen, so the chooser closes.
 */
class EnterpriseChooseEvent
