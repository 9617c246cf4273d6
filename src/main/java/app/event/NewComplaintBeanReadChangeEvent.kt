package app.event

/**
 * The complaints with these ids were read.
 */
class NewComplaintBeanReadChangeEvent(val id: List<String>)
