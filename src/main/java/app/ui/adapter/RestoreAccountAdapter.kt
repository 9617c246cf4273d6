/*
 * Lists AccountInfo entries offered for restoring, one row each with a labelled account value and
 * the server id. The label depends on whether the entry is a phone number. Every row shares one
 * click listener and carries its position as the item view's tag, so the listener can look the
 * entry up in list.
 */
package app.ui.adapter

import app.im.R
import ak.im.module.AccountInfo
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import views.visible

/**
 * 用来显示可以用来恢复的asimid或手机号的layout
 */
class RestoreAccountAdapter(private val content: Context, private val list: ArrayList<AccountInfo>) :
        RecyclerView.Adapter<RestoreAccountAdapter.AccountViewHolder>() {
    /**
     * Set this before rows are bound; rows bound earlier keep the previous listener until they are
     * bound again.
     */
    var listener: View.OnClickListener? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val accountInfo = list[position]
        // Only the label changes with isUserPhone. For example, isUserPhone false gives the asimid
        // label followed by ": " and the phone field's value.
        val phone = ResourceUtils.getString(content, if (accountInfo.isUserPhone) R.string.phone_number else R.string.asimid) + ": " + accountInfo.phone
        holder.nameView.text = phone
        val asimid = ResourceUtils.getString(content, R.string.server_qr_code) + ": " + accountInfo.serverId
        holder.serverView.text = asimid

        holder.itemView.apply {
            // Listeners read this Int back as the index into list.
            tag = position
            setOnClickListener(listener)
        }
        // The server line is made visible on every bind, whatever the layout's default.
        holder.serverView.visible()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.restore_list_layout, parent, false)
        return AccountViewHolder(view)
    }

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(R.id.account)
        val serverView = itemView.findViewById<TextView>(R.id.server)
    }
}
