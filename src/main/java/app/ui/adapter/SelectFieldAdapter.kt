/*
 * A null values list shows no rows, since getItemCount then returns 0 and no row is bound. Each
 * bind sets the text and the tag together, so onSelect can read the chosen value from the tapped
 * view's tag.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The values of a workflow select field, one per row. A tap hands the row, tagged with its value,
 * to onSelect.
 */
class SelectFieldAdapter(
    private val context: Context,
    private val values: List<String>?,
    private val onSelect: (View) -> Unit
) : RecyclerView.Adapter<SelectFieldAdapter.ValueViewHolder>() {

    override fun getItemCount(): Int = values?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ValueViewHolder {
        val view = LayoutInflater.from(context).inflate(app.im.R.layout.views_select_field_item, parent, false)
        return ValueViewHolder(view)
    }

    override fun onBindViewHolder(holder: ValueViewHolder, position: Int) {
        // The !! cannot fail here: a row is only bound when getItemCount was above zero, and that
        // requires values to be non-null.
        val value = values!![position]
        holder.value.text = value
        holder.itemView.tag = value
        holder.itemView.setOnClickListener { onSelect(it) }
    }

    class ValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val value: TextView = itemView.findViewById(app.im.R.id.views_select_value)
    }
}
