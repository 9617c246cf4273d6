/*
 * Stores an integer forward tip per user ID in one process-wide map, reached through static
 * companion functions on a lazily built singleton. Empty IDs are logged and ignored on write.
 */
package ak.im.sdk.manager

import ak.im.utils.Log

// 管理Im 中所需要的参数
class GlobalValueProvider private constructor() {
    private val forwardTips = LinkedHashMap<String, Int>()

    companion object {
        val instance: GlobalValueProvider by lazy {
            SingletonHolder.INSTANCE
        }

        @JvmStatic
        fun setForwardTip(uID: String, forwardTip: Int) {
            if (uID.isEmpty()) {
                Log.e("GlobalValueProvider", "uID is empty or null ")
                return
            }
            instance.forwardTips[uID] = forwardTip
        }

        @JvmStatic
        fun getForwardTip(uID: String): Int? {
            if (uID.isEmpty()) {
                Log.e("GlobalValueProvider", "uID is empty or null ")
                // Here -1 marks an empty ID, while an ID that was never set reads back as null.
                return -1
            }
            return instance.forwardTips[uID]
        }
    }

    private object SingletonHolder {
        val INSTANCE = GlobalValueProvider()
    }
}
