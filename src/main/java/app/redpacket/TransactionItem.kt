package app.redpacket

/**
 * One entry of the wallet's transaction list, as the wallet service sends it.
 */
data class TransactionItem(
    val transid: String,
    val money: Double,
    val type: Int,
    val id: Double,
    val time: String,
    val dates: String,
    val sumTransfromSend: Double,
    val sumTransto: Double,
    val sumTransfromBack: Double,
    val sumTransfrom: Double,
    val num: Int,
    val spanTime: Double,
    val count: Int,
)
