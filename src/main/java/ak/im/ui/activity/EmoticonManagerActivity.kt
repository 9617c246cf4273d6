/*
 * Shows the user's stored emoticons in a list. It lets the user add one through an image picker
 * and delete checked ones in an edit mode. The emoticons list mirrors
 * EmoticonManager.instance.currentEmoticon sorted newest first, with a blank Emoticon at index 0
 * acting as the add tile, and the adapter is built over that same list instance. status switches
 * between browse and edit mode only through toggleEditMode, and checkedIds collects the ids picked
 * while editing. Uploads and deletions run off the main thread with doAsync, and an
 * EmoticonRefreshEvent received over EventBus rebuilds the list.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.Emoticon
import ak.im.sdk.manager.EmoticonManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.ui.adapter.EmoticonAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import app.event.EmoticonRefreshEvent
import kotlinx.android.synthetic.main.activity_emoticon_manager.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import views.gone
import views.visible

class EmoticonManagerActivity: SlideBaseActivity() {
    /**
     * True while in edit mode; handed to the adapter at construction and flipped only by
     * toggleEditMode.
     */
    var status = false
    /**
     * Ids checked in edit mode, sent as one batch to deleteEmoticonIQ; cleared whenever the mode
     * changes.
     */
    private val checkedIds = arrayListOf<String>()
    /**
     * Cleared and refilled in place rather than replaced, so the adapter built over it keeps
     * seeing the current contents.
     */
    private val emoticons = arrayListOf<Emoticon>()
    var adapter: EmoticonAdapter? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoticon_manager)
        // Registered before the list is built so refresh events reach the activity for its whole
        // life; onDestroy unregisters it.
        EventBusUtils.register(this)
        initData()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EmoticonRefreshEvent) {
        Log.d("EmoticonManagerActivity", "refresh list")
        // The pause runs on a background thread so the main thread is not blocked; the rebuild,
        // adapter notification and counter update then happen on the UI thread.
        doAsync {
            Thread.sleep(200)
            uiThread {
                initData()
                adapter?.notifyDataSetChanged()
                changeNum()
            }
        }
    }
    fun initData() {
        // The placeholder goes first so position 0 is the add tile. With 100 stored items the size
        // becomes 101 and the tile is dropped, while 99 stored gives 100 and keeps it, matching
        // the click handler's refusal to add at 100.
        emoticons.clear()
        emoticons.add(Emoticon())
        val sort = EmoticonManager.instance.currentEmoticon.values.sortedWith(EmoticonTimeComparator())
        emoticons.addAll(sort)
        if (emoticons.size > 100) {
            emoticons.removeAt(0)
        }
    }

    fun changeNum() {
        num.text = ResourceUtils.getString(context, R.string.emoticon_add_num, EmoticonManager.instance.currentEmoticon.values.size)
    }

    private inner class EmoticonTimeComparator: Comparator<Emoticon> {
        override fun compare(o1: Emoticon, o2: Emoticon): Int {
            val time1 = o1.time
            val time2 = o2.time
            // Arguments are swapped to sort descending, e.g. times 5 and 9 come out as 9, 5.
            return compareValues(time2, time1)
        }
    }

    fun initView() {
        changeNum()
        back.setOnClickListener {
            finish()
        }
        manager.setOnClickListener {
            toggleEditMode()
        }
        delete.setOnClickListener {
            showDeleteConfirm()
        }
        adapter = EmoticonAdapter(emoticons, this, status)
        list.adapter = adapter
        // Outside edit mode only position 0 reacts, opening the picker unless 100 are stored; in
        // edit mode each tap toggles the row's check box and adds or removes that row's id.
        list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (position == 0 && !status) {
                // 选照片
                if (EmoticonManager.instance.currentEmoticon.values.size >= 100) {
                    return@OnItemClickListener
                }
                GardeRexUtils.startSelectImageActivity(iBaseActivity, "add_emoticon")
                return@OnItemClickListener
            }
            if (! status) {
                return@OnItemClickListener
            }
            // Edit mode has dropped the add tile when under the limit, so position indexes stored
            // emoticons directly.
            val holder = view?.tag as EmoticonAdapter.EmoticonViewHolder
            holder.check.isChecked = !holder.check.isChecked
            Log.d("EmoticonManagerActivity", "check is " + holder.check.isChecked)
            if (holder.check.isChecked) {
                checkedIds.add(emoticons[position].id)
            } else {
                checkedIds.remove(emoticons[position].id)
            }
            // The label carries the count, e.g. three checked ids give the numbered string with 3.
            if (checkedIds.size == 0) {
                delete.text = ResourceUtils.getString(context, R.string.emoticon_add_delete)
            } else {
                delete.text = ResourceUtils.getString(context, R.string.emoticon_add_delete_num, checkedIds.size)
            }
        }
    }

    private fun showDeleteConfirm() {
        // With nothing checked no confirmation dialog is shown.
        if (checkedIds.size == 0) {
            Log.d("EmoticonManagerActivity", "choose size is 0")
            return
        }
        val dialog = iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.emoticon_add_sure_delete),
                ResourceUtils.getString(context, R.string.ok),
                ResourceUtils.getString(context, R.string.cancel),
                View.OnClickListener {
                    // 删除
                    iBaseActivity.showPGDialog("")
                    doAsync {
                        val code = EmoticonManager.instance.deleteEmoticonIQ(checkedIds)
                        uiThread {
                            iBaseActivity.dismissAlertDialog()
                            iBaseActivity.dismissPGDialog()
                            // A null or any non-zero code counts as failure; only 0 reports
                            // success and leaves edit mode, which also clears checkedIds. The list
                            // is not rebuilt in this method.
                            if (code == null || code != 0) { // 出错
                                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.delete_failed))
                            } else {
                                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.delete_success))
                                toggleEditMode()
                            }
                        }
                    }
                },
                View.OnClickListener {
                    iBaseActivity.dismissAlertDialog()
                }
                )
                dialog.show()
    }

    /**
     * status true means edit mode; the add tile is removed on entry and put back on exit only when
     * fewer than 100 emoticons are stored, so indexes stay aligned with checkedIds.
     */
    private fun toggleEditMode() {
        // Reset because checkedIds is emptied at the end of every toggle.
        delete.text = ResourceUtils.getString(context, R.string.emoticon_add_delete)
        status = !status
        if (status) {
            if (EmoticonManager.instance.currentEmoticon.values.size < 100) {
                emoticons.removeAt(0)
            }
            delete.visible()
            manager.text = ResourceUtils.getString(context, R.string.emoticon_add_complete)
            view.gone()
        } else {
            view.visible()
            // Uses the in-memory list, which in edit mode holds only stored emoticons, to decide
            // whether the add tile returns.
            if (emoticons.size < 100) {
                emoticons.add(0, Emoticon())
            }
            delete.gone()
            manager.text = ResourceUtils.getString(context, R.string.emoticon_add_edit)
        }
        // The adapter learns the new mode only after the list has been adjusted.
        adapter?.changeStatus()
        checkedIds.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("EmoticonManagerActivity", "resultCode: $resultCode,requestCode: $requestCode")
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                // Only this request code with RESULT_OK is handled; the path is read under the
                // same key passed to startSelectImageActivity.
                17 -> {
                    // 得到数据
                    data?.let {
                        val filePath = it.getStringExtra("add_emoticon")
                        iBaseActivity.showPGDialog("")
                        doAsync {
                            // A missing path is passed on as an empty string, and the progress
                            // dialog is dismissed regardless, since the upload's result is not
                            // read here.
                            EmoticonManager.instance.upLoadToServer(filePath?:"")
                            uiThread {
                                iBaseActivity.dismissPGDialog()
                            }
                        }
                    }
                }
                else -> {
                    Log.w("EmoticonManagerActivity", "we get cant deal code : $requestCode")
                }
            }
        }
    }
}
