/*
 * Base activity for the app's screens. Before the context is attached it applies the saved locale
 * and font scale. On create it may mark the window secure, depending on the launch intent and app
 * configuration. It forwards create, start, resume, stop and destroy to an IBaseActivity delegate,
 * and gives RxJava streams a converter that disposes them at ON_DESTROY. Subclasses must call
 * super.onCreate before using the window or the delegate, so that the security flag is already
 * decided when the delegate's create runs.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import im.ui.view.AutoDisposeViewContract;
import ak.im.utils.DateUtils;
import ak.im.utils.LocaleManager;
import ak.im.utils.Log;
import ak.im.utils.ScreenUtils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

import com.uber.autodispose.AutoDisposeConverter;

@SuppressWarnings("deprecation")
public abstract class ActivitySupport extends AppCompatActivity implements IBaseActivityProvider, AutoDisposeViewContract {
    private static final String TAG = "ActivitySupport";
    protected boolean isOnPaused = false;
    protected Context context = null;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected ViewGroup mCurrentActivityView;
    protected boolean mIsSecurityWindow = false;//是否处理安全状态的所有窗口，true，普通窗口变为安全窗口；false普通窗口
    protected boolean mAbnormalStart = false;
    protected int mScreenWidth = ScreenUtils.screenWidth();
    /**
     * Built in the constructor and driven by the lifecycle callbacks below; it also handles the
     * progress dialog, toasts and title/status bar refresh for subclasses.
     */
    protected IBaseActivity mDelegateIBaseActivity;
    /**
     * Subclasses may assign a click subscription here; onDestroy disposes it if it is non-null.
     */
    protected Disposable clickDispoable;
    /**
     * When true, onResume skips the delegate's title and status bar refresh.
     */
    protected boolean doNotRefreshTitle;

    /**
     * The delegate is created here, so it exists before any lifecycle callback, including calls a
     * subclass makes before super.onCreate.
     */
    public ActivitySupport() {
        mDelegateIBaseActivity = new IBaseActivityImpl(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Resources resources = newBase.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = LocaleManager.getInstance(newBase).getCurrentLocale();
        configuration.setLocale(locale);
        configuration.fontScale = AppConfigManager.getInstance().getFontSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase = newBase.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        super.attachBaseContext(newBase);
    }

    @Override
    @MainThread
    @NonNull
    public <X> AutoDisposeConverter<X> bindAutoDispose() {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from
                (this, Lifecycle.Event.ON_DESTROY));
    }


    /**
     * Closes the screen when AKeyManager.isSecurity() returns false; subclasses call it from
     * security listeners and from onResume.
     */
    protected void finishWhenUnSe() {
        if (!AKeyManager.isSecurity()) {
            finish();
        }
    }


    @Override
    public IBaseActivity getIBaseActivity() {
        return mDelegateIBaseActivity;
    }

    protected long getRightTime() {
        // The cast assumes the running Application is an AKApplication; any other type throws
        // ClassCastException.
        return ((AKApplication) getApplication()).getRightTime();
    }

    public void hideProgress() {
        mDelegateIBaseActivity.dismissPGDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "on activity result--" + (getLocalClassName()));
        // The app-lock flag is cleared before any subclass handler receives the result.
        AKApplication.setIsNeedShowAppLock(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that subclass code and the delegate can use context
        // from this point on.
        context = this;
        Window window = getWindow();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String msgType = intent.getStringExtra("message.prop.chattype");
        //如果是反馈窗口，没有打开安全窗口
        //或者是app debug版本
        //app配置为支持截图
        //都不需要启动安全窗口
        if (!"feedback".equals(msgType) && intent.getBooleanExtra("start_mode_key", false)
                && !AKApplication.isAppDebug() && !AppConfigManager.getInstance().supportScreenshot()) {
            // All four conditions must hold together. For example, a non-feedback chat type,
            // start_mode_key true, a release build and screenshots disallowed gives a secure
            // window; any one of them failing leaves the window normal.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            mIsSecurityWindow = true;
        }
        // Runs after the flag decision, so the delegate sees the final mIsSecurityWindow.
        getIBaseActivity().create();
        Log.d(toString(), "onCreate on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(toString(), "onDestroy on " + DateUtils.getCurDateStr());
        // The delegate is torn down after super.onDestroy, then the click subscription is
        // disposed.
        mDelegateIBaseActivity.destroy();
        if (clickDispoable != null) {
            clickDispoable.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(toString(), "onPause on " + DateUtils.getCurDateStr());

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!doNotRefreshTitle) {
            // The refresh happens on every resume, so changes made while paused appear when the
            // user returns.
            getIBaseActivity().refreshTitleAndStatusBar();
        }
        Log.d(toString(), "onResume on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(toString(), "onStart on " + DateUtils.getCurDateStr());
        // The decor view is prepared before the delegate's start, and this happens each time the
        // activity becomes visible again.
        mDelegateIBaseActivity.initDecorView();
        mDelegateIBaseActivity.start();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(toString(), "onStop on " + DateUtils.getCurDateStr());
        mDelegateIBaseActivity.stop();
    }


    @Override
    public void setContentView(int layoutResID) {
        // Full-screen/layout-stable is requested with false before the layout is inflated.
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.setContentView(layoutResID);
        // Holds the window's content frame after inflation; it is null until this method has run.
        mCurrentActivityView = (ViewGroup) findViewById(android.R.id.content);
    }

    public void startCreateAnimation() {
        // Fades the whole decor view from transparent to opaque over 500 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 0f, 1f);
        anim.setDuration(500);
        anim.start();
    }


}
