package events

/**
 * The certificate item of the side menu is hidden.
 */
class MenuCaEvent
