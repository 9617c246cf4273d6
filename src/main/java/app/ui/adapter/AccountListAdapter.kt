/*
 * Each row binds one AccountInfo from the activity's list. The last row counts as the add row only
 * when its phone is empty. setDelete flips a flag and rebinds every row, so the delete icons
 * appear or hide together and row taps stop switching. Both a switch and the add row go through
 * switchTo, which remembers the chosen phone, shows a waiting dialog and starts an exit thread set
 * to restart. Deletion itself is left to the activity's dialog.
 */
package app.ui.adapter

import ak.im.module.AccountInfo
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ChangeAccountActivity
import ak.im.utils.GardeRexUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import com.bumptech.glide.Glide

/**
 * The accounts kept on this device, to switch to; the last (blank) row adds another account. In
 * delete mode each saved account offers to be forgotten.
 */
class AccountListAdapter(private val activity: ChangeAccountActivity, private val list: ArrayList<AccountInfo>) :
        RecyclerView.Adapter<AccountListAdapter.AccountViewHolder>() {
    private var deleteMode = false

    /** Turns delete mode on or off. */
    fun setDelete() {
        deleteMode = !deleteMode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size

    /**
     * Both conditions are needed: a last entry that has a phone is shown as an ordinary account.
     */
    private fun isAddRow(position: Int) = position == list.size - 1 && list[position].phone.isNullOrEmpty()

    private fun isCurrent(info: AccountInfo): Boolean {
        val me = UserManager.getInstance().userMe ?: return false
        // An account is current when its unitId matches the signed-in user's name or its phone
        // matches the configured username; with no signed-in user, no row is current.
        return info.unitId == me.name || info.phone == AppConfigManager.getInstance().username
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val info = list[position]
        if (isAddRow(position)) {
            holder.nameView.text = activity.getString(R.string.account_add_other)
            holder.serverView.text = ""
            holder.avatarView.setImageResource(R.drawable.ic_user_avatar)
            holder.deleteView.visibility = View.GONE
            holder.itemView.setOnClickListener { switchTo(null) }
            return
        }
        holder.nameView.text = info.phone
        holder.serverView.text = if (isCurrent(info)) activity.getString(R.string.account_current) else info.serverId
        if (info.headUrl.isNullOrEmpty()) holder.avatarView.setImageResource(R.drawable.ic_user_avatar)
        else Glide.with(activity).load(info.headUrl).into(holder.avatarView)
        holder.deleteView.visibility = if (deleteMode) View.VISIBLE else View.GONE
        // adapterPosition is read at tap time, so the dialog gets the row's present position even
        // after earlier rows were removed.
        holder.deleteView.setOnClickListener { activity.showDeleteDialog(holder.adapterPosition, info) }
        // In delete mode, or on the current account, a tap does nothing.
        holder.itemView.setOnClickListener { if (!deleteMode && !isCurrent(info)) switchTo(info) }
    }

    /** Logs the current account out and restarts on the login screen, with the account chosen first. */
    private fun switchTo(info: AccountInfo?) {
        // The add row passes null, so no phone is remembered.
        if (info != null) AppConfigManager.getInstance().rememberAccount(info.phone)
        activity.getIBaseActivity().showPGDialog(activity.getString(R.string.waiting))
        val exit = task.ExitThread(activity, 8, false, false, true)
        exit.setNeedRestart(true)
        exit.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_change_account, parent, false)
        return AccountViewHolder(view)
    }

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.account_avatar)
        val nameView: TextView = itemView.findViewById(R.id.account)
        val serverView: TextView = itemView.findViewById(R.id.server)
        val deleteView: ImageView = itemView.findViewById(R.id.account_delete)
    }
}
