package event

/**
 * The watermark settings changed.
 */
class WatermarkChangedEvent
