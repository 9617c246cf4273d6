package events

import com.asim.protobuf.Garderex

/**
 * The server result of uploading this user's info; errorType is the field.
 */
class UserPublicSetResultEvent(@JvmField val success: Boolean, @JvmField val errorType: Int, @JvmField val info: Garderex.UserPublicSetResponse?)
