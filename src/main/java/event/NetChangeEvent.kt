package event

/**
 * The network changed; action says how, such as "start-on-line".
 */
class NetChangeEvent(val action: String)
