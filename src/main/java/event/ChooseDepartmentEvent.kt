package event

import ak.im.module.OrganizationBean

/**
 * A department was chosen in the organisation picker opened to choose a department.
 */
class ChooseDepartmentEvent(@JvmField val org: OrganizationBean)
