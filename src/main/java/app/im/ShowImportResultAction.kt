/*
 * Runs on the UI thread after the node import. It closes the wait dialog and shows the message
 * held in the shared ref, in an alert that closes when tapped.
 */
package app.im

import kotlin.jvm.internal.Ref

internal class ShowImportResultAction(private val ff : FeedBackActivity,private val ref:Ref.ObjectRef<String>) : (TestNodeSubscriber) -> Unit {
    override fun invoke(t: TestNodeSubscriber) {
        ff.getIBaseActivity().dismissPGDialog()
        ff.getIBaseActivity().showAlertDialog(ref.element) {
            ff.getIBaseActivity().dismissAlertDialog()
        }
    }

}
