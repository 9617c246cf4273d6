package app.event

/**
 * The app language was chosen in the language manager.
 */
class LanguageChangedEvent2
