package app.redpacket

/**
 * A page of the wallet's transactions with its pagination.
 */
data class TransData(
    val total: Int,
    val count: Int,
    val perPage: Int,
    val currentPage: Int,
    val totalPages: Int,
    val list: ArrayList<TransactionItem>,
)
