/*
 * Download callback that ignores progress and results and only logs the received file name; it
 * returns false for every progress update.
 */
package app.im

import ak.im.utils.Log
import download.DownloadCallback

class ReceiveFileCallback : DownloadCallback {
    override fun onRecvProgress(done: Long, total: Long, name: String?): Boolean {
        return false
    }

    override fun onRecvResult(success: Boolean, name: String?, message: String?) {

    }

    override fun receiveFileName(name: String?) {
        Log.i("FeedBackActivity","name is $name")
    }
}
