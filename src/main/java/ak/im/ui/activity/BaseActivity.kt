/*
 * Base screen that applies the saved locale and font scale before the screen is built, hands its
 * lifecycle to an IBaseActivityImpl delegate, and releases its Rx work when destroyed.
 * attachBaseContext runs first. onCreate may then set FLAG_SECURE from the launch intent and calls
 * the delegate's create. onStart re-inits the decor view and starts the delegate, onResume
 * refreshes title and status bar unless a subclass turned that off, and onStop and onDestroy stop
 * and destroy it. Work passed to add and addDisposable lands in two CompositeDisposable sets that
 * are cleared in onDestroy, while bindAutoDispose ties a stream to ON_DESTROY.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import ak.im.sdk.manager.AppConfigManager
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import im.ui.view.AutoDisposeViewContract
import io.reactivex.disposables.Disposable
import com.uber.autodispose.AutoDisposeConverter
import ak.im.utils.DateUtils
import ak.im.utils.LocaleManager
import ak.im.utils.Log

open class BaseActivity : AppCompatActivity(), IBaseActivityProvider, AutoDisposeViewContract {
    private var activityContext: Context? = null

    /** This screen, as the context that its code hands around. */
    val context: Context
        @JvmName("getScreenContext") get() = this
    private var screenshotBlocked = false
    private var contentView: ViewGroup? = null
    private var skipTitleRefresh = false

    /**
     * Sets the locale from LocaleManager and uses AppConfigManager's font size as fontScale on
     * newBase's configuration. On API 24+ a configuration context is built and attached; below
     * that the resources are updated in place. Either way the screen's resources carry these
     * values before onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        val resources = newBase.resources
        val configuration = resources.configuration
        val locale =
            LocaleManager.getInstance(newBase).getCurrentLocale()
        configuration.setLocale(locale)
        configuration.fontScale = AppConfigManager.getInstance().fontSize
        var context = newBase
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = newBase.createConfigurationContext(configuration)
        } else {
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        super.attachBaseContext(context)
    }

    @MainThread
    override fun <X> bindAutoDispose(): AutoDisposeConverter<X> {
        return AutoDispose.autoDisposable(
            AndroidLifecycleScopeProvider.from(
                this,
                Lifecycle.Event.ON_DESTROY,
            )
        )
    }

    /**
     * Not disposed by this class; BaseInputActivity disposes it in its own onDestroy.
     */
    protected var disposable: Disposable? = null
    /**
     * Cleared in onDestroy; clear disposes every held subscription but leaves the set able to
     * accept more.
     */
    private val subscriptions = io.reactivex.disposables.CompositeDisposable()

    /** Keeps a subscription until the screen is destroyed. */
    fun add(subscription: Disposable) {
        subscriptions.add(subscription)
    }

    /** Work that ends with the screen: disposed in onDestroy. */
    private val screenDisposables = io.reactivex.disposables.CompositeDisposable()

    /** Keeps the work so that it is disposed when the screen is destroyed. */
    protected fun addDisposable(d: Disposable) {
        screenDisposables.add(d)
    }

    protected fun setSkipTitleRefresh(skipTitleRefresh: Boolean) {
        this.skipTitleRefresh = skipTitleRefresh
    }

    /**
     * Extension on Activity, so subclasses can write this.find; the !! throws NullPointerException
     * when the layout has no view with the id.
     */
    fun <T : View> Activity.find(@IdRes id: Int): T {
        return findViewById<T>(id)!!
    }

    /** Hides the view. */
    fun gone(view: View?) {
        view?.visibility = View.GONE
    }

    /** Shows the view. */
    fun visible(view: View?) {
        view?.visibility = View.VISIBLE
    }

    /** The view of the activity with the id; throws when the layout has none. */
    @JvmName("findIn")
    fun <T : View> find(activity: Activity, @IdRes id: Int): T {
        return activity.findViewById<T>(id)!!
    }

    /**
     * Computed once at construction, while the lifecycle logs below call toString() again each
     * time.
     */
    private val logTag = toString()

    /**
     * Built with this screen at field initialisation, so lifecycle calls go to the same delegate
     * for the screen's whole life.
     */
    private var baseActivityDelegate: IBaseActivity = IBaseActivityImpl(this)
    override fun getIBaseActivity(): IBaseActivity {
        return baseActivityDelegate
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(logTag, "on activity result--${localClassName}")
        // Clears the app-lock flag on every result, before the result reaches super and
        // subclasses.
        AKApplication.setIsNeedShowAppLock(false)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        activityContext = this
        // The window is taken before super.onCreate, and FLAG_SECURE is added before any subclass
        // sets its content.
        val win: Window = window
        super.onCreate(savedInstanceState)
        intent?.apply {
            // All three must hold: for example start_mode_key true, a release build and
            // screenshots not supported gives a secure window; any debug build never does.
            if (getBooleanExtra(
                    "start_mode_key",
                    false,
                ) && !AKApplication.isAppDebug() && !AppConfigManager.getInstance().supportScreenshot()
            ) {
                win.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                screenshotBlocked = true
            }
        }
        getIBaseActivity().create()
        Log.d(logTag, "onCreate on ${DateUtils.getCurDateStr()!!}")
    }

    override fun onDestroy() {
        // super runs first, then subscriptions are cleared, the delegate is destroyed and screen
        // work is cleared, in that order.
        super.onDestroy()
        Log.d(toString(), "onDestroy on ${DateUtils.getCurDateStr()!!}")
        subscriptions.clear()
        baseActivityDelegate.destroy()
        screenDisposables.clear()
    }

    override fun onPause() {
        super.onPause()
        Log.d(toString(), "onPause on ${DateUtils.getCurDateStr()!!}")
    }

    override fun onResume() {
        super.onResume()
        // Defaults to false, so the title and status bar are refreshed on every resume until
        // setSkipTitleRefresh(true).
        if (!skipTitleRefresh) {
            getIBaseActivity().refreshTitleAndStatusBar()
        }
        Log.d(toString(), "onResume on ${DateUtils.getCurDateStr()!!}")
    }

    override fun onStart() {
        super.onStart()
        Log.d(logTag, "onStart on ${DateUtils.getCurDateStr()!!}")
        // initDecorView runs before start on every onStart, not only the first.
        baseActivityDelegate.initDecorView()
        baseActivityDelegate.start()
    }

    override fun onStop() {
        super.onStop()
        Log.d(toString(), "onStop on ${DateUtils.getCurDateStr()!!}")
        baseActivityDelegate.stop()
    }

    override fun setContentView(layoutResID: Int) {
        // Full-screen and stable layout are requested before inflation, then android.R.id.content
        // is kept as a ViewGroup.
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        super.setContentView(layoutResID)
        contentView = findViewById<View>(android.R.id.content) as ViewGroup
    }
    /** Draws the screen under a transparent status bar (or gives the bar its colour back). */
    protected fun setStatusBarTranslucent(translucent: Boolean) {
        if (translucent) {
            getIBaseActivity().setStatusBarToTransparentByWindow()
        } else {
            getIBaseActivity().refreshTitleAndStatusBar()
        }
    }


    /** This screen as a context (the Java-style name some screens call). */
    open fun getContext(): Context = this
}
