package event

/**
 * The configuration was loaded after connecting.
 */
class ConfigInitEvent
