/*
 * A text watcher that, after each edit to text longer than one character, asks AKTopic.findTopic
 * for a topic. If the returned topic is non-empty, it colors the first topic.length characters
 * with the topic color.
 */
package im.ui.view

import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import app.im.R
import ak.im.module.AKTopic

class TopicHighlightWatcher(private val layout: FaceRelativeLayout) : TextWatcher {
    override fun afterTextChanged(p0: Editable) {
        // Empty and one-character text are skipped.
        if (p0.length > 1) {
            val topic = AKTopic.findTopic(p0.toString())
            if (TextUtils.isEmpty(topic).not()) {
                // The two-argument getColor with a theme exists only from API 23; older versions
                // use the one-argument form.
                val foregroundColorSpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ForegroundColorSpan(layout.resources.getColor(R.color.topic_color, null))
                } else {
                    ForegroundColorSpan(layout.resources.getColor(R.color.topic_color))
                }
                // The span covers indices 0 up to topic.length, e.g. a 5-character topic colors
                // characters 0 to 4; EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
                // uncolored.
                p0.setSpan(
                    foregroundColorSpan, 0, topic!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
    }

}
