package event

/**
 * This user could not be found.
 */
class NoUserMeEvent
