/*
 * Binds complaint beans into rows that show title, content, time, an optional reply, an update
 * marker, a recalled state and an encrypted thumbnail. Each thumbnail is downloaded, AES-decrypted
 * with the bean's Base64 key and cached per account and URL before the Glide manager shows it. The
 * public showCheck flag switches what a row click does. In selection mode the click toggles the
 * bean and reports it to the owning activity. Otherwise it marks the complaint read on the server
 * and opens the details screen.
 */
package ak.im.ui.adapter

import app.im.R
import ak.im.module.NewComplaintBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.NewComplaintDetailsActivity
import ak.im.ui.activity.NewComplaintListActivity
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.smack.ComplaintSetReadIQ
import android.content.Intent
import android.graphics.Color
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import crypto.AesUtils
import app.resources.Md5Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import views.ViewUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class NewComplaintListAdapter(private val content: NewComplaintListActivity,
                              private val list: ArrayList<NewComplaintBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val TAG = "ComplaintListAdapter"

    /**
     * Looks up each row view once when the holder is created, so binding never searches the layout
     * again.
     */
    inner class ListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //常规信息体
        val checkView = itemView.findViewById(R.id.check_btn) as ImageView
        val imgView = itemView.findViewById<ImageView>(R.id.img)
        val titleView = itemView.findViewById<TextView>(R.id.title)
        val contentView = itemView.findViewById<TextView>(R.id.content)
        val timeView = itemView.findViewById<TextView>(R.id.time)
        val replyLayout = itemView.findViewById<LinearLayout>(R.id.reply_layout)
        val replyContentView = itemView.findViewById<TextView>(R.id.reply_content)
        val recalledView = itemView.findViewById<TextView>(R.id.recalled_view)
        val updateView = itemView.findViewById<LinearLayout>(R.id.update_img)
        val rootView = itemView.findViewById<LinearLayout>(R.id.root)
    }

    /**
     * When true, rows show the check box and clicks toggle selection instead of opening details;
     * onBindViewHolder reads it, so the caller must notify the adapter after changing it for
     * visible rows to update.
     */
    var showCheck = false

    /**
     * Acts on the bean the row was bound to; in selection mode it flips bean.isChoose and hands
     * the bean to the activity's changeChosenBeans, otherwise it sends the read request and starts
     * navigation without waiting for the request.
     */
    private fun handleItemClick(adapter: NewComplaintListAdapter, bean: NewComplaintBean,
                                listItemHolder: ListItemHolder, position: Int, view: View) {
        if (adapter.showCheck) {
            // recalled complaints cannot be chosen
            if (bean.status == 3) {
                return
            }
            bean.isChoose = !bean.isChoose
            adapter.content.changeChosenBeans(bean)
            listItemHolder.checkView.isSelected = bean.isChoose
        } else {
            // The blocking IQ send runs off the main thread; the update marker is cleared only on
            // return code 0 and on the UI thread so the row rebinds without it, while failures are
            // just logged and the marker stays.
            adapter.doAsync {
                try {
                    val response = (XMPPConnectionManager.getInstance()
                            .sendIQDirectly(ComplaintSetReadIQ(listOf(bean.id))) as ComplaintSetReadIQ).mResponse!!
                    if (response.result.returnCode == 0) {
                        uiThread {
                            bean.isUpdate = false
                            adapter.notifyItemChanged(position)
                        }
                    } else {
                        Log.e(adapter.TAG, "ComplaintSetReadIQ failed ," + response)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The details screen opens at once, whatever the read request's outcome.
            val intent = Intent(adapter.content, NewComplaintDetailsActivity::class.java)
            intent.putExtra("id", bean.id)
            // The display name is the username plus akeyId in parentheses when akeyId is
            // non-empty, e.g. "u" and "7" give "u(7)", while an empty akeyId gives "u".
            intent.putExtra("name", (bean.username
                    + (if (bean.akeyId.isEmpty()) "" else "(" + bean.akeyId + ")")))
            adapter.content.startActivity(intent)
        }
    }

    fun dealImg(url: String, view: ImageView, key: String) {
        // The name joins the current account's username with the MD5 of the URL, so the same URL
        // is cached separately for each account.
        val fileName = (AppConfigManager.getInstance().username + "_"
                + Md5Utils.MD5Encode(url) + ".jpg")
        val absPath = FileUtil.getGlobalCachePath() + fileName
        val f = File(absPath)
        // The tag records which file this ImageView should show; a rebind overwrites it, which
        // lets the background result detect that it is stale.
        view.tag = absPath
        // Files of 10 bytes or less count as missing and are fetched again.
        if (f.exists() && f.length() > 10) {
            GlideImageManager.getInstance().displayImageForComplaint(absPath, view)
            return
        }
        doAsync {
            var fos: FileOutputStream? = null
            val imageBytes = HttpURLTools.getBytesFromOkHttpsUrl(url, 600000, null, "", "")
            try {
                try {
                    fos = FileOutputStream(File(absPath))
                    // The key text is Base64-decoded into raw AES key bytes, and the whole
                    // downloaded buffer is decrypted in ECB mode.
                    val decodeBytes = AesUtils.ecbModeDecryption(imageBytes, Base64.decode(key, Base64.DEFAULT))
                    fos.write(decodeBytes, 0, decodeBytes.size)
                } finally {
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                        // a failed close is ignored
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "ecbModeDecryption failed " + e.message + " ,url is " + url)
                e.printStackTrace()
            }
            // Despite its name this holds the file length, or 0 when no file exists, and feeds
            // only the log line.
            val lastModified = if (File(absPath).exists()) File(absPath).length() else 0L
            Log.i(TAG, "ecbModeDecryption finish ," + absPath + " length is " + lastModified)
            uiThread {
                // Shows the image only if the view still targets this file, since the holder may
                // have been rebound to another row during the download.
                if (view.tag == absPath) {
                    GlideImageManager.getInstance().displayImageForComplaint(absPath, view)
                }
            }
        }
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every field is set on each bind, with both branches of each visibility, colour and check
        // state, so a reused holder keeps nothing from its previous bean.
        val bean = list[position]
        val listItemHolder = holder as ListItemHolder
        val url = bean.url
        val imgView = listItemHolder.imgView
        dealImg(url, imgView, bean.key)
        listItemHolder.titleView.text = bean.title
        listItemHolder.contentView.text = bean.content
        listItemHolder.timeView.text = bean.time
        if (bean.reply.isNotEmpty()) {
            ViewUtils.visible(listItemHolder.replyLayout)
            listItemHolder.replyContentView.text = bean.reply
        } else {
            ViewUtils.gone(listItemHolder.replyLayout)
        }
        listItemHolder.updateView.visibility = if (bean.isUpdate) View.VISIBLE else View.GONE
        listItemHolder.checkView.visibility = if (showCheck) View.VISIBLE else View.GONE
        // Status 3 rows show the recalled label and a different title colour, and their check box
        // is cleared, disabled and left without an image, matching the click handler that ignores
        // them in selection mode.
        if (bean.status == 3) {
            listItemHolder.titleView.setTextColor(Color.parseColor("#8E9194"))
            ViewUtils.visible(listItemHolder.recalledView)
            listItemHolder.checkView.isSelected = false
            listItemHolder.checkView.isEnabled = false
            listItemHolder.checkView.setImageDrawable(null)
        } else {
            listItemHolder.titleView.setTextColor(Color.parseColor("#141517"))
            ViewUtils.gone(listItemHolder.recalledView)
            listItemHolder.checkView.isEnabled = true
            listItemHolder.checkView.isSelected = bean.isChoose
            listItemHolder.checkView.setImageResource(R.drawable.check_complaint)
        }

        // The listener is replaced on each bind and captures this bind's bean and position.
        listItemHolder.rootView.setOnClickListener {
            handleItemClick(this@NewComplaintListAdapter, bean, listItemHolder, position, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.new_complaint_adapter_layout, parent, false)
        return ListItemHolder(view)
    }

    /**
     * There is one view type, so onCreateViewHolder always builds a ListItemHolder, and the cast
     * in onBindViewHolder relies on that.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
