/*
 * Shows a full-screen start screen and, until the user has agreed to the privacy terms, pops up a
 * consent window whose text links to four documents. After agreement it runs the app start-up work
 * and moves on to the launcher, and when agreement is already stored, onResume goes to the
 * launcher directly. onWindowFocusChanged builds the popup at most once, guarded by popupShown and
 * popup. Agree sets AKApplication.privacyAgreeState, calls startInstantiate and stores the flag in
 * the "agree_privacy" preferences, while Cancel opens an exit dialog that can bring the popup
 * back. startInstantiate works on a background thread, hands some steps to RxJava schedulers, and
 * returns to the UI thread only to call gotoLauncher.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.R
import app.im.ContextBroadcaster
import ak.im.module.BaseABKey
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.GardeRexUtils
import ak.im.utils.CoreServiceStarter
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.SdkInitializer
import ak.im.utils.ShareUtils
import ak.push.AKPushManager
import ak.view.AKeyDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import views.ViewUtils
import app.resources.BinaryUtils
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import flavor.BuildFlavor
import com.bumptech.glide.request.target.ViewTarget
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.jessyan.autosize.AutoSize
import me.jessyan.autosize.AutoSizeConfig
import me.weishu.reflection.Reflection
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.utils.CrashHandler
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class StartActivity : OldActivity(){
    /**
     * Set the first time the popup is attempted, so later focus gains never build a second one,
     * even if building failed.
     */
    private var popupShown = false

    /**
     * Kept as a field so showExitDialog can hide the popup and show it again; null until
     * onWindowFocusChanged creates it.
     */
    var popup: PopupWindow? = null

    /**
     * Formats new_privacy_guide with the app name and the four link titles, then puts a
     * ClickableSpan over the first place each title appears. Each span opens its URL with an
     * ACTION_VIEW intent and draws in blue_3c. Every title must occur in the formatted text, since
     * a missing one gives indexOf -1 as the span start.
     */
    private fun buildPrivacyText(): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        val colon = ResourceUtils.getString(activityContext, R.string.privacy_user_agreement)
        val oldCon = ResourceUtils.getString(activityContext, R.string.privacy_privacy)
        val info1 = ResourceUtils.getString(activityContext,R.string.information_self)
        val info2 = ResourceUtils.getString(activityContext,R.string.information_other)
        val name = ResourceUtils.getString(activityContext,R.string.app_name)

        val full = ResourceUtils.getString(activityContext, R.string.new_privacy_guide, name,
                colon, oldCon,info1,info2)

        builder.append(full)

        // Example: if colon is 4 characters long and first occurs at offset 10, the span covers 10
        // to 14; indexOf finds only the first occurrence, so a copy of the title earlier in the
        // text would get the link instead.
        val colonStart = full.indexOf(colon)
        val colonEnd = colonStart + colon.length
        builder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val goToPusher = Intent()
                        goToPusher.action = "android.intent.action.VIEW"
                        val content_url = Uri.parse(BuildFlavor.defaultUserAgreement)
                        goToPusher.data = content_url
                        startActivity(goToPusher)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        // Overriding without calling super only sets the colour, so the link text
                        // is drawn without the default underline.
                        ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
                    }
                },
                colonStart,
                colonEnd,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        val oldStart = full.indexOf(oldCon)
        val oldEnd = oldStart + oldCon.length
        builder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val goToPusher = Intent()
                        goToPusher.action = "android.intent.action.VIEW"
                        val content_url = Uri.parse(BuildFlavor.defaultPrivacy)
                        goToPusher.data = content_url
                        startActivity(goToPusher)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
                    }
                },
                oldStart,
                oldEnd,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        // 保护个人信息指引
        val info1Start = full.indexOf(info1)
        val info1End = info1Start + info1.length
        builder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val goToPusher = Intent()
                        goToPusher.action = "android.intent.action.VIEW"
                        // Unlike the first two links, whose URLs come from BuildFlavor, the two
                        // information links take theirs from AKCAppConfiguration.
                        val content_url = Uri.parse(AKCAppConfiguration.informationOne())
                        goToPusher.data = content_url
                        startActivity(goToPusher)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
                    }
                },
                info1Start,
                info1End,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        // 共享个人信息指引
        val info2Start = full.indexOf(info2)
        val info2End = info2Start + info2.length
        builder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val goToPusher = Intent()
                        goToPusher.action = "android.intent.action.VIEW"
                        val content_url = Uri.parse(AKCAppConfiguration.informationTwo())
                        goToPusher.data = content_url
                        startActivity(goToPusher)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
                    }
                },
                info2Start,
                info2End,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )


        return builder
    }

    /**
     * Clears the sp support flag on AutoSize's shared config; called from initAppConfigs on a
     * background thread.
     */
    private fun disableSpSizing(){
        val config= AutoSizeConfig.getInstance()
        config.unitsManager.isSupportSP = false
    }
    /**
     * Configures the shared Universal Image Loader singleton with a lowered thread priority, one
     * cached size per image in memory, MD5-named disk cache files and last-in-first-out task
     * order, plus debug logs only in debug builds.
     */
    private fun initImageLoader() {
        // NORM_PRIORITY is 5, so loader threads run at priority 3.
        val config = ImageLoaderConfiguration.Builder(applicationContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(Md5FileNameGenerator())//自定义一个文件名的生成器
                .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
        if (AKApplication.isAppDebug())
            config.writeDebugLogs()

        val configuration = config.build()
        ImageLoader.getInstance().init(configuration)

    }


    /**
     * Hides the consent popup and shows a dialog whose negative button ends the process with
     * exitProcess(0), and whose positive button shows the same popup again centred over pv.
     */
    private fun showExitDialog(startActivity: StartActivity,pv: View, cv: View) {
        popup?.dismiss()
        val appName = ResourceUtils.getString(startActivity.activityContext, R.string.app_name)
        val dialog = AKeyDialog(startActivity)
        dialog.setTitle(getString(R.string.privacy_title1, appName))
        dialog.setMessage(getString(R.string.privacy_content, appName))
        dialog.setNegativeButton(
                ResourceUtils.getString(activityContext, R.string.privacy_cancel_btn),
                { _ ->
                    dialog.dismiss()
                    exitProcess(0)
                }
        )
        dialog.setPositiveButton(
                ResourceUtils.getString(activityContext, R.string.privacy_ok_btn),
                { _ ->
                    dialog.dismiss()
                    // The same PopupWindow object is shown again, so the listeners set in
                    // onWindowFocusChanged still apply.
                    popup?.showAtLocation(pv, Gravity.CENTER, 0, 0)
                }
        )
        // Taps outside the dialog don't close it, so the user has to pick one of the two buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Finishing this activity keeps back navigation from the launcher from returning to the start
     * screen.
     */
    fun gotoLauncher(){
        startActivity(android.content.Intent(this, AKeyLauncherActivity::class.java))
        finish()
    }

    /**
     * Subscriber of the zero-delay io timer in startInstantiate; the tick value plays no part, it
     * only sets the root path and starts the core service off the calling thread.
     */
    private fun initRootAndService(l: Long?) {
        AKApplication.initRootPath()
        CoreServiceStarter.getInstance().start()
    }

    /**
     * Installed as RxJava's global error handler, so errors that reach no subscriber are passed to
     * GardeRexUtils.logException.
     */
    private fun logStartError(throwable: Throwable) {

        GardeRexUtils.logException(throwable)

    }

    /**
     * Runs on the new thread of the zero-second timer in startInstantiate, so the launcher can
     * open before these settings, the image loader, sharing and push are set up.
     */
    private fun initAppConfigs(startActivity: StartActivity,aLong: Long?){
        SdkInitializer.getInstance()
        startActivity.disableSpSizing()
        AppConfigManager.getInstance().isSupportABKey = BaseABKey.isSupportABKey(AKApplication.appContext)
        AKApplication.initAppConfig()
        AKApplication.initAppDebug()
        AKApplication.initAkLogUtil()
        AKApplication.initBugly()

        startActivity.initImageLoader()

        ShareUtils.initSocializeSharePlatform()
        AKPushManager.getInstance().initPush()

        AKApplication.printMemoryInfo(AKApplication.appContext)
        Log.i(TAG, "application is debug :${AKApplication.isAppDebug()}")
        Log.i(TAG, "garderex version : ${AppConfigManager.getInstance().version},numbercode:${AKApplication.getAppVersionCode()}")
    }

    /**
     * Does the start-up work on an anko background thread and ends by switching to the UI thread
     * to open the launcher. Steps put on RxJava timers run on other threads and may still be
     * running when gotoLauncher is called, since nothing here waits for them.
     */
    fun startInstantiate() {
        doAsync {
            val progressName = AKApplication.getProgressName(AKApplication.appContext)
            val time1 = System.currentTimeMillis()

            Reflection.unseal(AKApplication.appContext)
            val time2 = System.currentTimeMillis()
            val timeDiff = time2 - time1
            Log.i(TAG, "check multi-dex install time,time diff:$timeDiff")

            // From here, uncaught exceptions on any thread without its own handler go to
            // CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
            ContextBroadcaster.getInstance().init(AKApplication.appContext)
            // A progressName containing ':' marks a secondary process; this branch logs and calls
            // initBugly, and execution still continues to the steps below.
            if (!TextUtils.isEmpty(progressName)) {
                if (progressName!!.contains(":")) {
                    Log.w(TAG, "other progress do not continue:$progressName")
                    AKApplication.initBugly()
                }
            }
            AKApplication.initLocalKey(AKApplication.appContext)


            // A zero-millisecond timer on Schedulers.io() moves initRootAndService onto an io
            // thread instead of running it inline.
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe { l -> initRootAndService(l) }
            RxJavaPlugins.setErrorHandler { throwable ->
                logStartError(throwable)
            }

            ViewTarget.setTagId(R.id.glide_tag_id)
            Log.i(TAG, "check cpu arch:${AKApplication.getCPUArchecture()},android v:" + Build.VERSION.SDK_INT + ",version is :${Build.VERSION.RELEASE}")
            if (!TextUtils.isEmpty(progressName)) {
                // In the ':pushservice' process, the process kills itself only when the push type
                // is "huawei"; for any other push type it goes on.
                if (progressName!!.endsWith(":pushservice")) {
                    Log.w(TAG, "other progress do not continue:$progressName")
                    if ("huawei" == AKApplication.getPushType()) {
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }
            }
            // The ':pdfPreview' process gets AutoSize's multi-process init.
            if (progressName != null && progressName.endsWith(":pdfPreview")) {
                AutoSize.initCompatMultiProcess(AKApplication.appContext)
            }

            if (progressName != null && progressName.endsWith(":leakcanary")) {
                Log.w(TAG, "leack cannary process")
            }


            val testByte = byteArrayOf(0xff.toByte(), 0x30, 0x4f.toByte(), 0xf0.toByte())

            Log.i(TAG, "we get progress name:$progressName,check test bytes:${BinaryUtils.bytesToBinaryString(testByte, true)}")

            // instantiateStarted is set after the process checks and before the core service is
            // started below.
            AKApplication.instantiateStarted = true
            GardeRexUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.initStartTime, "from application init and application create start")
            Log.i(TAG, "akcoreservice is running ${AKApplication.isCoreServiceRunning()}")

            GardeRexUtils.startAKCoreService(AKApplication.appContext)


            // A zero-second timer on a new thread runs initAppConfigs asynchronously rather than
            // on this thread.
            Observable.timer(0, TimeUnit.SECONDS, Schedulers.newThread())
                    .subscribe(fun(aLong: Long?) {
                        initAppConfigs(this@StartActivity, aLong)

                    })

            Log.setLogLevel(6)


            GardeRexUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.initStartTime, "from application init and application create over")
            // gotoLauncher starts an activity and finishes this one, so it is posted to the UI
            // thread.
            uiThread {
                gotoLauncher()
            }

        }
    }

    /**
     * Only a full-screen layout with the logo hidden is set up here; the consent popup waits for
     * onWindowFocusChanged, when the window is attached and laid out for the popup and the dimming
     * overlay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_start_layout)
        val logoLayout = findViewById<View>(R.id.logoLayout)
        ViewUtils.gone(logoLayout)
    }

    override fun onResume() {
        super.onResume()
        // This path goes to the launcher without calling startInstantiate.
        val privacy = getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
        if (privacy.getBoolean("agree_privacy", false)) {
            gotoLauncher()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val privacy = getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
        if (!hasFocus) {
            return
        } else {
            // The in-memory privacyAgreeState wins when it is 0 or more, and the popup is then
            // needed unless it equals 1; a negative state falls back to the stored flag. Example:
            // state -1 with stored true shows nothing, while state 0 shows the popup even if
            // stored is true.
            if (if (AKApplication.privacyAgreeState >= 0) AKApplication.privacyAgreeState != 1 else !privacy.getBoolean("agree_privacy", false)) {
                // popupShown is set before any work, so if building throws, later focus gains
                // don't try again.
                if (!popupShown) {
                    popupShown = true
                    try {
                        // step 1: Load a layout to be the content
                        val popupView = layoutInflater.inflate(R.layout.pop_privacy, null)
                        // step 2: create a PopupWindow
                        if (popup != null) return
                        popup = PopupWindow(
                                popupView,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        val pp = popup!!
                        pp.setOutsideTouchable(false)
                        // Width is fixed at 320dp converted to pixels; only the height stays
                        // WRAP_CONTENT.
                        pp.setWidth(ViewUtils.dp2px(320f, this))
                        // A non-focusable popup leaves the activity window with focus, so key
                        // events such as back go to the activity.
                        pp.setFocusable(false)
                        val pv = window.decorView.rootView
                        val tvPrivacyGuide = popupView.findViewById<TextView>(R.id.tvPrivacyGuide)
                        tvPrivacyGuide.text = buildPrivacyText()
                        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
                        tvPrivacyGuide.movementMethod = LinkMovementMethod.getInstance()
                        popupView.findViewById<TextView>(R.id.tvCancel).setOnClickListener { cv ->
                            showExitDialog(this, pv, cv)
                        }

                        // The in-memory state is set first, so a later focus change does not show
                        // the popup again even before apply() finishes writing the preference in
                        // the background.
                        popupView.findViewById<TextView>(R.id.tvAgree).setOnClickListener { cv ->
                            AKApplication.privacyAgreeState = 1

                            popup?.dismiss()
                            startInstantiate()
                            privacy.edit().putBoolean("agree_privacy", true).apply()
                        }

                        // dim the window behind the popup
                        val viewGroup = window.decorView.rootView as ViewGroup
                        // Alpha 102 out of 255 gives about 40% black over the root view, sized
                        // from its current width and height.
                        val drawable = ColorDrawable(ContextCompat.getColor(this, R.color.black_33))
                        drawable.setBounds(0, 0, viewGroup.width, viewGroup.height)
                        drawable.alpha = 102
                        viewGroup.overlay.add(drawable)

                        pp.showAtLocation(pv, Gravity.CENTER, 0, 0)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AKApplication.privacyAgreeState = 1
                        startInstantiate()
                        privacy.edit().putBoolean("agree_privacy", true).apply()
                    }


                } else {
                    return
                }
            }
        }
    }

    companion object {
        private const val TAG = "StartActivity"
    }
}
