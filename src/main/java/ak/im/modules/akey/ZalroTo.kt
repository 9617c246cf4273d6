package ak.im.modules.akey

import ak.im.sdk.manager.AppConfigManager
import com.view.safetycard.SafetyCardReader
import io.reactivex.Observable

/**
 * The safety card bound to the account: its id is kept on this device, and a check reads the
 * card held to the phone and compares it with the bound one.
 */
class ZalroTo private constructor(private val reader: SafetyCardReader) {

    companion object {
        private const val KEY_BOUND_CARD = "zalroto_bound_card"

        @JvmStatic
        fun newInstance(): ZalroTo = ZalroTo(SafetyCardReader())

        /** Whether the account has a safety card bound on this device. */
        @JvmStatic
        fun isBindingZalroTo(): Boolean = !boundCardId().isNullOrEmpty()

        private fun boundCardId(): String? = AppConfigManager.getInstance().getMMKV().getString(KEY_BOUND_CARD, null)
    }

    /**
     * Reads the card held to the phone: true when it is the bound one, false when it is another
     * or none is bound; fails when no card can be read.
     */
    fun checkSafetyCard(): Observable<Boolean> = Observable.fromCallable {
        val id = reader.readCardId() ?: throw IllegalStateException("no safety card found")
        id == boundCardId()
    }
}
