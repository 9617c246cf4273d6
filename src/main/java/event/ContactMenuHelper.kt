package event

/**
 * The mine page found no user, so the contact menu is not shown.
 */
class ContactMenuHelper
