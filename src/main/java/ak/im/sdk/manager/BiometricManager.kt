package ak.im.sdk.manager

/**
 * The account's security settings, as the privacy switches reach them: the same settings that
 * BiometricManager2 keeps.
 */
class BiometricManager private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(): BiometricManager2 = BiometricManager2.getInstance()
    }
}
