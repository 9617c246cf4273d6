/*
 * Records are held in one list that only grows. Each row is inflated from item_red_packet_detail
 * and shows three things: the receiver's display name, the time string as received, and the amount
 * formatted through x_yuan.
 */
package redpacket

import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import display.DisplayNameUtil

/**
 * Lists who opened a red packet, with the time and the amount; names are shown as in the group
 * when groupId is given.
 */
class RedPacketDetailAdapter(private val context: Context, private val groupId: String?) :
    RecyclerView.Adapter<RedPacketDetailAdapter.RecordViewHolder>() {

    class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tvRedPacketReceiver)
        val time: TextView = itemView.findViewById(R.id.tvRedPacketReceiveTime)
        val money: TextView = itemView.findViewById(R.id.tvRedPacketReceiveMoney)
    }

    private val records = ArrayList<RedPacketReceiveRecord>()

    /**
     * Appends without clearing, so a later page lands after the earlier ones; passing the same
     * list twice shows each record twice, and every row is redrawn.
     */
    fun addAll(list: List<RedPacketReceiveRecord>) {
        records.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder =
        RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_red_packet_detail, parent, false))

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        val record = records[position]
        // Both null and an empty groupId take the plain user name.
        holder.name.text = if (groupId.isNullOrEmpty()) {
            DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(record.to)
        } else {
            DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(record.to, groupId)
        }
        holder.time.text = record.time
        // The Double amount is narrowed to Float for the format argument.
        holder.money.text = ResourceUtils.getString(context, R.string.x_yuan, record.money.toFloat())
    }
}
