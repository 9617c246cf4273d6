package views

import ak.im.ui.activity.IBaseActivityProvider

/**
 * The screen where the user agrees to, rejects or hands on an approval, as its presenter reads it.
 */
interface ApprovalView : IBaseActivityProvider {
    /** "accept", "reject" or "forward". */
    var operate: String

    /** Who a forwarded approval goes to. */
    var nextoperator: String

    val workFlowId: String

    val reason: String

    fun closePage()

    fun showAgreeLayout()

    fun showRejectLayout()
}
