/*
 * The main-thread step after an emoticon image has been prepared. It closes the progress dialog
 * when the host activity is an IBaseActivity, then posts an EmoticonSendEvent with the path held
 * in ref and the given tag.
 */
package im.ui.view

import ak.im.ui.activity.IBaseActivity
import app.event.EmoticonSendEvent
import ak.im.utils.EventBusUtils
import kotlin.jvm.internal.Ref

/**
 * 图片处理结束后在主线程执行的回调
 */
class SendEmoticonUiCallback(
    private val layout: FaceRelativeLayout,
    private val ref: Ref.ObjectRef<String>,
    private val tag: String,
) : (FaceRelativeLayout) -> Unit {

    override fun invoke(it: FaceRelativeLayout) {
        if (layout.activity is IBaseActivity) {
            (layout.activity as IBaseActivity).dismissPGDialog()
        }
        // ref.element holds the path that SendEmoticonWorkCallback left there, or the original
        // path if that work failed; !! throws if it is null. The invoke argument is unused, and
        // the constructor's layout is used instead.
        EventBusUtils.sendEvent(EmoticonSendEvent(ref.element!!, tag))
    }
}
