/*
 * Tracks the binding state of a ZalroTo and reports each change to a listener.
 * refreshCurrentStatus reads whether a binding is recorded and runs checkSafetyCard through
 * RxTransformers.applyObservableAsync. It then maps the check's result or error to a status
 * through setStatus, which stores the value and calls the matching listener method. The stored
 * status is UNBINDING_OFFLINE until a check completes.
 */
package app.zalroto

import ak.im.modules.akey.ZalroTo
import ak.im.modules.akey.ZalroToStatus
import app.util.RxTransformers

class ZalrotoBindingState private constructor(private val statusListener: BindingStatusListener) {

    private var zalroTo = ZalroTo.newInstance()

    private var zalroToStatus: ZalroToStatus = ZalroToStatus.UNBINDING_OFFLINE

    companion object {
        @JvmStatic
        fun newInstance(status: BindingStatusListener): ZalrotoBindingState {
            return ZalrotoBindingState(status)
        }
    }

    fun refreshCurrentStatus() {
        // This is read before the check starts, so both callbacks use the binding flag as it was
        // when the refresh began.
        var hasBeenBinding = ZalroTo.isBindingZalroTo()
        zalroTo.checkSafetyCard()
                .compose(RxTransformers.applyObservableAsync()).subscribe({
            applySafetyCheckResult(hasBeenBinding, it)
        }, {
            applySafetyCheckError(hasBeenBinding, it)
        })
    }

    fun getZalrotoStatus(): ZalroToStatus {
        return zalroToStatus
    }

    fun setStatus(zalroToStatus: ZalroToStatus) {
        this.zalroToStatus = zalroToStatus
        when (this.zalroToStatus) {
            ZalroToStatus.BINDING_ONLINE -> statusListener.bindingOnline()
            ZalroToStatus.BINDING_OFFLINE -> statusListener.bindingOffline()
            ZalroToStatus.UNBINDING_ONLINE -> statusListener.unBindingOnline()
            ZalroToStatus.UNBINDING_OFFLINE -> statusListener.unBindingOffline()
            ZalroToStatus.BINDING_ONLINE_DIFF -> statusListener.bindingOnLineDiff()
            else -> {
                statusListener.unBindingOffline()
            }
        }

    }

    /**
     * A passing check gives BINDING_ONLINE. A failing check with a recorded binding gives
     * BINDING_ONLINE_DIFF; otherwise it gives UNBINDING_ONLINE.
     */
    private fun applySafetyCheckResult(hasBeenBinding: Boolean, checkResult: Boolean) {
        if (checkResult) {
            setStatus(ZalroToStatus.BINDING_ONLINE)
        } else if (hasBeenBinding) {
            setStatus(ZalroToStatus.BINDING_ONLINE_DIFF)
        } else {
            setStatus(ZalroToStatus.UNBINDING_ONLINE)
        }
    }

    /**
     * Any error counts as offline, and the throwable itself is not inspected.
     */
    private fun applySafetyCheckError(hasBeenBinding: Boolean, ex: Throwable) {
        if (hasBeenBinding) {
            setStatus(ZalroToStatus.BINDING_OFFLINE)
        } else {
            setStatus(ZalroToStatus.UNBINDING_OFFLINE)
        }
    }

}
