package app.event

/**
 * Member memberName changed their nickname in group groupSimpleName.
 */
class MemberNicknameEvent(@JvmField val groupSimpleName: String, @JvmField val memberName: String)
