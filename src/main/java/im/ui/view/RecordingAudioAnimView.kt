/*
 * Draws an audio-level animation of vertical lines: one full-height line at the horizontal center
 * plus, on each side, level lines that get shorter outward. The constructor reads the line color,
 * width, heights, interval and starting level from XML, and throws if a height is missing. Each
 * changeLevel call steps level one up or down and invalidates, so onDraw repaints.
 */
package im.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.im.R
import androidx.annotation.ColorInt

/**
 * 语音录制动画[View]
 *
 */
class RecordingAudioAnimView : View {

    private val defaultLineColor = Color.WHITE

    /**
     * Used only as the fallback for the XML width read; without the attribute, lineWidth stays 0.
     */
    private val defaultLineWidth = 6

    private val defaultLineInterval = 14

    /**
     * 画笔
     */
    private val paint = Paint()

    /**
     * 线条颜色
     */
    @ColorInt
    var lineColor: Int = defaultLineColor

    /**
     * 线条宽度
     */
    var lineWidth = 0

    /**
     * 线条最大高度
     */
    var maxLineHeight = -1

    /**
     * 线条最小高度
     */
    var minLineHeight = -1

    /**
     * 线条间隔
     */
    var lineInterval = defaultLineInterval

    /**
     * Direction of the next changeLevel step; it flips at the top and bottom of the range.
     */
    private var rising = true

    /**
     * The ceiling changeLevel climbs to; a larger level given in XML just turns the next steps
     * downward.
     */
    private var maxLevel = 6

    /**
     * 音量等级
     */
    var level = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * indexCount covers only attributes set in XML. Attributes left out keep their field
     * initializers, so line color and interval start at their default* values.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecordingAudioAnimView)
        val attrCount = typedArray.indexCount
        for (i in 0 until attrCount) {
            readAttribute(typedArray.getIndex(i), typedArray)
        }
        // The paint takes color and stroke width once, after every attribute is read, so it
        // carries the XML values.
        paint.color = lineColor
        paint.strokeWidth = lineWidth.toFloat()
        paint.style = Paint.Style.FILL
        typedArray.recycle()
        checkAttributes()
    }

    private fun checkAttributes() {
        // Both heights stay -1 unless set in XML, so leaving out either one throws here; level
        // starts at 0 and is -1 only if the XML gives -1.
        if (maxLineHeight == -1 || minLineHeight == -1 || level == -1) {
            throw IllegalStateException("please set both max and min line height and level")
        }
    }

    private fun readAttribute(index: Int, typedArray: TypedArray) {
        if (index == R.styleable.RecordingAudioAnimView_audioLineColor) {
            lineColor = typedArray.getColor(index, defaultLineColor)
        } else if (index == R.styleable.RecordingAudioAnimView_audioLineWidth) {
            lineWidth = typedArray.getDimensionPixelOffset(index, defaultLineWidth)
        } else if (index == R.styleable.RecordingAudioAnimView_maxLineHeight) {
            maxLineHeight = typedArray.getDimensionPixelOffset(index, -1)
        } else if (index == R.styleable.RecordingAudioAnimView_minLineHeight) {
            minLineHeight = typedArray.getDimensionPixelOffset(index, -1)
        } else if (index == R.styleable.RecordingAudioAnimView_lineInterval) {
            lineInterval = typedArray.getDimensionPixelOffset(index, defaultLineInterval)
        } else if (index == R.styleable.RecordingAudioAnimView_level) {
            level = typedArray.getInt(index, -1)
        }
    }

    // 改变音量等级
    fun changeLevel(level: Int) {
        // Starting from 0 the levels go 1, 2, 3, 4, 5, 6. The next call at 6 only flips rising.
        // Then they go 5, 4, 3, 2, 1, where rising flips back, then 2 again.
        if (rising) {
            if (this.level < maxLevel) {
                this.level += 1
            } else {
                rising = false
            }
        } else {
            this.level -= 1
            if (this.level == 1) {
                rising = true
            }
        }
        invalidate()
    }

    /**
     * The center line spans maxLineHeight, centered in the padded area. Side line i sits
     * i*lineInterval from the center and is 6*(i+1) pixels shorter, 3 off each end. Example:
     * padded height 100 and maxLineHeight 60 give a center line at 20..80, i=0 at 23..77 and i=1
     * at 26..74, measured from the top.
     */
    override fun onDraw(canvas: Canvas) {
        val top = paddingTop
        val bottom = measuredHeight - paddingBottom

        val left = paddingLeft
        val right = measuredWidth - paddingRight
        val spaceWidth = (right - left).toFloat()
        val spaceHeight = bottom - top
        val coreX = left + spaceWidth / 2
        // 中间竖线保持满高度
        canvas.drawLine(coreX, top.toFloat() + (spaceHeight - maxLineHeight) / 2f, coreX, bottom.toFloat() - (spaceHeight - maxLineHeight) / 2f, paint)
        // 向中间左半部分排列听筒竖线
        for (i in 0 until level) {
            val x : Float = coreX - lineInterval * i
            val downEndY: Float = top.toFloat() + (spaceHeight - maxLineHeight + (6 * (i + 1))) / 2f
            val upStartY: Float = bottom.toFloat() - (spaceHeight - maxLineHeight + (6 * (i + 1))) / 2f
            // The line length is maxLineHeight - 6*(i+1), so the loop stops once that goes
            // negative; with maxLineHeight 12, only i=0 and i=1 are drawn.
            if (upStartY - downEndY < 0f) {
                break
            }
            canvas.drawLine(x, downEndY, x, upStartY, paint)
        }
        // 向中间右半部分排列听筒竖线
        for (i in 0 until level) {
            val x : Float = coreX + lineInterval * i
            val downEndY: Float = top.toFloat() + (spaceHeight - maxLineHeight + (6 * (i + 1))) / 2f
            val upStartY: Float = bottom.toFloat() - (spaceHeight - maxLineHeight + (6 * (i + 1))) / 2f
            if (upStartY - downEndY < 0f) {
                break
            }
            canvas.drawLine(x, downEndY, x, upStartY, paint)
        }
    }

}
