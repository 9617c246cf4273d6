/*
 * Wraps one Garderex.ChangeUserOnlineScene in a plain class that compares by identity.
 */
package app.event

import com.asim.protobuf.Garderex

class UserOnlineSceneHolder(val scene: Garderex.ChangeUserOnlineScene)
