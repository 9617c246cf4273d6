/*
 * Base for fragments that implement the BaseView operations: a progress dialog built on first use,
 * toasts posted as events on an event bus, and an AutoDispose converter tied to ON_DESTROY. In
 * onCreate it may set FLAG_SECURE on the host window. That happens only when the host intent
 * carries start_mode_key true, the app is not a debug build and the app config does not support
 * screenshots. Most lifecycle overrides only log the class name and hash. onDestroy also dismisses
 * any visible progress dialog before the fragment is torn down.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;
import im.ui.view.AutoDisposeViewContract;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyPGDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import app.event.ToastEvents;

import contract.BaseView;

import com.uber.autodispose.AutoDisposeConverter;

public class BaseFragment extends Fragment implements BaseView,AutoDisposeViewContract{
    protected AKeyPGDialog pgDialog = null;
    protected Context context;

    /**
     * Set to true only at the point where onCreate adds FLAG_SECURE; this class never clears the
     * field or the flag.
     */
    protected boolean screenshotBlocked = false; //是否已经禁用截屏
    protected void finishActivity(){
        getActivity().finish();
    }

    protected void sendBroadcastIntent(Intent broadcastIntent){
        context.sendBroadcast(broadcastIntent);
    }


    @MainThread
    @NonNull
    @Override
    public <X> AutoDisposeConverter<X> bindAutoDispose(){
        // Any stream converted with this is disposed when the fragment's lifecycle reaches
        // ON_DESTROY.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }


    @Override
    public void dismissPGDialog(){
        if (pgDialog != null && pgDialog.isShowing()){
            pgDialog.dismiss();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.debug("BaseFragment","check-lifecycle-on-attach:"+getClass().getSimpleName()+",hash:"+hashCode());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
      Log.debug("BaseFragment", "check-lifecycle-create-view:" + this.getClass().getSimpleName() + ",hash:" + hashCode());
      // context holds the host activity, not the Context given to onAttach, and is assigned only
      // here. showToast and showPGDialog read it, so they need onCreate to have run first.
      context = getActivity();
      Intent intent = getActivity().getIntent();
      super.onCreate(savedInstanceState);
      //如果是启动模式并且不在测试模式，则不允许截屏
      if (intent != null && intent.getBooleanExtra("start_mode_key", false) &&
              !AKApplication.isAppDebug() &&
              !AppConfigManager.getInstance().supportScreenshot()) {
        // FLAG_SECURE blocks screenshots and screen recording for the whole host activity window,
        // not just this fragment's view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        screenshotBlocked = true;
      }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy, so it is not left showing on the
        // activity once the fragment is gone.
        dismissPGDialog();
        super.onDestroy();
        Log.debug("BaseFragment","check-lifecycle-on-destroy:"+this.getClass().getSimpleName()+",hash:"+hashCode());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.debug("BaseFragment","check-lifecycle-on-detach:"+this.getClass().getSimpleName()+",hash:"+hashCode());

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("BaseFragment","on hidden changed:"+hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
      Log.debug("BaseFragment", "check-lifecycle-on-pause:" + this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
      Log.debug("BaseFragment", "check-lifecycle-on-resume:" + this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
      Log.debug("BaseFragment", "check-lifecycle-on-stop:" + this.getClass().getSimpleName());
    }

    @Override
    public void showPGDialog(String title, String hintText){
        showPGDialog(title,hintText,false);
    }

    @Override
    public void showToast(int resID) {
        // Resolves the resource against the cached context and then takes the string path, so an
        // empty resource string produces no toast.
        showToast(ResourceUtils.getString(context,resID));
    }

    @Override
    public void showToast(String data){
        // Any string that isEmptyString rejects is dropped. Otherwise the text is posted as a
        // ToastEvent for whatever subscriber displays it.
        if(!StringUtils.isEmptyString(data)){
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(data));
        }
    }

    @Override
    public void showPGDialog(String title, String hintText, boolean canCancel){
        // One dialog per fragment is created on first use and reused by every later call.
        if (pgDialog == null) {
            pgDialog = new AKeyPGDialog(context);
        }
        if (!TextUtils.isEmpty(title)) {
            pgDialog.setTitle(title);
        }
        // With an empty hint the method returns before show. Only the title may change, and the
        // cancelable flag is not applied. For example, showPGDialog("Saving", "") displays
        // nothing.
        if (TextUtils.isEmpty(hintText)) {
            return;
        }
        pgDialog.setHintText(hintText);
        pgDialog.setCancelable(canCancel);
        pgDialog.show();
    }
}
