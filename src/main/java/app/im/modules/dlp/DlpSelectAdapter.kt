/*
 * Shows a list of strings as item_radio rows, with selection state kept by
 * BaseSelectableAdapterAbs. addData replaces the whole list and redraws. Binding lets the base
 * class bind first, and then bind sets the title and an icon chosen by isSelected and
 * singleSelect.
 */
package app.im.modules.dlp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_radio.*

/**
 * 基于 item_radio 布局的可选文本列表适配器
 */
class DlpSelectAdapter(
    private val context: Context,
    private val singleSelect: Boolean = false // 为 true 时点击不切换选中状态
) : BaseSelectableAdapterAbs() {
    // This list is filled by copying, so later changes to the caller's list do not show here.
    private val itemList: MutableList<String> = ArrayList()

    fun addData(itemList: List<String>) {
        this.itemList.clear()
        this.itemList.addAll(itemList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    // When singleSelect is true, the base click handling is skipped entirely.
    override fun onClick(v: View) {
        if (!singleSelect) {
            super.onClick(v)
        }
    }

    // The base class binds first, then bind sets the title and the icon.
    fun onBindViewHolder(holder: DlpSelectViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bind(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any holder other than DlpSelectViewHolder would throw here, but onCreateViewHolder only
        // creates that type.
        onBindViewHolder(holder as DlpSelectViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DlpSelectViewHolder = DlpSelectViewHolder(
        LayoutInflater.from(context)
            .inflate(R.layout.item_radio, parent, false)
    )

    inner class DlpSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        LayoutContainer {


        // The synthetic accessors tVTitle and iVRadio look up their views inside itemView.
        override val containerView: View?
            get() = itemView

        fun bind(position: Int) {
            tVTitle.setText(itemList[position])
            // Every row gets its icon set here; in singleSelect mode an unselected row gets the
            // layout's placeholder back, as a freshly inflated row shows.
            if (isSelected(position)) {
                iVRadio.setImageResource(R.drawable.ic_user_selected)
            } else if (!singleSelect) {
                iVRadio.setImageResource(R.drawable.ic_user_unselect)
            } else {
                iVRadio.setImageResource(R.drawable.placeholder_image)
            }
        }
    }
}
