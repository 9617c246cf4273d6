package events

/**
 * The QR code image was made.
 */
class QRCodeGeneratedEvent
