package app.util

/**
 * Checks of identity numbers and phone numbers as the forms take them.
 */
object IdCardUtils {
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CODES = "10X98765432"
    private val ID_FORMAT = Regex("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$")
    private val MOBILE = Regex("^1[3-9]\\d{9}$")

    /**
     * True for an 18-character resident identity number: region, a valid birth date, sequence,
     * and the ISO 7064 check character.
     */
    @JvmStatic
    fun checkIDNo(id: String?): Boolean {
        if (id == null || !ID_FORMAT.matches(id)) return false
        val birth = id.substring(6, 14)
        try {
            val f = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
            f.isLenient = false
            f.parse(birth)
        } catch (e: java.text.ParseException) {
            return false
        }
        var sum = 0
        for (i in 0 until 17) sum += (id[i] - '0') * WEIGHTS[i]
        return CHECK_CODES[sum % 11] == id[17].uppercaseChar()
    }

    /** True for an 11-digit mobile number starting 13 to 19. */
    @JvmStatic
    fun isMobileNumberNew(phone: String?): Boolean = phone != null && MOBILE.matches(phone)
}
