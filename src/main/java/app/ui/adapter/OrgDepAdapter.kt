/*
 * Lists organization and department entries in a RecyclerView, each row showing the organization
 * chain joined with "-" and the duty text. The adapter keeps its own list, which addData replaces
 * in full. A row click goes to the optional OnViewClickListener's itemClick with the row view,
 * whose tag holds the bound position. deleteClick is not called anywhere in this adapter.
 */
package app.ui.adapter

import ak.im.module.OrgDepBean
import ak.im.sdk.manager.EnterpriseManager
import im.ui.view.CustomTextView
import ak.im.utils.StringUtils
import app.im.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

/**
 * 组织和部门列表的adapter
 */
class OrgDepAdapter(private val context: Context, private val showPrefix: Boolean) : RecyclerView.Adapter<OrgDepAdapter.OrgDepViewHolder>() {
    private val lists = ArrayList<OrgDepBean>()
    var onViewClickListener: OnViewClickListener? = null
    private fun itemClick(view: View) {
        onViewClickListener?.itemClick(view)
    }

    /**
     * A null list is ignored and the current rows stay, while an empty list clears them.
     */
    fun addData(list: List<OrgDepBean>?) {
        if (list != null) {
            lists.clear()
            lists.addAll(list)
            notifyDataSetChanged()
        }
    }

    interface OnViewClickListener {
        fun deleteClick(view: View)
        fun itemClick(view: View)
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: OrgDepViewHolder, position: Int) {
        val orgDepBean = lists[position]
        // The chain is looked up again on every bind, so the text follows EnterpriseManager's data
        // at bind time.
        val organizationListById = EnterpriseManager.getInstance().getOrganizationListById(orgDepBean.getId().toString() + "")
        holder.itemView.findViewById<CustomTextView>(R.id.tv_org).text = StringUtils.generateListString(organizationListById, "-")
        holder.itemView.findViewById<CustomTextView>(R.id.tv_dep).text = orgDepBean.duty
        // The tag lets a click handler tell which row was tapped.
        holder.itemView.tag=position
        holder.itemView.findViewById<ImageView>(R.id.iv_org_dep_pre).visibility=
            if (showPrefix) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            itemClick(it)
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrgDepViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_org_dep, parent, false)
        return OrgDepViewHolder(view)
    }


    class OrgDepViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }




}
