package event

import ak.im.module.OrganizationBean

/**
 * An organisation was picked ([TYPE_ORG_SELECTED]) or a user's organisation, department and duty
 * were saved ([TYPE_ORG_EDITED]).
 */
class OrganizationEvent(@JvmField val org: OrganizationBean?, @JvmField val duty: String?) {
    @JvmField
    var type: Int = 0

    companion object {
        const val TYPE_ORG_SELECTED = 1
        const val TYPE_ORG_EDITED = 2
    }
}
