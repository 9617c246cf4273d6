/*
 * Shows a list of selectable languages and applies the chosen one across the app. The first row
 * stands for the device's own locale with code 0, and further rows come from a map of integer
 * codes to BCP 47 tags. Row clicks move the highlight and record both the row index and the code.
 * Saving runs in the background: it stores the tag and code, switches the locale manager and
 * reloads server resources. It then recreates the other open activities, and after one second it
 * dismisses the progress dialog, posts a LanguageChangedEvent and finishes.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.R
import ak.im.module.LanItemClick
import ak.im.module.LanItemData
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKTools
import im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.LocaleManager
import ak.im.utils.ResourceUtils
import app.ui.adapter.LanAdapter
import app.event.LanguageChangedEvent
import views.gone
import views.visible
import rx.RxObserver

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_change_lan.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync

class ChangeLanguageActivity : SwipeBackActivity(), LanItemClick {

    private var lanListAdapter: LanAdapter? = null

    /**
     * chosedPosition is the index into lanDatas of the highlighted row, while currentChoose holds
     * that row's integer code; both must move together.
     */
    var chosedPosition = 0
    var currentChoose = 0

    val lanDatas: ArrayList<LanItemData> = ArrayList()

    fun getLanListAdapter(): LanAdapter? {
        return lanListAdapter
    }

    fun setLanListAdapter(value: LanAdapter?) {
        lanListAdapter = value
    }

    override fun getContext(): Context {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)//隐藏标题
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_lan)
        findViewById<LinearLayout>(R.id.root_layout).setBackgroundResource(R.color.white)
        doNotRefreshTitle = true
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Must be read before initData, because markChosen compares each row's code against this
        // saved value.
        currentChoose = AppConfigManager.getInstance().chooseLan
        initData()
        val tag = Locale("vi").toLanguageTag()
        Log.i(TAG,"vi:$tag")
    }

    private fun initData() {
        var systemName = ResourceUtils.getString(this, R.string.multilingual_sys)
        val index = 0
        val chose = markChosen(0, index)
        // Row 0 stores the device's current locale tag, so saving it applies whatever language the
        // system uses.
        var locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!
        var languageTag = locale.toLanguageTag()
        lanDatas.add(LanItemData(0, systemName, "", chose, languageTag))
        val hashMap = GardeRexUtils.getIntegerStringHashMap()!!
        var i = 0
        for (key in hashMap.keys) {
            Log.i(TAG,"index:$i,key is$key")
            val bcp47Tag = hashMap[key]!!
            // Incrementing first gives map entries positions from 1 upward, after the system row;
            // the second key lands at position 2.
            i++
            val lanCurrentName = AKTools.getLanCurrentName(this, key, bcp47Tag)
            val choseLanName = AKTools.getChoseLanName(this, key)
            // If no code matches the saved choice, no row is marked and chosedPosition keeps its
            // previous value.
            val chose = markChosen(key, i)
            lanDatas.add(LanItemData(key, lanCurrentName, choseLanName, chose, bcp47Tag))
        }
        lanListAdapter = LanAdapter(this, lanDatas)
        lan_list.setAdapter(lanListAdapter)
        lan_list.setLayoutManager(LinearLayoutManager(this))
        val recyclerViewItemDecoration = RecyclerViewItemDecoration(this, R.color.white_ee, dip(1))
        lan_list.addItemDecoration(recyclerViewItemDecoration)
        lan_save.setOnClickListener { saveLanguage(this@ChangeLanguageActivity, it) }
        // The save button stays hidden until onItemClick selects a row other than the current one.
        lan_save.gone()
    }

    /**
     * 处理保存按钮点击
     */
    private fun saveLanguage(activity: ChangeLanguageActivity, view: View) {
        activity.getIBaseActivity().showPGDialog(ResourceUtils.getString(activity, R.string.waiting))
        activity.doAsync {
            // Uses the row index to fetch the BCP 47 tag.
            val languageTag = lanDatas[chosedPosition].tag
            Log.i(TAG,"tag:${languageTag},chose:${chosedPosition}")

            AppConfigManager.getInstance().saveLanTag(languageTag)
            // Persists the code so the next launch of this screen can highlight the same row
            // through markChosen.
            AppConfigManager.getInstance().chooseLan = currentChoose
            val localeManager = LocaleManager.getInstance(context)
            localeManager.currentLanguage = languageTag

            FileUtil.changeLan()

            // Reloads server-side resources for the new locale so that recreated screens read the
            // right strings.
            AKApplication.serverResources.init(localeManager.getCurrentLocale(), AppConfigManager.getInstance().getBigVersion())
            activity.runOnUiThread {
                DateUtils.clearLocal()
                // Recreation touches views, so it runs on the UI thread.
                for (reference in AKApplication.getActivityList()) {

                    // This screen is skipped because it closes itself once the timer fires.
                    if (reference.get() is ChangeLanguageActivity)
                        continue
                    reference.get()!!.recreate()
                }
                // Waits one second after the recreate calls before dismissing the dialog, sending
                // the event and finishing.
                Observable.timer(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : RxObserver<Long>() {

                        override fun onNext(t: Long) {
                            iBaseActivity.dismissPGDialog()
                            EventBusUtils.sendEvent(LanguageChangedEvent())
                            finish()
                        }
                    })
            }
        }

    }

    override fun onItemClick(position: Int) {
        Log.i(TAG,"position:${position},chosedPosition:${chosedPosition},lan size:${lanDatas.size}")
        // Clicks on the row that is already chosen, and indexes outside the list, are ignored.
        if (position != chosedPosition && position < lanDatas.size) {
            val data = lanDatas[position]
            data.status = true
            // Clears the old highlight first, so only one row has status true.
            if (chosedPosition < lanDatas.size) {
                lanDatas[chosedPosition].status = false
                lanListAdapter?.notifyItemChanged(chosedPosition)
            }
            lanListAdapter?.notifyItemChanged(position)
            chosedPosition = position
            currentChoose = data.code
            lan_save.visible()
            // Posting defers the focus request until the visibility change has been applied.
            lan_save.post { lan_save.requestFocus() }
        }
    }

    /**
     * 语言代码与当前选择一致时记录其位置并返回 true
     */
    private fun markChosen(lanCode: Int, postion: Int): Boolean {
        // Besides returning the match, this records the row's position in chosedPosition as a side
        // effect.
        if (currentChoose == lanCode) {
            chosedPosition = postion
            return true
        }
        return false
    }

    companion object {
        private const val TAG="ChangeLanguageActivity"
    }
}
