package app.redpacket

/**
 * Loads themes, checks and sends a red packet through the wallet.
 */
interface RedPacketPresenter {
    fun getPocketTheme()
    fun checkRedPocket(sum: String, num: String)
    fun send(params: LinkedHashMap<String, String>)
}
