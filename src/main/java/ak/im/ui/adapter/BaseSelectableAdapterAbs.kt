package ak.im.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows can be picked, one at a time or several. Subclasses bind their rows through
 * [onBindViewHolder] (which makes a tap on the row pick it) and read [isSelected].
 */
abstract class BaseSelectableAdapterAbs : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /** One row at a time, or any number of rows. */
    enum class SelectMode {
        SINGLE, MULTIPLE
    }

    /** What changed a row's state: a tap on it, or the selection being set. */
    enum class Operation {
        CLICK, SET
    }

    /** Told of each row whose state changes. */
    interface OnItemMultiSelectListener {
        fun onSelected(operation: Operation, position: Int, selected: Boolean)
    }

    private var mSelectMode = SelectMode.SINGLE
    private val selectedPositions = sortedSetOf<Int>()
    private var multiSelectListener: OnItemMultiSelectListener? = null

    fun setMSelectMode(selectMode: SelectMode) {
        mSelectMode = selectMode
        if (selectMode == SelectMode.SINGLE && selectedPositions.size > 1) {
            val first = selectedPositions.first()
            selectedPositions.clear()
            selectedPositions.add(first)
            notifyDataSetChanged()
        }
    }

    /** Picks exactly these rows (in single mode only the first of them). */
    fun setSelected(positions: List<Int>) {
        val old = HashSet(selectedPositions)
        selectedPositions.clear()
        if (mSelectMode == SelectMode.SINGLE) {
            positions.firstOrNull()?.let { selectedPositions.add(it) }
        } else {
            selectedPositions.addAll(positions)
        }
        (old + selectedPositions).forEach { position ->
            val now = selectedPositions.contains(position)
            if (now != old.contains(position)) {
                multiSelectListener?.onSelected(Operation.SET, position, now)
            }
        }
        notifyDataSetChanged()
    }

    fun setOnItemMultiSelectListener(listener: OnItemMultiSelectListener?) {
        multiSelectListener = listener
    }

    fun isSelected(position: Int): Boolean = selectedPositions.contains(position)

    /** The picked rows, in list order. */
    fun getMultiSelectedPosition(): MutableList<Int> = ArrayList(selectedPositions)

    /** The picked row, or -1 when none is. */
    fun getSingleSelectedPosition(): Int = selectedPositions.firstOrNull() ?: -1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    /** A tap on a row: single mode picks it alone, multiple mode picks or unpicks it. */
    override fun onClick(v: View) {
        val position = v.tag as? Int ?: return
        if (mSelectMode == SelectMode.SINGLE) {
            if (selectedPositions.contains(position)) return
            val previous = selectedPositions.firstOrNull()
            selectedPositions.clear()
            selectedPositions.add(position)
            previous?.let {
                notifyItemChanged(it)
                multiSelectListener?.onSelected(Operation.CLICK, it, false)
            }
            notifyItemChanged(position)
            multiSelectListener?.onSelected(Operation.CLICK, position, true)
        } else {
            val selected = !selectedPositions.contains(position)
            if (selected) selectedPositions.add(position) else selectedPositions.remove(position)
            notifyItemChanged(position)
            multiSelectListener?.onSelected(Operation.CLICK, position, selected)
        }
    }
}
