package ak.smack

import com.asim.protobuf.Garderex
import org.jxmpp.jid.impl.JidCreate

/**
 * Checks the user's passcode (its MD5) for an operation such as closing security mode. Too many
 * wrong tries put the user in punishment for a while ([UserASKeyStateIQ] tells).
 */
class CheckPasscodeIQ : GarderexIQ {
    var mResponse: Garderex.CheckPasscodeResponse? = null
        private set

    /** An answer, filled by the parser. */
    private constructor() : super(ELEMENT)

    /** From the user to the account's own JID (which the server answers for). */
    constructor(from: UserIqFromTo?, to: String?, codeHash: String?, operate: Garderex.SecurityOperate) : super(ELEMENT) {
        setRequest(Garderex.CheckPasscodeRequest.newBuilder().setCodeHash(codeHash ?: "").setOperate(operate).build(), from)
        if (!to.isNullOrEmpty()) setTo(JidCreate.from(to))
    }

    override fun parseResponse(payload: ByteArray) {
        mResponse = Garderex.CheckPasscodeResponse.parseFrom(payload)
    }

    companion object {
        const val ELEMENT = "checkpasscode"

        init {
            GarderexIQ.register(ELEMENT) { CheckPasscodeIQ() }
        }
    }
}
