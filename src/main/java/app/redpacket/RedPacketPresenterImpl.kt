package app.redpacket

import ak.im.modules.redpacket.RedPacketMessageBody
import ak.im.sdk.manager.UserManager
import ak.im.utils.EventBusUtils
import ak.im.utils.GardeRexUtils
import api.ApiResponse
import api.WealedgerManager
import app.event.ToastEvents
import app.im.R
import app.util.RxTransformers
import io.reactivex.disposables.CompositeDisposable

/**
 * Talks to the wallet for the compose screen: themes, the check before payment and the payment;
 * a paid packet is posted to the chat as a red packet message.
 */
class RedPacketPresenterImpl(private val view: RedPacketView) : RedPacketPresenter {

    private val disposables = CompositeDisposable()

    // The amount of the last successful check, paid by send
    private var checkedSum: String = ""

    override fun getPocketTheme() {
        disposables.add(WealedgerManager.getWealedgerAPI().getPocketTheme()
            .compose(RxTransformers.applyObservableAsync())
            .subscribe({ result ->
                if (result.returnCode == 0 && result.data.isNotEmpty()) {
                    view.refreshRedPackagesTheme(result)
                } else {
                    showRefusal(result)
                }
            }, { e -> onFailure(e) }))
    }

    override fun checkRedPocket(sum: String, num: String) {
        disposables.add(WealedgerManager.getWealedgerAPI().checkRedPocket(sum, num)
            .compose(RxTransformers.applyObservableAsync())
            .subscribe({ result ->
                if (result.returnCode == 0) {
                    checkedSum = sum
                    view.showPayDialog(result)
                } else {
                    showRefusal(result)
                }
            }, { e -> onFailure(e) }))
    }

    override fun send(params: LinkedHashMap<String, String>) {
        val sessionType = view.getSessionType()
        val with = view.getWith()
        params["money"] = checkedSum
        params["to"] = with
        params["session_type"] = sessionType
        disposables.add(WealedgerManager.getWealedgerAPI().sendRedPocket(params)
            .compose(RxTransformers.applyObservableAsync())
            .subscribe({ result ->
                if (result.returnCode == 0) {
                    postPacketMessage(params, result.walletid, with, sessionType)
                    view.handleDialog(true)
                    view.closePage()
                } else {
                    showRefusal(result)
                    view.handleDialog(false)
                }
            }, { e ->
                onFailure(e)
                view.handleDialog(false)
            }))
    }

    private fun postPacketMessage(params: Map<String, String>, walletId: String, with: String, sessionType: String) {
        val group = "group" == sessionType
        val body = RedPacketMessageBody(
            creater = UserManager.getInstance().userMe.name,
            groupRedpocketType = if (group) params["type"] else "",
            reciver = if (group) "" else view.getName(),
            status = "canopen",
            themeid = params["theme"] ?: "",
            title = params["title"] ?: "",
            mRedPacketSessionType = if (group) "group_redpocket" else "single_redpocket",
            walletid = walletId,
            number = params["num"]?.toIntOrNull() ?: 1
        )
        RedPacketMessageManager.newInstance().prepareSendRedPacketMessage(body, with, sessionType)
    }

    private fun showRefusal(result: ApiResponse?) {
        val description = result?.description
        if (description.isNullOrEmpty()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.utils_wallet_unavailable))
        } else {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(description))
        }
    }

    private fun onFailure(e: Throwable) {
        GardeRexUtils.logRXException(e)
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.utils_wallet_unavailable))
    }
}
