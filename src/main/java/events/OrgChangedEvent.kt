package events

import ak.im.module.OrganizationBean

/**
 * The organisation of the user changed; [type] tells which kind of change, [ORG_TYPE] being the
 * organisation itself.
 */
class OrgChangedEvent(@JvmField val info: OrganizationBean?, @JvmField val type: Int) {
    companion object {
        /** The change concerns the organisation itself. */
        const val ORG_TYPE = 1
    }
}
