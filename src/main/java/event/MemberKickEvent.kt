package event

/**
 * Member mName was removed from group mGroupSimpleName.
 */
class MemberKickEvent(
    @get:JvmName("getmGroupSimpleName") val mGroupSimpleName: String?,
    @get:JvmName("getmName") val mName: String?,
)
