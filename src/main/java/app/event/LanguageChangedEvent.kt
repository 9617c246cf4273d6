package app.event

/**
 * The app language changed.
 */
class LanguageChangedEvent
