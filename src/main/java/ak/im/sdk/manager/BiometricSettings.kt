package ak.im.sdk.manager

/**
 * The account's security settings, as the settings screens reach them: the same settings that
 * BiometricManager2 keeps.
 */
class BiometricSettings private constructor() {
    /** The settings, under the name the workflow and main screens use. */
    object BiometricManager2 {
        @JvmStatic
        fun getInstance(): ak.im.sdk.manager.BiometricManager2 = ak.im.sdk.manager.BiometricManager2.getInstance()
    }

    companion object {
        @JvmStatic
        fun getInstance(): ak.im.sdk.manager.BiometricManager2 = ak.im.sdk.manager.BiometricManager2.getInstance()
    }
}
