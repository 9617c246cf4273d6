/*
 * host supplies both the Context for inflating rows and the click handler; this adapter only reads
 * items and never changes it. Each bind sets all three views, so a recycled row keeps nothing from
 * the language it showed before.
 */
package app.ui.adapter

import ak.im.module.LanItemClick
import ak.im.module.LanItemData
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The languages to choose from: each row shows the language's name, its own name under it, and a
 * tick on the chosen one. A tap tells the host which row it was.
 */
class LanAdapter(private val host: LanItemClick, private val items: List<LanItemData>) :
    RecyclerView.Adapter<LanAdapter.LanViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanViewHolder {
        val view = LayoutInflater.from(host.context).inflate(app.im.R.layout.views_lan_item, parent, false)
        return LanViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.nativeName.text = item.nativeName
        // The native name is hidden when it is empty or equal to the name; for example, a row
        // whose name and nativeName hold the same text shows only one line.
        holder.nativeName.visibility =
            if (item.nativeName.isNullOrEmpty() || item.nativeName == item.name) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the tick's space in every row.
        holder.tick.visibility = if (item.status) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            // The position is read at tap time, and NO_POSITION, for a row being removed or
            // rebound, is ignored.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) host.onItemClick(pos)
        }
    }

    class LanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(app.im.R.id.views_lan_name)
        val nativeName: TextView = itemView.findViewById(app.im.R.id.views_lan_native_name)
        val tick: ImageView = itemView.findViewById(app.im.R.id.views_lan_tick)
    }
}
