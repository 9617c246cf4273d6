/*
 * A text view that acts as a retry button with a countdown. startCountDown disables it, switches
 * to enableColor and shows the remaining seconds on each tick. When the 59 s timer finishes, or
 * the view is detached while a countdown is running, resetState restores retryText, the normal
 * color and clickability. The nullable timer field records whether a countdown is in progress.
 */
package im.ui.view

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import ak.im.utils.ResourceUtils

class CountDownTextView : AppCompatTextView {

    var retryText = "重试"
    /**
     * Any other value is used as a string resource id and formatted with the seconds left as its
     * argument.
     */
    var ingText: Int = -1//-1表示显示数字
    var enableColor: Int = Color.GRAY
    var color: Int = Color.BLACK
    /**
     * 59 s in 1 s steps; the first tick shows 59 or one less, because the division truncates.
     */
    private val totalMillis = 59000L
    private val intervalMillis: Long = 1000L
    private var timer: CountDownTimer? = null

    private fun init() {

    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Runs from onFinish or on detach and makes the view clickable again.
     */
    private fun resetState() {
        text = retryText
        setTextColor(color)
        isEnabled = true
        timer?.cancel()
        // A null timer means no countdown is running; onDetachedFromWindow checks this to decide
        // whether to reset.
        timer = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timer?.cancel()
        // Resets only if a countdown was running, so detaching an idle view leaves its current
        // text alone.
        if (timer != null) resetState()
    }

    fun startCountDown() {
        isEnabled = false
        setTextColor(enableColor)
        timer = object : CountDownTimer(totalMillis, intervalMillis) {
            override fun onFinish() {
                resetState()
            }

            override fun onTick(p0: Long) {
                // Integer division drops the remainder, e.g. 4500 ms left shows 4.
                val s = p0 / 1000
                text = if (ingText == -1) {
                    s.toString()
                } else {
                    ResourceUtils.getString(context, ingText, s)
                }
            }

        }.start()
    }

}
