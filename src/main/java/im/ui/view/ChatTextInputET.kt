/*
 * An emoji-capable edit text that can show a 30 dp switch icon in its right-hand compound drawable
 * slot. Each of the three constructors loads the on and off icons, gives them square bounds of
 * that size, and registers a text watcher. switchOn and switchOff set isSwitchOn and rewrite only
 * the right slot of the compound drawables, passing the other three slots back unchanged.
 */
package im.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import app.im.R
import app.resources.DensityUtil

/**
 * 聊天输入框
 * 包含切换按钮
 */
class ChatTextInputET : AsimEmojiEditText {
    /**
     * Set only by switchOn and switchOff; assigning it directly does not change the icon.
     */
    var isSwitchOn: Boolean = false

    // 监听器不保存，读取时总是返回 null
    var listener: SwitchListener?
        get() = null
        set(value) {}

    fun setMimoTalkSwitchListener(l: SwitchListener){
    }

    /**
     * Bounds are set once in the constructor; setCompoundDrawables draws a drawable with the
     * bounds it already has, so these must be set before switchOn uses them.
     */
    var switchOnDrawable: Drawable? = null
    var switchOffDrawable: Drawable? = null

    @Suppress("DEPRECATION")
    constructor(context: Context) : super(context) {
        // Side length of the icon in pixels, converted from 30 dp by DensityUtil so the icon keeps
        // the same physical size on any screen density.
        val iconSize = DensityUtil.dipToPx(context, 30f)
        switchOnDrawable = ContextCompat.getDrawable(context, R.drawable.ic_other_tool_on)
        // The safe call is needed because ContextCompat.getDrawable returns a nullable Drawable;
        // without setBounds the icon would have empty bounds when shown.
        switchOnDrawable?.setBounds(0, 0, iconSize, iconSize)
        switchOffDrawable = ContextCompat.getDrawable(context, R.drawable.ic_other_tool_off)
        switchOffDrawable?.setBounds(0, 0, iconSize, iconSize)
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                listener
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }

    @Suppress("DEPRECATION")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Same setup as the one-argument constructor, used when the view is inflated from XML;
        // getContext() returns the context passed to super.
        val iconSize = DensityUtil.dipToPx(getContext(), 30f)
        switchOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_other_tool_on)
        switchOnDrawable?.setBounds(0, 0, iconSize, iconSize)
        switchOffDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_other_tool_off)
        switchOffDrawable?.setBounds(0, 0, iconSize, iconSize)
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                listener
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }

    @Suppress("DEPRECATION")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val iconSize = DensityUtil.dipToPx(getContext(), 30f)
        switchOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_other_tool_on)
        switchOnDrawable?.setBounds(0, 0, iconSize, iconSize)
        switchOffDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_other_tool_off)
        switchOffDrawable?.setBounds(0, 0, iconSize, iconSize)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                listener
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }


    /**
     * Touches are passed straight to the superclass; tapping the icon gets no special handling
     * here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }

    fun switchOff() {
        isSwitchOn = false
        // compoundDrawables is ordered left, top, right, bottom, so indices 0, 1 and 3 keep the
        // other slots and only the right slot is cleared.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], null, compoundDrawables[3])
    }

    fun switchOn() {
        isSwitchOn = true
        // Puts the pre-sized on icon into the right slot and keeps the other three slots as they
        // are.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], switchOnDrawable, compoundDrawables[3])
    }

    val FIVE_DP = 12

}
