package ak.im.sdk.manager

/**
 * The account's security settings, as the privacy switches reach them: the same settings that
 * BiometricSettings keeps.
 */
class BiometricManager private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(): BiometricSettings = BiometricSettings.getInstance()
    }
}
