package event

import com.asim.protobuf.Garderex

/**
 * The server result of uploading field type of this user's info.
 */
class UpdateUserInfoResultEvent(
    val success: Boolean,
    val type: Int,
    private val result: Garderex.UserPublicSetResponse?,
) {
    /** The server answer; only events with success carry one. */
    val response: Garderex.UserPublicSetResponse
        get() = result!!
}
