/*
 * Lists the translation languages from AppConfigManager and lets the user set which one received
 * messages are translated into. Each row is keyed by the hashCode of its language key. initData
 * compares these codes with the current language's hash to mark the selected row, whose index is
 * kept in chosedPosition. A tap sends the new key to the server; on "success" the mark moves, the
 * adapter redraws the old and new rows, and a LanguageChangedEvent is posted. Other results and
 * errors appear as toast events.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.LanItemClick
import ak.im.module.LanItemData
import ak.im.sdk.manager.AppConfigManager
import im.ui.view.CustomTextView
import im.ui.view.RecyclerViewItemDecoration
import ak.im.uitls.AKTools
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.ui.adapter.LanAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.LanguageChangedEvent
import app.event.ToastEvents
import org.jetbrains.anko.dip

class LanguageManagerActivity : SwipeBackActivity(), LanItemClick {
    companion object

    val lanDatas: ArrayList<LanItemData> = ArrayList()
    var lanListAdapter: LanAdapter? = null
    /**
     * Holds a list index once a matching item is found. Until then it keeps the -1 set in
     * onCreate.
     */
    var chosedPosition: Int = 0
    /**
     * Hash code of the selected translation language key. Each row's code is compared with it, and
     * a successful change updates it.
     */
    var currentChoose: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires requestWindowFeature to be called before any content is set, so it
        // comes ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_lan)
        findViewById<LinearLayout>(R.id.root_layout).setBackgroundResource(R.color.white)
        doNotRefreshTitle = true
        findViewById<ImageView>(R.id.back).setOnClickListener { v: View -> onBackClick(v) }
        currentChoose = AppConfigManager.getInstance().getRcvTranslateLan().hashCode()
        // -1 means no row is marked yet. markChosenIfCurrent overwrites it during initData when a
        // key's hash matches.
        chosedPosition = -1
        Log.i("ChangeLanguageActivity", "currentChoose:$currentChoose")
        initData()
    }

    private fun openChangeLanguage(view: View) {
        val changeLanguage = Intent(this, ChangeLanguageActivity::class.java)
        startActivity(changeLanguage)

    }

    private fun initData() {
        var index = 0
        // index follows list order, so markChosenIfCurrent records where the match sits. If the
        // third key matches, chosedPosition becomes 2. When several keys match, the last one wins.
        AppConfigManager.getInstance().getSupportTranslateLanList().forEach {
            lanDatas.add(LanItemData(it.key.hashCode(), AKTools.getTranslateLanCurrentName(this, it.key),
                it.nativeName, markChosenIfCurrent(it.key.hashCode(), index++), it.key))
        }
        lanListAdapter = LanAdapter(this, lanDatas)
        findViewById<RecyclerView>(R.id.lan_list).let {
            it.adapter = lanListAdapter
            it.layoutManager = LinearLayoutManager(this)
        }
        var dividerItemDecoration = RecyclerViewItemDecoration(this, R.color.white_ee, dip(1))
        findViewById<RecyclerView>(R.id.lan_list).addItemDecoration(dividerItemDecoration)
        findViewById<LinearLayout>(R.id.set_lan_layout).setOnClickListener { view -> openChangeLanguage(view) }
        findViewById<CustomTextView>(R.id.chose_lan)
            .text = AKTools.getChoseLanName(this, AppConfigManager.getInstance().getChooseLan())
    }

    /**
     * Supplies the activity itself as the Context that the LanItemClick interface asks for.
     */
    override fun getContext(): Context {
        return this
    }

    /**
     * Ignores a tap on the row already marked and any position past the end of lanDatas. Otherwise
     * it shows a waiting dialog and sends the row's tag to the server, with the subscription bound
     * through bindAutoDispose.
     */
    override fun onItemClick(position: Int) {
        Log.i("ChangeLanguageActivity", "position:$position,chosedPosition:$chosedPosition,lan size:${lanDatas.size}")
        if (position == chosedPosition || position >= lanDatas.size) return
        val chooseData = lanDatas[position]
        iBaseActivity.showPGDialog(ResourceUtils.getString(this, R.string.waiting))
        AppConfigManager.getInstance().changeRcvTranslateLanToServer(chooseData.tag)
            .`as`(bindAutoDispose())
            .subscribe({
                onLanguageChangeResult(chooseData, position, it)
            }) {
                onLanguageChangeError(it)
            }
    }

    /**
     * Returns true only for the row whose code equals currentChoose, and records that row's
     * position in chosedPosition.
     */
    private fun markChosenIfCurrent(chosenLanId: Int, position: Int): Boolean {
        return if (currentChoose == chosenLanId) {
            chosedPosition = position
            true
        } else {
            false
        }
    }

    private fun onLanguageChangeResult(chooseData: LanItemData, position: Int, result: String) {
        iBaseActivity.dismissPGDialog()
        // Only the exact string "success" counts as success; any other result string becomes the
        // toast text.
        if ("success" == result) {
            chooseData.status = true
            // When chosedPosition still holds -1 because no item matched, it is out of range.
            // The bound check then skips clearing the old mark.
            if (chosedPosition in lanDatas.indices) {
                lanDatas[chosedPosition].status = false
                lanListAdapter?.notifyItemChanged(chosedPosition)
            }
            lanListAdapter?.notifyItemChanged(position)
            chosedPosition = position
            currentChoose = chooseData.code
            EventBusUtils.sendEvent(LanguageChangedEvent())
        } else {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(result))
        }
    }

    private fun onLanguageChangeError(error: Throwable) {
        iBaseActivity.dismissPGDialog()
        // Any error dismisses the dialog and shows a fixed failure message; the list and its mark
        // are left unchanged.
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this, R.string.add_new_user_failure)))
    }

    private fun onBackClick(v: View) {
        finish()
    }

}
