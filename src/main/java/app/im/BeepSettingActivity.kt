/*
 * Runs a settings screen whose version label shows whether an update is available. It switches
 * between a normal list, a language picker and a currency panel by changing view visibility
 * instead of opening new screens. onCreate inflates the layout, wires every row through initData
 * and then registers for SettingsEvent. onDestroy unregisters and dismisses the update dialog. The
 * picker rows and the save button share the chosen language index in currentChoose. changeTheme
 * closes a fragment, finishes the other tracked activities, applies a night mode and recreates
 * this screen after a short timer.
 */
package app.im

import ak.application.AKApplication
import ak.im.module.AKCDiscoverInstance
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.ChangeLanguageActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.im.ui.activity.WebViewActivity
import im.ui.view.CustomTextView
import im.ui.view.UpdateDialog
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.GardeRexUtils
import ak.im.utils.DensityUtil
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.LocaleManager
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.event.SettingsEvent
import views.ViewUtils
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import flavor.BuildFlavor
import rx.RxObserver

class BeepSettingActivity : SwipeBackActivity() {
    /**
     * When true, the next update emission that passes the check opens the update dialog once and
     * then resets to false. It also forces the new-version label even when needHideUpdatePop would
     * hide it.
     */
    private var pendingUpdatePopup = false
    var themeLayout: View? = null
    var fragmentView: View? = null
    var changeThemeFragment: Fragment? = null
    /**
     * Index into the language icon array: 0 system, 1 cn, 2 hk, 3 en, 4 vn, in the order of the
     * rows. It is also the value saved as chooseLan and passed to setCurrentLanguage.
     */
    var currentChoose = 0

