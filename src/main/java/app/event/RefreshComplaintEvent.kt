package app.event

/**
 * The complaints list should reload.
 */
class RefreshComplaintEvent
