package events

/**
 * The day or night theme setting changed.
 */
class AppThemeChangedEvent
