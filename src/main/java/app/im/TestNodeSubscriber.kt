/*
 * Handles the result of the node file download. When a value arrives and the saved file exists, it
 * starts ImportTestNodesTask in the background with a shared ref that the task fills with a
 * message. A missing file or a download error closes the wait dialog and shows the link-check
 * alert.
 */
package app.im

import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import rx.RxObserver

class TestNodeSubscriber(private val file: File,private val ff : FeedBackActivity) : RxObserver<Any>() {
    override fun onNext(t: Any) {
        val ref = Ref.ObjectRef<String>()
        // Starts empty; ImportTestNodesTask overwrites it on both success and failure before the
        // UI action reads it.
        ref.element = ""
        if (file.exists()) {
            doAsync(task = ImportTestNodesTask(file,ref,ff))
            return
        }
        ff.getIBaseActivity().dismissPGDialog()
        ff.getIBaseActivity().showAlertDialog("请检查配置文件链接是否正确") { ff.getIBaseActivity().dismissAlertDialog() }
    }

    override fun onError(e: Throwable) {
        ff.getIBaseActivity().dismissPGDialog()
        ff.getIBaseActivity().showAlertDialog("请检查配置文件链接是否正确") { ff.getIBaseActivity().dismissAlertDialog() }
    }
}
