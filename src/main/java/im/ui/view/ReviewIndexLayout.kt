/*
 * Shows editable review index rows, each with name, min and max fields, and builds itself the
 * first time it is attached. It adds a header row without an icon, then an add row that stays the
 * last child. Tapping the add row inserts a removable row just above it and notifies addCallback
 * in a posted runnable. getCurrentReviewIndex reads every child but the last back into ReviewIndex
 * objects, and the check methods reduce them to one of the companion status codes.
 */
package im.ui.view

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.event.ToastEvents
import app.im.R
import ak.im.module.ReviewIndex
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import views.invisible
import views.visible

class ReviewIndexLayout @JvmOverloads constructor(
        private val mContextX: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(mContextX, attrs, defStyleAttr) {

    private var inflater: LayoutInflater? = null

    var addCallback: AddCallback? = null

    private fun addReviewIndexItem(mode: Int) {
        // childCount includes the header and the add row, so at most 21 children can exist:
        // header, add row and 19 removable rows.
        if (this.childCount > 20) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.review_index_add_too_much_x))
            return
        }
        // Rows are RelativeLayouts, and getCurrentReviewIndex skips any child that is not one.
        val itemLayout = inflater!!.inflate(R.layout.review_index_item, null) as RelativeLayout
        val nameEditText = itemLayout.findViewById<EditText>(R.id.tv_index)
        // The name is capped at 20 characters, and min and max at 3 each.
        nameEditText.filters = arrayOf(InputFilter.LengthFilter(20))
        val minEditText = itemLayout.findViewById<EditText>(R.id.tv_min)
        val maxEditText = itemLayout.findViewById<EditText>(R.id.tv_max)
        minEditText.filters = arrayOf(InputFilter.LengthFilter(3))
        maxEditText.filters = arrayOf(InputFilter.LengthFilter(3))
        // A hint vanishes while its field has focus and returns on blur; the max field also hides
        // its cursor when it is not focused.
        minEditText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (v as EditText).hint = null
            } else {
                (v as EditText).hint = ResourceUtils.getString(mContextX, R.string.min_value)
            }
        }
        maxEditText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (v as EditText).hint = null
                v.isCursorVisible = true
            } else {
                (v as EditText).hint = ResourceUtils.getString(mContextX, R.string.max_value)
                v.isCursorVisible = false
            }
        }
        val imageView = itemLayout.findViewById<ImageView>(R.id.iv_icon)
        when (mode) {
            0 -> {
                imageView.invisible()
            }
            1 -> { // 删除按钮
                imageView.visible()
                imageView.setOnClickListener {
                    // The index is looked up at click time, because rows removed earlier shift the
                    // positions.
                    this.removeItemAt(this.indexOfChild(itemLayout))
                }
                imageView.setImageResource(R.drawable.ic_vote_op_minus)
            }
        }
        if (mode == 1) {
            // childCount - 1 is the add row's slot, so the new row lands directly above it.
            this.addView(itemLayout, this.childCount - 1)
        } else {
            // Mode 0 runs in addAddButton before the add row exists, so the header ends up first.
            this.addView(itemLayout)
        }
        this.post {
            addCallback?.callback()
        }
    }

    private fun addAddButton() {
        // A non-null inflater marks the rows as built, so onAttachedToWindow adds them only once;
        // addReviewIndexItem also needs it set.
        inflater = LayoutInflater.from(mContextX)
        addReviewIndexItem(0) // 用于显示“指标”和“下限”以及“上限”的那一个Item
        val addItemLayout = inflater!!.inflate(R.layout.add_review_index_layout, null)
        val addIndexButton = addItemLayout.findViewById<ImageView>(R.id.iv_add_index)
        addIndexButton.setOnClickListener { addReviewIndexItem(1) }
        addItemLayout.setOnClickListener { addReviewIndexItem(1) } // 点击整个Item添加新的index
        this.addView(addItemLayout)
    }

    private fun removeItemAt(index: Int) {
        this.removeViewAt(index)
    }

    /**
     * All three fields empty pass only when allowEmpty is true. A name with min or max empty gives
     * CHECK_REVIEW_INDEX_VALUE_INVALID, and no name with some value gives
     * CHECK_REVIEW_INDEX_NAME_INVALID. Anything else passes; for example, ("", "5", "") gives
     * CHECK_REVIEW_INDEX_NAME_INVALID.
     */
    fun checkReviewIndexDataIsValid(ri: ReviewIndex, allowEmpty: Boolean): Int {
        when {
            ri.index.isEmpty() && ri.min.isEmpty() && ri.max.isEmpty() -> {
                if (!allowEmpty) {
                    return CHECK_REVIEW_INDEX_NAME_INVALID
                }
            }
            ri.index.length > 0 && (ri.min.isEmpty() || ri.max.isEmpty()) -> return CHECK_REVIEW_INDEX_VALUE_INVALID
            ri.index.isEmpty() -> return CHECK_REVIEW_INDEX_NAME_INVALID
        }
        return CHECK_REVIEW_INDEX_DATA_VALID
    }

    /**
     * Returns the first failing code in list order, checking with allowEmpty false; an empty list
     * counts as valid.
     */
    fun checkReviewIndexDataList(reviewIndexList: List<ReviewIndex>): Int {
        for (index in reviewIndexList) {
            val ret = checkReviewIndexDataIsValid(index, false)
            if (ret != CHECK_REVIEW_INDEX_DATA_VALID) {
                return ret
            }
        }
        return CHECK_REVIEW_INDEX_DATA_VALID
    }

    fun getCurrentReviewIndex(): List<ReviewIndex> {
        val reviewIndexList = ArrayList<ReviewIndex>(this.childCount)
        // 最后一个index是添加按钮，不属于已添加的指标，因此遍历次数为childCount - 1
        for (i in 0 until (this.childCount - 1)) {
            val itemLayout = this.getChildAt(i)
            if (itemLayout !is RelativeLayout) {
                continue
            }
            val nameEditText = itemLayout.findViewById<EditText>(R.id.tv_index)
            val minEditText = itemLayout.findViewById<EditText>(R.id.tv_min)
            val maxEditText = itemLayout.findViewById<EditText>(R.id.tv_max)
            // Trimming strips every character up to and including the space character from both
            // ends.
            val name = nameEditText.text.toString().trim { it <= ' ' }
            val min = minEditText.text.toString().trim { it <= ' ' }
            val max = maxEditText.text.toString().trim { it <= ' ' }
            // A lone blank header row yields an empty list; blank rows among others are kept and
            // then fail checkReviewIndexDataList.
            if (min.isEmpty() && name.isEmpty() && max.isEmpty()
                    && i == 0 && this.childCount == 2) {
                return reviewIndexList
            }
            reviewIndexList.add(ReviewIndex(name, min, max))
        }
        return reviewIndexList
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (inflater == null) {
            addAddButton()
        }
    }

    interface AddCallback {
        fun callback()
    }

    companion object {

        const val CHECK_REVIEW_INDEX_NAME_INVALID = 1

        const val CHECK_REVIEW_INDEX_VALUE_INVALID = 2

        const val CHECK_REVIEW_INDEX_DATA_VALID = 0
    }
}
