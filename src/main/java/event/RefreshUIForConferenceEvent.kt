package event

import org.pjsip.pjsua2.app.CallParty

/**
 * The members of conference id changed: needRemove are the members to drop from its list.
 */
class RefreshUIForConferenceEvent(val id: String, val needRemove: List<CallParty>)
