/*
 * Shows a three-column grid of stamps and returns the chosen stamp's file path under "path" with
 * RESULT_OK. onCreate decodes a Base64 protobuf list from the "stamp_file_key" extra, builds the
 * stamp list on an IO thread (keeping only entries whose local file path is valid) and shows it on
 * the main thread. The progress dialog opened before the load is dismissed by either the success
 * or the error handler. Selection lives in the StampInfo items, and the adapter keeps at most one
 * of them selected.
 */
package ak.signature

import app.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.SlideBaseActivity
import im.ui.view.CustomTextView
import im.ui.view.RoundImageView
import ak.im.utils.FileUtil
import app.resources.Base64Utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Garderex

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import views.gone

class StampActivity : SlideBaseActivity() {
    /**
     * Holds the stamp image and label views found in the item layout.
     */
    class StampViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val img: RoundImageView = item.findViewById(R.id.iv)
        val tv: TextView = item.findViewById(R.id.tv)
    }

    /**
     * A mutable grid entry. selected drives the image border, and path is used both to load the
     * image and as the returned result.
     */
    class StampInfo {

        var selected: Boolean = false
        var path = ""
        var name = ""

        companion object {
        }
    }

    /**
     * Uses the list built by the activity, so selection changes made here are the same ones that
     * selectedPath reads.
     */
    class StampAdapter(private val stampList: ArrayList<StampInfo>) :
        RecyclerView.Adapter<StampViewHolder>() {
        /**
         * One listener is shared by all rows. It finds the clicked item through the StampInfo
         * stored in the row's tag.
         */
        var itemClickListener: View.OnClickListener? = null
        override fun getItemCount(): Int {
            return stampList.size
        }

        /**
         * Returns the path of the first selected item, or an empty string when none is selected.
         */
        val selectedPath: String
            get() {
                for (info in stampList) {
                    if (info.selected) {
                        return info.path
                    }
                }
                return ""
            }

        /**
         * Clears any other selected item and refreshes its row, then selects info and refreshes
         * its row found by indexOf. If info is already selected it returns with no change.
         * Example: A selected, B, C unselected; clicking C clears A (row 0) and selects C (row 2).
         */
        fun notifyItemChanged(info: StampInfo) {
            var index = 0
            for (store in stampList) {
                if (store.selected) {
                    if (store != info) {
                        store.selected = false
                        this.notifyItemRangeChanged(index, 1)
                        continue
                    } else {
                        return
                    }
                }
                index++
            }
            info.selected = true
            this.notifyItemRangeChanged(stampList.indexOf(info), 1)
        }

        override fun onBindViewHolder(holder: StampViewHolder, position: Int) {
            // The listener and tag are reset on every bind because recycled holders may carry
            // another item.
            holder.itemView.setOnClickListener(itemClickListener)
            val info = stampList[position]
            // The border marks the selected stamp, so rows refreshed by notifyItemChanged redraw
            // it.
            holder.img.setMBorderExist(info.selected)
            holder.itemView.tag = info
            holder.tv.text = info.name
            GlideImageManager.getInstance()
                .displayImage(info.path, R.color.image_loading, holder.img)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.king_grid_stamp_item,
                parent,
                false
            )
            return StampViewHolder(view)
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    @SuppressLint("CheckResult")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stamp_layout)
        // Three columns per row.
        findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(this, 3)

        val key = intent.getStringExtra("stamp_file_key")
        // Decoding and parsing run on the main thread, outside the stream below, so their errors
        // are not routed to onLoadError.
        val infos = Garderex.SignatureInfos.parseFrom(Base64Utils.decode(key))
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            onBackClick(it)
        }
        val right = findViewById<CustomTextView>(R.id.tv_right)
        gone(right)
        findViewById<CustomTextView>(R.id.tv_title_back).setText(R.string.stamp)
        // The dialog stays up until showStamps or onLoadError dismisses it.
        iBaseActivity.showPGDialog(R.string.please_wait)
        // Building the list checks files, so it runs on the IO scheduler, and the result is
        // delivered on the main thread.
        add(Flowable.just(infos).map {
            buildStampList(it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    showStamps(it)
                },
                {
                    onLoadError(it)

                }))
    }

    /**
     * Maps each signature key to a local stamp path and keeps only valid paths, in the original
     * order. Example: three infos with the second file missing give a two-item list, and the
     * missing key is logged.
     */
    private fun buildStampList(infos: Garderex.SignatureInfos): ArrayList<StampInfo> {
        val stampList = ArrayList<StampInfo>()
        for (info in infos.signatureInfoList) {
            val path = FileUtil.getStampPath(this, info.key)
            if (FileUtil.checkPathValid(path)) {
                val stampInfo = StampInfo()
                stampInfo.path = path
                stampInfo.name = info.name
                stampList.add(stampInfo)
            } else {
                Log.w("StampActivity", "this key is empty:" + info.key)
            }
        }
        return stampList
    }

    private fun showStamps(stampList: ArrayList<StampInfo>) {
        iBaseActivity.dismissPGDialog()
        // Preselecting the first item means a non-empty list always has a selection when confirm
        // is enabled. An empty list leaves confirm disabled.
        if (stampList.size > 0) {
            stampList[0].selected = true
            findViewById<CustomTextView>(R.id.ensureBtn).isEnabled = true
        } else {
            findViewById<CustomTextView>(R.id.ensureBtn).isEnabled = false
        }
        // A new adapter is created for each list and shared with both click handlers.
        val stampAdapter = StampAdapter(stampList)
        stampAdapter.itemClickListener = View.OnClickListener {
            onStampClicked(
                stampAdapter,
                it
            )
        }
        findViewById<RecyclerView>(R.id.rv).adapter = stampAdapter
        findViewById<CustomTextView>(R.id.ensureBtn).setOnClickListener {
            onEnsureClicked(stampAdapter, it)
        }
    }

    private fun onStampClicked(stampAdapter: StampAdapter, view: View) {
        // The tag was set in onBindViewHolder, so it is the StampInfo of the tapped row.
        stampAdapter.notifyItemChanged(view.tag as StampInfo)
    }

    private fun onEnsureClicked(stampAdapter: StampAdapter, view: View) {
        val intent = Intent()
        // Returns the selected path, which is an empty string only if nothing is selected.
        intent.putExtra("path", stampAdapter.selectedPath)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * On a load error the dialog is dismissed, no adapter is set and confirm is disabled.
     */
    private fun onLoadError(e: Throwable) {
        Log.e("StampActivity", "failed to load stamps", e)
        iBaseActivity.dismissPGDialog()
        findViewById<CustomTextView>(R.id.ensureBtn).isEnabled = false
    }

    companion object {
    }
}
