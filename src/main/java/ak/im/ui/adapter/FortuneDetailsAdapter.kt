/*
 * Shows a paged list of red-packet transactions, with one footer row after the items that reports
 * whether more is loading. The owning screen replaces the list with resetAllItems, appends pages
 * with addNewPage and switches the footer state with notifyLoading and notifyLoadComplete. Items
 * use view type 1 and the footer uses type 2, chosen only by whether the position equals the item
 * count. The footer text is read from status at bind time, so changing the state does not redraw
 * the footer on its own.
 */
package ak.im.ui.adapter

import app.im.R
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.redpacket.TransactionItem

class FortuneDetailsAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var clickListener: View.OnClickListener? = null
    private var items = ArrayList<TransactionItem>()
    private val inflater: LayoutInflater
    /**
     * Starts as COMPLETE; EMPTY is never assigned here, and it binds the same as COMPLETE.
     */
    private var status = Status.COMPLETE

    companion object {}

    enum class Status {
        EMPTY, LOADING, COMPLETE
    }

    init {
        inflater = LayoutInflater.from(mContext)
    }

    fun addNewPage(items: ArrayList<TransactionItem>) {
        // An empty page changes nothing and sends no notification.
        if (items.size > 0){
            this.items.addAll(items)
            // the footer row comes with the first items
            notifyItemRangeInserted(this.items.size - items.size, if (this.items.size == items.size) items.size + 1 else items.size)
        }
    }

    // one extra footer row showing the loading state when there are items
    override fun getItemCount(): Int {
        val size = items.size
        // An empty list gives 0 rows, so no footer is shown.
        return if (size > 0) size + 1 else size
    }

    override fun getItemViewType(position: Int): Int {
        // The footer is the position just past the last item.
        return if (position == items.size) 2 else 1
    }

    class DetailsViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var v: View = v
        val name: TextView = v.findViewById(R.id.nameTV)
        val date: TextView = v.findViewById(R.id.dateTV)
        val money: TextView = v.findViewById(R.id.moneyTV)
        val status: TextView = v.findViewById(R.id.statusTV)

    }

    class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var v :View = v
        val status: TextView = v.findViewById(R.id.tv)
    }

    /**
     * This only sets the state; the footer text changes when that row is next bound.
     */
    fun notifyLoadComplete() {
        status = Status.COMPLETE
    }

    fun notifyLoading(){
        status = Status.LOADING
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DetailsViewHolder) {
            // Only item rows reach this branch, so position is always below items.size.
            val item = items[position]
            val name: String
            // Type 1 is money sent and shows red with a minus sign; type 2 and any other type are
            // money received, shown green with a plus sign, and differ only in their label.
            when (item.type) {
                1 -> {
                    name = ResourceUtils.getString(holder.date.context, R.string.send_red_packet)
                    holder.money.setTextColor(ContextCompat.getColor(mContext,R.color.red_packet_red))
                    holder.money.text = "-${ResourceUtils.getString(mContext, R.string.x_yuan,item.money)}"
                }
                2 -> {
                    name = ResourceUtils.getString(holder.date.context, R.string.open_red_packet)
                    holder.money.setTextColor(ContextCompat.getColor(mContext,R.color.red_packet_green))
                    holder.money.text = "+${ResourceUtils.getString(mContext, R.string.x_yuan,item.money)}"
                }
                else -> {
                    name = ResourceUtils.getString(holder.date.context, R.string.return_red_packet)
                    holder.money.setTextColor(ContextCompat.getColor(mContext,R.color.red_packet_green))
                    holder.money.text = "+${ResourceUtils.getString(mContext, R.string.x_yuan,item.money)}"
                }
            }
            holder.name.text = name
            holder.date.text = item.time
            // Type 3 always reads as not all opened; other types show the count, worded as all
            // opened when spanTime is positive and as not all opened otherwise.
            if (item.type == 3) {
                holder.status.text = ResourceUtils.getString(holder.status.context, R.string.not_all_open)
            } else {
                if (item.spanTime > 0.0) {
                    holder.status.text = ResourceUtils.getString(holder.status.context, R.string.total_x_all_open ,item.num)
                } else {
                    holder.status.text = ResourceUtils.getString(holder.status.context, R.string.total_x_not_all_open,item.num)
                }

            }
        } else {
            val viewHolder = holder as LoadingViewHolder
            // Any state other than LOADING shows the load-complete text.
            val sid = if (status == Status.LOADING) R.string.loading else R.string.load_complete
            viewHolder.status.setText(sid)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemRootView: View
        val holder: RecyclerView.ViewHolder
        // Type 1 gets an item row, and any other type gets the footer layout.
        if (viewType == 1) {
            itemRootView = inflater.inflate(R.layout.fortune_details_item, parent, false)
            holder = DetailsViewHolder(itemRootView)

        } else {
            itemRootView = inflater.inflate(R.layout.bottom_loading_txt, parent, false)
            holder = LoadingViewHolder(itemRootView)
        }
        return holder
    }

    fun resetAllItems(items: ArrayList<TransactionItem>) {
        this.items.clear()
        this.items.addAll(items)
        // A full refresh; passing an empty list leaves zero rows and no footer.
        notifyDataSetChanged()
    }

    fun setClickListener(l: View.OnClickListener) {
        this.clickListener = l
    }
}
