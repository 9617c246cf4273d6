/*
 * Shows the host activity's folder list in one of two modes chosen by the host's currentType:
 * ticking the folders a chat belongs to (1), or reordering and editing folders (otherwise). The
 * adapter reads the host's tagList on each access, so ticks and up-moves change that shared list
 * in place, and Save hands the same list back to the host. refreshData has the host reload the
 * list off the main thread, then redraws and toggles the empty text on the UI thread.
 */
package ak.im.ui.fragment

import ak.im.module.UserFolderItem
import ak.im.ui.activity.UserFolderBaseActivity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.blocklist.LazyBaseFragment
import app.im.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import views.ViewUtils

/**
 * The folder management page of [UserFolderBaseActivity]. Opened for one chat (type 1) it lists
 * the folders with a tick for those the chat belongs to, and saving changes the chat's folders.
 * Opened for the folders (type 2) it lists them in order: a tap edits one, the arrow moves it up,
 * and saving stores the order.
 */
class ManagerSessionTagFragment : LazyBaseFragment() {
    private var listView: RecyclerView? = null
    private var emptyView: TextView? = null
    private val adapter = FolderAdapter()

    /**
     * Null when the fragment is detached or its activity is another type; each caller then returns
     * without doing anything.
     */
    private val host: UserFolderBaseActivity?
        get() = activity as? UserFolderBaseActivity

    override fun getViewStubLayoutResource(): Int {
        return R.layout.manager_session_tag_fragment
    }

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        val owner = host ?: return
        val forChat = owner.currentType == 1
        view?.findViewById<View>(R.id.btn_back)?.setOnClickListener { owner.finish() }
        view?.findViewById<TextView>(R.id.text_title)?.setText(
            if (forChat) R.string.files_folder_choose_title else R.string.files_folder_manage_title)
        view?.findViewById<View>(R.id.btn_add_folder)?.let { add ->
            if (forChat) {
                ViewUtils.gone(add)
            } else {
                // Purpose 3 with an empty id opens the folder page to create a folder.
                add.setOnClickListener { openFolder("", 3) }
            }
        }
        view?.findViewById<View>(R.id.btn_save)?.setOnClickListener {
            if (forChat) {
                owner.changeBelong()
            } else {
                // Renumbers from the current list positions so up-moves persist; a folder moved
                // from index 2 to 1 is saved with order 1.
                owner.tagList.forEachIndexed { index, item -> item.order = index }
                owner.orderUserFolder(owner.tagList)
            }
        }
        emptyView = view?.findViewById(R.id.text_empty)
        listView = view?.findViewById(R.id.folder_list_view)
        listView?.layoutManager = LinearLayoutManager(owner)
        listView?.adapter = adapter
        refreshData()
    }

    /** Reloads the folders from the activity and shows them. */
    fun refreshData() {
        val owner = host ?: return
        // The host's load runs on a background thread; the adapter refresh waits until it ends.
        doAsync {
            owner.initManagerSessionData()
            uiThread {
                adapter.notifyDataSetChanged()
                if (owner.tagList.isEmpty()) ViewUtils.visible(emptyView) else ViewUtils.gone(emptyView)
            }
        }
    }

    /** Opens the folder page for the folder (an empty id creates one) with the purpose. */
    private fun openFolder(folderId: String, purpose: Int) {
        val owner = host ?: return
        val intent = Intent(owner, UserFolderBaseActivity::class.java)
        intent.putExtra("purpose", purpose)
        intent.putExtra("with", folderId)
        startActivity(intent)
    }

    private class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.text_name)
        val checkView: CheckBox = itemView.findViewById(R.id.check_box)
        val upView: View = itemView.findViewById(R.id.btn_move_up)
    }

    private inner class FolderAdapter : RecyclerView.Adapter<FolderHolder>() {
        /**
         * Re-reads the host's list on every access, so the count and the bound rows follow
         * whatever list the host holds; an empty list while no host is attached.
         */
        private val items: ArrayList<UserFolderItem>
            get() = host?.tagList ?: arrayListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderHolder {
            return FolderHolder(LayoutInflater.from(parent.context).inflate(R.layout.manager_session_tag_item, parent, false))
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: FolderHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = item.showName
            if (host?.currentType == 1) {
                ViewUtils.gone(holder.upView)
                ViewUtils.visible(holder.checkView)
                // The listener is cleared before isChecked is set, so a recycled holder's old
                // listener does not write the previous item's isBelong.
                holder.checkView.setOnCheckedChangeListener(null)
                holder.checkView.isChecked = item.isBelong
                holder.checkView.setOnCheckedChangeListener { _, checked -> item.isBelong = checked }
                // Toggling the box fires the listener above, so a tap on the row also updates
                // isBelong.
                holder.itemView.setOnClickListener { holder.checkView.toggle() }
            } else {
                ViewUtils.gone(holder.checkView)
                // The top row cannot move up, so its arrow is hidden.
                if (position == 0) ViewUtils.gone(holder.upView) else ViewUtils.visible(holder.upView)
                holder.upView.setOnClickListener {
                    // Reads the position at click time, as earlier swaps can move the row; at > 0
                    // also rejects the top row and a row no longer in the adapter (-1).
                    val at = holder.adapterPosition
                    if (at > 0) {
                        // For at = 2, items 2 and 1 trade places; the full refresh rebinds every
                        // row so the arrow hides on the new top row.
                        java.util.Collections.swap(items, at, at - 1)
                        notifyDataSetChanged()
                    }
                }
                // Purpose 4 opens the tapped folder's page for editing.
                holder.itemView.setOnClickListener { openFolder(item.folderID, 4) }
            }
        }
    }
}
