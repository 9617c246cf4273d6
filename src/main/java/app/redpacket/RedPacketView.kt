package app.redpacket

/**
 * The red packet compose screen as its presenter sees it.
 */
interface RedPacketView {
    fun refreshRedPackagesTheme(redPackageTheme: RedPacketThemeList)
    fun showPayDialog(checkRedPocket: CheckRedPocket)
    /** Passes the send result to the pay dialog: true closes it, false lets the user retry. */
    fun handleDialog(dispose: Boolean)
    fun closePage()
    fun getSessionType(): String
    fun getName(): String
    fun getWith(): String
}
