/*
 * Base activity that applies the app's chosen locale and font scale to the context it attaches,
 * can block screenshots, and forwards lifecycle steps to an IBaseActivityImpl helper created with
 * the activity. The helper runs create in onCreate, initDecorView and start in onStart, stop in
 * onStop and destroy in onDestroy. onDestroy also dismisses any progress or plain dialog a
 * subclass left in the shared fields.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;
import im.ui.view.AutoDisposeViewContract;
import ak.im.utils.DateUtils;
import ak.im.utils.LocaleManager;
import ak.im.utils.Log;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;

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

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.uber.autodispose.AutoDisposeConverter;

public class OldActivity extends AppCompatActivity implements IBaseActivityProvider, AutoDisposeViewContract {
    protected Context activityContext = null;

    protected AKeyPGDialog progressDialog = null;

    protected boolean screenshotBlocked = false;

    protected AKeyDialog dialog = null;

    protected ViewGroup contentView;
    protected IBaseActivity baseImpl = new IBaseActivityImpl(this);
    @Override
    protected void attachBaseContext(Context newBase) {
        // Edits the Configuration before the base context is attached, so resources load with the
        // current locale and fontScale. From API 24 (N) a new context is built from it; on older
        // releases the existing Resources are updated in place.
        Resources res = newBase.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(LocaleManager.getInstance(newBase).getCurrentLocale());
        conf.fontScale = AppConfigManager.getInstance().getFontSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase=newBase.createConfigurationContext(conf);
        }else {
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        super.attachBaseContext(newBase);
    }

    @Override
    @MainThread
    @NonNull
    public <X> AutoDisposeConverter<X> bindAutoDispose() {
        // Streams converted with this are disposed when the activity reaches ON_DESTROY.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }

    @Override
    public IBaseActivity getIBaseActivity() {
        return baseImpl;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i("ActivitySupport", "on activity result--" + this.getLocalClassName());

        // Clears the app-lock flag on every result, before the framework and subclasses handle it.
        AKApplication.setIsNeedShowAppLock(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window localWindow = getWindow();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // FLAG_SECURE is set only when the launching intent carries start_mode_key as true, the
        // build is not a debug build and the config disallows screenshots. screenshotBlocked
        // records that outcome for subclasses.
        if (intent != null && intent.getBooleanExtra("start_mode_key", false)) {
            if (!AKApplication.isAppDebug() && !AppConfigManager.getInstance().supportScreenshot()) {
                //阻止截屏和录屏
                localWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                screenshotBlocked = true;
            }
        }
        // Assigned only after super.onCreate, so activityContext is null in code that runs
        // earlier, such as attachBaseContext.
        this.activityContext = this;
        getIBaseActivity().create();

        Log.d(this.toString(), "onCreate on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "onDestroy on " + DateUtils.getCurDateStr());
        // Each dialog is dismissed and its field cleared after super.onDestroy, before the
        // helper's destroy runs.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        baseImpl.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(this.toString(), "onPause on "+DateUtils.getCurDateStr());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(this.toString(), "onStart on "+DateUtils.getCurDateStr());
        baseImpl.initDecorView();
        baseImpl.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(this.toString(), "onStop on "+DateUtils.getCurDateStr());
        baseImpl.stop();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Full-screen flags are requested before the layout is inflated. contentView is then the
        // platform content frame, not the inflated root view.
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.setContentView( layoutResID);
        contentView = (ViewGroup) findViewById(android.R.id.content);
    }
}
