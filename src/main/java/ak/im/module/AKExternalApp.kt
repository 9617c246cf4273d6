/*
 * Holds one workspace app entry. The constructor carries its identity, type, name, URL,
 * description, platform, icon URL and priority, and the body adds client-side fields: an icon
 * resource, a configured flag, a local-app flag and a workflow type. The companion pairs three
 * workflow list names with ids and with fixed priorities 1 to 3.
 */
package ak.im.module

class AKExternalApp(val id: String, var appType: Int, var name: String,
                    var appUrl: String, var des: String?, var platform: String,
                    var iconUrl: String?, var priority: Long) {
    var iconRes: Int = 0
    var isConfigured: Boolean = false
    var isLocalApp: Boolean = false
    var workflowlType: String = ""

    companion object {

        const val LEAVE = "leave"

        const val CC_TO_ME = "cc_to_me"
        const val APPROVED_BY_ME = "approved_by_me"
        const val LAUNCHED_BY_ME = "launched_by_me"

        const val ID_CC_TO_ME = "ID_CC_TO_ME"
        const val ID_APPROVED_BY_ME = "ID_APPROVED_BY_ME"
        const val ID_LAUNCHED_BY_ME = "ID_LAUNCHED_BY_ME"

        const val ID_PRIORITY_APPROVED_BY_ME = 1L
        const val ID_PRIORITY_LAUNCHED_BY_ME = 2L
        const val ID_PRIORITY_CC_TO_ME = 3L
    }
}
