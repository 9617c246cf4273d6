/*
 * Shows a toast with the given text and duration.
 */
package app.util

import app.im.ContextBroadcaster

import android.content.Context
import android.widget.Toast

import java.lang.ref.WeakReference

object ToastUtil {
    fun showToast(
        context: Context = WeakReference(ContextBroadcaster.get()).get()!!,
        text: String?,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        Toast.makeText(context, text, duration).show()
    }
}
