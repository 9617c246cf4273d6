package event

/**
 * The invite QR code was made.
 */
class QrCodeEvent
