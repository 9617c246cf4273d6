package event

/**
 * The screenshot settings came from the server.
 */
class ScreenshotSettingsEvent
