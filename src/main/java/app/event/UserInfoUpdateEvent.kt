package app.event

/**
 * This user's info was updated.
 */
class UserInfoUpdateEvent
