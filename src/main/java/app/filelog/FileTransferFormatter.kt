/*
 * Builds a one-line text for a file transfer: the source path, then an optional target and note.
 */
package app.filelog

import java.io.File

object FileTransferFormatter {
    @JvmStatic
    fun formatTransfer(from: File, to: File?, extra: String?): String {
        val sb = StringBuilder(from.toString())
        if (to != null) {
            sb.append(" -> $to")
        }
        if (extra != null) {
            sb.append(": $extra")
        }
        return sb.toString()
    }
}
