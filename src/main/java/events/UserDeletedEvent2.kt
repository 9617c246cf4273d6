package events

/**
 * This user was deleted elsewhere.
 */
class UserDeletedEvent2
