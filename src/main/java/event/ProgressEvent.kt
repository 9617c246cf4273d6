package event

import ak.im.module.ChatMessage

/**
 * Progress of sending or uploading message; type is SEND_PROGRESS or UPLOAD_PROGRESS.
 */
class ProgressEvent(val type: Int, val progress: Int, val message: ChatMessage) {
    companion object {
        const val SEND_PROGRESS = 1
        const val UPLOAD_PROGRESS = 2
    }
}
