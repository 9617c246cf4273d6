package app.event

/**
 * The version or update settings changed.
 */
class SettingsEvent
