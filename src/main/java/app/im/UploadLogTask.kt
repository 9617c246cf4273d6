/*
 * Background task for the feedback button that calls FileUtil.uploadLogFile with the label
 * "beep_manual". Any exception is caught and logged here, and nothing in this task closes the wait
 * dialog.
 */
package app.im

import ak.im.utils.FileUtil
import ak.im.utils.Log
import org.jetbrains.anko.AnkoAsyncContext

internal object UploadLogTask : (AnkoAsyncContext<FeedBackActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<FeedBackActivity>) {
        try {
            FileUtil.uploadLogFile("beep_manual")
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e("FeedBackActivity", "upload failed is " + ex.message)
        }
    }

}
