/*
 * Shows a list of ServerInfo entries in three row kinds picked by the entry's info type: 1 is a
 * content row, 2 a header with an add control, and anything else a title row. Content rows take
 * their background from the layout type and their texts from the status string. Taps on a content
 * row or on the header's add control first go through needGoOpen. When the box feature is off,
 * needGoOpen shows a dialog that can open the configured web address and stops the tap there.
 * Otherwise DealAddBoxActivity starts with the entry as JSON under "server_info", and the header
 * path first sets the entry's status to request.
 */
package app.ui.adapter

import ak.view.AKeyDialog
import app.im.R
import ak.im.module.ServerInfo
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.AddBoxActivity
import ak.im.ui.activity.DealAddBoxActivity
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import views.gone
import views.visible

/**
 * content is used for inflation, resources and starting activities. Positions index straight into
 * list, so any change to it needs a matching RecyclerView notify call.
 */
class AddOtherBoxAdapter(private val content: AddBoxActivity, private val list: ArrayList<ServerInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Built on the first call to needGoOpen and kept, so later calls show the same dialog.
     */
    var dialog: AKeyDialog? = null

    override fun getItemCount(): Int = list.size

    /**
     * The view type is the entry's own info type, so onCreateViewHolder and onBindViewHolder must
     * branch on the same values: 1, 2 and everything else.
     */
    override fun getItemViewType(position: Int): Int = list[position].getInfoType()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = list[position]
        Log.i("OtherBoxAdapter", info.toString())
        when (getItemViewType(position)) {
            1 -> {
                // This cast holds only because onCreateViewHolder builds a ContentViewHolder for
                // type 1.
                val vh = holder as ContentViewHolder
                // The divider starts visible and only layout types 2 and 3 hide it; any other
                // layout type leaves the inflated background and a visible divider.
                vh.line.visible()
                when (info.getLayoutType()) {
                    1 -> vh.layout.setBackgroundResource(R.drawable.radius_bg_top_white)
                    0 -> vh.layout.setBackgroundColor(content.resources.getColor(R.color.white))
                    2 -> {
                        vh.layout.setBackgroundResource(R.drawable.radius_bg_bottom_white)
                        vh.line.gone()
                    }
                    3 -> {
                        vh.layout.setBackgroundResource(R.drawable.shape_beep_setting)
                        vh.line.gone()
                    }
                }

                //判断当前状态来显示内容
                when (info.getStatus()) {
                    APPLYING -> {
                        // Applying and reject rows use the same box_content_8 text with the server
                        // id coloured inside it; only the hint differs.
                        vh.nameView.text = GardeRexUtils.addColorToStr(ResourceUtils.getString(content, R.string.box_content_8, info.getServer_id()), info.getServer_id())
                        vh.hint.visible()
                        vh.hint.text = ResourceUtils.getString(content, R.string.box_content_28)
                        vh.btn.gone()
                    }
                    PENDING -> {
                        vh.nameView.text = GardeRexUtils.addColorToStr(ResourceUtils.getString(content, R.string.box_content_6, info.getServer_id()), info.getServer_id())
                        vh.hint.gone()
                        // Pending is the only status that shows the button. No click listener for
                        // it is set in this adapter.
                        vh.btn.visible()
                    }
                    DONE -> {
                        vh.nameView.text = info.getServer_id()
                        vh.btn.gone()
                        vh.hint.visible()
                        // The two flags choose the hint: both true gives box_content_11, only
                        // other gives 13, only self gives 12, neither gives 27.
                        vh.hint.text = if (info.allow_other_add_friend && info.allow_self_add_friend) {
                            ResourceUtils.getString(content, R.string.box_content_11)
                        } else if (info.allow_other_add_friend) {
                            ResourceUtils.getString(content, R.string.box_content_13)
                        } else if (info.allow_self_add_friend) {
                            ResourceUtils.getString(content, R.string.box_content_12)
                        } else {
                            ResourceUtils.getString(content, R.string.box_content_27)
                        }
                    }
                    // The status string for this branch is "reject", not "refuse". A status
                    // matching none of the four branches leaves the name, hint and button as
                    // inflated.
                    REFUSE -> {
                        vh.nameView.text = GardeRexUtils.addColorToStr(ResourceUtils.getString(content, R.string.box_content_8, info.getServer_id()), info.getServer_id())
                        vh.hint.visible()
                        vh.hint.text = ResourceUtils.getString(content, R.string.passitive_refuse)
                        vh.btn.gone()
                        vh.introduceView.gone()
                    }
                }
                // Every content row, whatever its status, opens the deal screen with the entry
                // unchanged.
                vh.layout.setOnClickListener { _ ->
                    openDealActivity(info)
                }
                // This runs after the status branch for every status, so the description alone
                // decides whether the introduction shows. A null or empty description hides it.
                vh.introduceView.apply {
                    if (info.getDescription()?.isNotEmpty() == true) {
                        visible()
                        this.text = info.getDescription()
                    } else {
                        gone()
                    }
                }
            }
            2 -> {
                val vh = holder as HeadViewHolder
                // The header entry is sent with its status overwritten by openRequestActivity.
                vh.add.setOnClickListener { _ ->
                    openRequestActivity(info)
                }
            }
            else -> {
                // Every type other than 1 and 2 lands here; the title text is the entry's
                // description.
                val vh = holder as TitleViewHolder
                vh.title.text = info.getDescription()
            }
        }
        // Holders are kept out of recycling, so each bound view serves only its own row.
        holder.setIsRecyclable(false)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The type values here must mirror those in onBindViewHolder, or the casts there fail.
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(content).inflate(R.layout.add_other_box_content, parent, false)
                ContentViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(content).inflate(R.layout.add_other_box_head, parent, false)
                HeadViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(content).inflate(R.layout.add_other_box_title, parent, false)
                TitleViewHolder(view)
            }
        }
    }

    /**
     * Returns true when the feature is off, after showing the dialog, so callers return early.
     * Returns false when it is on, and then no dialog is shown.
     */
    fun needGoOpen(): Boolean {
        if (!AppConfigManager.boxFeatureOpened) {
            if (dialog == null) {
                dialog = AKeyDialog(content)
                dialog!!.setTitle(ResourceUtils.getString(content, R.string.box_content_42))
                // The message is formatted with m5MBase, the same address openWebsite opens.
                dialog!!.setMessage(ResourceUtils.getString(content, R.string.box_content_43, AppConfigManager.getInstance().m5MBase))
                dialog!!.setPositiveButton(ResourceUtils.getString(content, R.string.box_content_19)) {
                    openWebsite()
                }
                dialog!!.setNegativeButton(ResourceUtils.getString(content, R.string.cancel)) {
                    dismissDialog()
                }
            }
            dialog?.show()
        }

        return !AppConfigManager.boxFeatureOpened
    }

    private fun openWebsite() {
        // This is a VIEW intent on the parsed m5MBase address, left for the system to resolve.
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val uri = Uri.parse(AppConfigManager.getInstance().m5MBase)
        intent.data = uri
        content.startActivity(intent)
    }

    private fun dismissDialog() {
        // The !! holds because this is reached only from a button on the dialog built in
        // needGoOpen.
        dialog!!.dismiss()
    }

    private fun openDealActivity(serverInfo: ServerInfo) {
        if (needGoOpen()) return
        val intent = Intent(content, DealAddBoxActivity::class.java)
        // The whole entry goes as JSON, so DealAddBoxActivity must read it back from the
        // "server_info" extra.
        intent.putExtra("server_info", Gson().toJson(serverInfo))
        content.startActivity(intent)
    }

    private fun openRequestActivity(serverInfo: ServerInfo) {
        if (needGoOpen()) return
        val intent = Intent(content, DealAddBoxActivity::class.java)
        serverInfo.apply {
            // This changes the entry held in list itself, so it keeps status request after the
            // tap. The header row is not drawn by status, so rebinding it is unaffected.
            setStatus(REQUEST)
        }
        intent.putExtra("server_info", Gson().toJson(serverInfo))
        content.startActivity(intent)
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.title)
        val delete = itemView.findViewById<View>(R.id.delete)
    }

    inner class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val add = itemView.findViewById<View>(R.id.add_box)
    }

    inner class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val introduceView = itemView.findViewById<TextView>(R.id.introduce)
        val nameView = itemView.findViewById<TextView>(R.id.name)
        val hint = itemView.findViewById<TextView>(R.id.hint)
        val btn = itemView.findViewById<TextView>(R.id.btn)
        val layout = itemView.findViewById<LinearLayout>(R.id.back)
        val line = itemView.findViewById<View>(R.id.line)
    }

    /**
     * onBindViewHolder compares these strings with getStatus by equality. REQUEST is only ever set
     * on outgoing entries and is never drawn.
     */
    companion object {
        val APPLYING = "applying"// 申请中
        val PENDING = "pending"
        val DONE = "done" // 完成
        val REQUEST = "request"
        val REFUSE = "reject"//被拒绝
    }
}
