package model

/**
 * The user's fortune summary: income, expenses and balance in money, and points and coupons.
 */
data class FortuneData(
    val income: Double,
    val expend: Double,
    val balance: Double,
    val integral: Double,
    val coupon: Double
)