    /**
     * The dialog is built only on first access, so the dismissAll call in onDestroy creates one if
     * it was never shown.
     */
    private val _updateDialog: UpdateDialog by lazy { UpdateDialog(iBaseActivity) }
    private fun getUpdateDialog(): UpdateDialog {
        return _updateDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_setting)
        initData()
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        getUpdateDialog().dismissAll()
    }

    /**
     * Delivered on the main thread. The event payload is ignored, and the label goes back to the
     * plain big version with no dot. The null check returns early when the version view is absent
     * from the current layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: SettingsEvent) {
        val version = AppConfigManager.getInstance().bigVersion
        if (findViewById<CustomTextView>(R.id.version) == null) return
        findViewById<CustomTextView>(R.id.version).text = version
        findViewById<CustomTextView>(R.id.version).setCompoundDrawables(
            null,
            null,
            null,
            null
        )
    }

    fun initData() {
        val bigVersion = AppConfigManager.getInstance().bigVersion
        findViewById<CustomTextView>(R.id.version).text = bigVersion
        findViewById<CustomTextView>(R.id.version).setCompoundDrawables(
            null,
            null,
            null,
            null
        )
        // The label shows the new-version text and dot only when an update exists (non-null,
        // upgrade non-zero) and is not suppressed, and a pending popup overrides suppression. For
        // example, with upgrade 1, needHideUpdatePop true and pendingUpdatePopup false, the label
        // shows the plain version. The same values with pendingUpdatePopup true show the dot and
        // open the dialog. The observer is bound to this activity's lifecycle.
        UpdateManager.instance.updateBeanLiveData.observe(
            this@BeepSettingActivity,
            Observer { updateBean ->
                if (updateBean != null && updateBean.upgrade != 0 &&
                    !(AppConfigManager.getInstance()
                        .needHideUpdatePop(updateBean) && !pendingUpdatePopup)
                ) {
                    findViewById<CustomTextView>(R.id.version).text =
                        String.format(
                            ResourceUtils.getString(context, R.string.settings_asim_new_version),
                            UpdateManager.instance.getBigVersion(updateBean.targetVersion)
                        )
                    val drawable = resources.getDrawable(R.drawable.shape_update_dot)
                    // setCompoundDrawables draws nothing without bounds, so the drawable is first
                    // sized to its intrinsic minimum.
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    findViewById<CustomTextView>(R.id.version).compoundDrawablePadding =
                        DensityUtil.dip2px(8f)
                    findViewById<CustomTextView>(R.id.version).setCompoundDrawables(
                        drawable,
                        null,
                        null,
                        null
                    )
                    if (pendingUpdatePopup) {
                        getUpdateDialog().init(true, true)
                        // Clearing the flag right after init means the dialog opens only once per
                        // pending request, even if the live data emits again.
                        pendingUpdatePopup = false

                        UpdateManager.instance.isHasShownAuto = true
                    }
                } else {
                    findViewById<CustomTextView>(R.id.version).text = bigVersion
                    findViewById<CustomTextView>(R.id.version).setCompoundDrawables(
                        null,
                        null,
                        null,
                        null
                    )
                }
            })

        // Both links share one Intent. Each click overwrites the purpose extra before starting, so
        // the extra sent is always the one for the row just tapped.
        val intent = Intent(this, WebViewActivity::class.java)
        findViewById<CustomTextView>(R.id.agreement).setOnClickListener {
            intent.putExtra(
                "purpose",
                "62c151646774c20e"
            )
            startActivity(intent)
        }
        findViewById<CustomTextView>(R.id.privacy).setOnClickListener {
            intent.putExtra(
                "purpose",
                "234fr56gce5gc5t5"
            )
            startActivity(intent)
        }

        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }

        findViewById<CustomTextView>(R.id.share).setOnClickListener {
        }

        findViewById<CustomTextView>(R.id.currency).setOnClickListener {
            showCurrencyPanel()
        }

        // throttleFirst passes the first tap and drops any further taps within 500 ms, so a quick
        // double tap cannot start the confirm flow twice.
        RxView.clicks(findViewById<CustomTextView>(R.id.clear)).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(object : RxObserver<Any>(){
            override fun onNext(t: Any) {
                GardeRexUtils.handleExitProgress(this@BeepSettingActivity,this@BeepSettingActivity.iBaseActivity,ResourceUtils.getString(context, R.string.lng_maintain_localdata_refresh_alert),true)
            }

        })

        findViewById<CustomTextView>(R.id.feedback).setOnClickListener {
            startActivity(Intent(this@BeepSettingActivity, FeedBackActivity::class.java))
        }

        val aboutBoxTalk = findViewById<CustomTextView>(R.id.about_boxtalk)
        ViewUtils.gone(aboutBoxTalk)

        initCurrencyPanel()

        val serverNetInfo = findViewById<View>(R.id.serverNetDebug)
        // The row appears only when the configuration allows it. A tap looks up the discover
        // instance for the current server id and shows the entry at bestAccessServerNetInfo as
        // text in DebugActivity. When the lookup returns null, the tap does nothing.
        if (AKCAppConfiguration.canShowAccessInfo()) {
            serverNetInfo.visibility = View.VISIBLE
            serverNetInfo.setOnClickListener {
                val serverID = AppConfigManager.getInstance().serverId
                val discoverInstance = AKCDiscoverInstance.queryDiscoverInstanceBy(serverID)
                if (discoverInstance != null) {
                    val index = discoverInstance.bestAccessServerNetInfo
                    startActivity(Intent(this@BeepSettingActivity, DebugActivity::class.java).apply {
                        putExtra(
                            "text",
                            discoverInstance.server_net_info[index].toString()
                        )
                    })
                }
            }
        } else {
            serverNetInfo.visibility = View.GONE
        }

        findViewById<CustomTextView>(R.id.code_hint).setOnClickListener {
            GardeRexUtils.startWebActivity(
                ResourceUtils.getString(context, R.string.uri_for_sms),
                this@BeepSettingActivity
            )
        }

        findViewById<CustomTextView>(R.id.lan_setting).setOnClickListener {
            startActivity(Intent(this@BeepSettingActivity, ChangeLanguageActivity::class.java))
        }

        // Stores the choice, applies it to the locale manager and then recreates every activity in
        // the application list, so all screens reload their resources in the new language.
        findViewById<CustomTextView>(R.id.lan_save).setOnClickListener {
            AppConfigManager.getInstance().chooseLan = currentChoose
            LocaleManager.getInstance(context).setCurrentLanguage(currentChoose)
            FileUtil.changeLan()

            for (s in AKApplication.getActivityList()) {
                s.get()!!.recreate()
            }
        }

        // The screen starts in the normal list view. The language layout and save button stay
        // hidden until showLanguagePanel(true) is called.
        showLanguagePanel(false)

        initLanguagePanel()
    }

  private fun initLanguagePanel() {
    }

    /**
     * The two branches mirror each other. One hides clear, lan_setting and layout_normal and shows
     * lan_save and lan_layout; the other does the reverse. Showing the picker also rebuilds the
     * option listeners from currentChoose and changes the title.
     */
    private fun showLanguagePanel(show: Boolean) {
        if (show) {
            ViewUtils.gone(findViewById<CustomTextView>(R.id.clear))
            ViewUtils.visible(findViewById<CustomTextView>(R.id.lan_save))
            findViewById<CustomTextView>(R.id.lan_setting).visibility = View.GONE
            ViewUtils.gone(findViewById<LinearLayout>(R.id.layout_normal))
            ViewUtils.visible(findViewById<View>(R.id.lan_layout))

            setupLanguageOptions(currentChoose)
            findViewById<CustomTextView>(R.id.tv_title_back).text =
                ResourceUtils.getString(context, R.string.multilingual_title)
        } else {
            ViewUtils.visible(findViewById<CustomTextView>(R.id.clear))
            findViewById<CustomTextView>(R.id.tv_title_back).text =
                ResourceUtils.getString(context, R.string.setting_and_help)
            ViewUtils.gone(findViewById<View>(R.id.lan_layout))
            ViewUtils.gone(findViewById<CustomTextView>(R.id.lan_save))
            ViewUtils.visible(findViewById<CustomTextView>(R.id.lan_setting))
            ViewUtils.visible(findViewById<LinearLayout>(R.id.layout_normal))
        }
    }

    /**
     * Each row's listener hides the icon at the previous index, shows its own and records the new
     * index, so exactly one check icon stays visible. For example, with currentChoose 3, tapping
     * cn hides icon 3, shows icon 1 and sets currentChoose to 1.
     */
    private fun setupLanguageOptions(currentChoose: Int) {
        val lanIcons = arrayOf(
            findViewById<ImageView>(R.id.lan_system_icon),
            findViewById<ImageView>(R.id.lan_cn_icon),
            findViewById<ImageView>(R.id.lan_hk_icon),
            findViewById<ImageView>(R.id.lan_en_icon),
            findViewById<ImageView>(R.id.lan_vn_icon)
        )
        this.currentChoose = currentChoose

        findViewById<View>(R.id.lan_system).setOnClickListener {
            lanIcons[this.currentChoose].visibility = View.GONE
            lanIcons[0].visibility = View.VISIBLE
            this.currentChoose = 0
        }

        findViewById<View>(R.id.lan_cn).setOnClickListener {
            lanIcons[this.currentChoose].visibility = View.GONE
            lanIcons[1].visibility = View.VISIBLE
            this.currentChoose = 1
        }

        findViewById<View>(R.id.lan_hk).setOnClickListener {
            lanIcons[this.currentChoose].visibility = View.GONE
            lanIcons[2].visibility = View.VISIBLE
            this.currentChoose = 2
        }

        findViewById<View>(R.id.lan_en).setOnClickListener {
            lanIcons[this.currentChoose].visibility = View.GONE
            lanIcons[3].visibility = View.VISIBLE
            this.currentChoose = 3
        }

        // Vietnamese is offered only in the enterprise flavor
        val vnLayout = findViewById<View>(R.id.lan_vn)
        if (BuildFlavor.isFlavor("enterprise"))
            ViewUtils.visible(vnLayout)
        else
            ViewUtils.gone(vnLayout)
        vnLayout.setOnClickListener {
            lanIcons[this.currentChoose].visibility = View.GONE
            lanIcons[4].visibility = View.VISIBLE
            this.currentChoose = 4
        }

        lanIcons[currentChoose].visibility = View.VISIBLE

        // This replaces the save listener set in initData with one that reads this.currentChoose
        // when tapped.
        findViewById<CustomTextView>(R.id.lan_save).setOnClickListener {
            AppConfigManager.getInstance().chooseLan = this.currentChoose
            LocaleManager.getInstance(context).setCurrentLanguage(this.currentChoose)
            FileUtil.changeLan()
            for (s in AKApplication.getActivityList()) {
                s.get()!!.recreate()
            }
        }

        // Sets every icon explicitly, so only the one at currentChoose is visible, whatever state
        // the layout started with.
        for (i in lanIcons.indices) {
            lanIcons[i].visibility = if (this.currentChoose == i) View.VISIBLE else View.GONE
        }
    }

    private fun initCurrencyPanel() {
    }

    /**
     * Swaps the main content for the currency content and repoints the title back button. While
     * the language layout is visible, back returns to the normal list. Otherwise it restores the
     * settings panel instead of finishing.
     */
    private fun showCurrencyPanel() {
        findViewById<CustomTextView>(R.id.tv_title_back).text =
            ResourceUtils.getString(context, R.string.setting_and_help)

        ViewUtils.gone(findViewById<LinearLayout>(R.id.content))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.code_hint))
        ViewUtils.visible(findViewById<LinearLayout>(R.id.content_currency))

        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            if (findViewById<View>(R.id.lan_layout).visibility == View.VISIBLE) {
                showLanguagePanel(false)
            } else {
                showSettingsPanel()
            }
        }

        ViewUtils.gone(findViewById(R.id.about_boxtalk))
    }

    /**
     * Reverses showCurrencyPanel and makes the back button finish the activity again.
     */
    private fun showSettingsPanel() {
        findViewById<CustomTextView>(R.id.tv_title_back).text =
            ResourceUtils.getString(context, R.string.setting_and_help)

        ViewUtils.visible(findViewById<LinearLayout>(R.id.content))
        ViewUtils.visible(findViewById<CustomTextView>(R.id.code_hint))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.content_currency))

        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }

        initCurrencyPanel()
    }

    /**
     * Removes the fragment, clears the stored reference and hides the container view if one is
     * set.
     */
    fun closeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commit()
        changeThemeFragment = null
        fragmentView?.let { ViewUtils.gone(it) }
    }

    private fun onThemeChangeTick(it: Long?) {
        recreate()
    }

    /**
     * After finishing the other activities and flagging the chat list for refresh, appThemeMode
     * picks the night mode: 0 follows the system, 2 forces night and any other value forces day.
     * For example, mode 1 gives MODE_NIGHT_NO.
     */
    fun changeTheme(fragment : Fragment) {
        closeFragment(fragment)

        for(s in AKApplication.getActivityList()) {
            // References that have been cleared fail this check and are then skipped by the safe
            // call below.
            if (s.get() is BeepSettingActivity) continue
            s.get()?.finish()
        }

        AppConfigManager.getInstance().refreshChatList = true
        AppConfigManager.getInstance().isFirstToShow = true

        val mode = AppConfigManager.getInstance().appThemeMode

        when (mode) {
            0 -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                )
            }
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // Recreates this activity on the main thread after 200 ms. The subscription passes through
        // bindAutoDispose, and any error goes to onThemeChangeError.
        Observable.timer(200, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose())
            .subscribe({ onThemeChangeTick(it) }, { onThemeChangeError(it) })

    }

    private fun onThemeChangeError(it: Throwable?) {
        // Errors from the recreate timer are ignored.
    }
}
