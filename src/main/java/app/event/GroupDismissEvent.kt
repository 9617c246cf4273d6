package app.event

/**
 * This user left or lost a group; mEventType tells how (1, 2 or 3 close its screens).
 */
class GroupDismissEvent(
    @get:JvmName("getmGroupSimpleName") val mGroupSimpleName: String?,
    @get:JvmName("getmEventType") val mEventType: Int,
)
