package ak.smack

import com.asim.protobuf.Garderex

/**
 * Asks whether the user may try the passcode now: the state is "available", or "punishment"
 * after too many wrong tries.
 */
class UserASKeyStateIQ : GarderexIQ {
    var mResponse: Garderex.UserASKeyStateResponse? = null
        private set

    /** An answer, filled by the parser. */
    private constructor() : super(ELEMENT)

    constructor(from: UserIqFromTo?, operate: Garderex.SecurityOperate) : super(ELEMENT) {
        setRequest(Garderex.UserASKeyStateRequest.newBuilder().setOperate(operate).build(), from)
    }

    override fun parseResponse(payload: ByteArray) {
        mResponse = Garderex.UserASKeyStateResponse.parseFrom(payload)
    }

    companion object {
        const val ELEMENT = "useraskeystate"

        init {
            GarderexIQ.register(ELEMENT) { UserASKeyStateIQ() }
        }
    }
}
